/*
 * Holds parallel per-set colour arrays, all sized by the constructor's count. UNKNOWN and NONE are
 * both empty, so only identity tells them apart.
 */
package app.core.model;

import java.io.Serializable;

/** The board's colours: the arrays hold an entry per colour set. */
public class ColorScheme implements Serializable
{
  public static final ColorScheme UNKNOWN = new ColorScheme( 0 );
  public static final ColorScheme NONE = new ColorScheme( 0 );
  public int backgroundColorSets;
  public float[] backgroundRGB;
  public float[] boardRGB;
  public int[] colorModes;

  public ColorScheme( int colorSets )
  {
    backgroundColorSets = colorSets;
    backgroundRGB = new float[ colorSets ];
    boardRGB = new float[ colorSets ];
    colorModes = new int[ colorSets ];
  }
}
