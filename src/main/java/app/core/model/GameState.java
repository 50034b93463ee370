/*
 * Keeps every setting as a public field and stores the whole object with Java serialization in a
 * file named settings in the app's files folder. load must run first, because it sets file, which
 * save needs. Copying and setDefaults go through a serialize-and-read round trip, so the target
 * gets its own lists and arrays while keeping its file.
 */
package app.core.model;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** The player's settings, kept in the app's files folder. The initial values are the defaults. */
public class GameState implements Serializable
{
  /**
   * Transient, so it is neither saved nor copied; an object made with the copying constructor has
   * no file until one is set.
   */
  public transient File file;
  public float baseFontSize = 16;
  public float buttonHeight = 1;
  /**
   * 60000 >> 6 is 937, the integer part of 60000 / 64.
   */
  public int replaySpeed = 60000 >> 6;
  public int brightnes = 10;
  public int contrast = 10;
  public boolean adjustBrightnesAndContrast;
  public int fontStyle;
  public int fontType;
  public int orientation;
  public int graphicsMode;
  public int treeStyle;
  public float stoneLineRatio = 1;
  public float starPointRatio = 1;
  public float boardAspectRatio = 1;
  public int colorPlay;
  public float dumyStones;
  public float coordZeroPos;
  public int gameSound;
  public int soundVolume;
  public int clickPitch;
  public boolean clockBeeps;
  public boolean replaySound;
  public String localeName;
  public int timeout;
  public boolean snapToGrid;
  public boolean twoClickMoves;
  public boolean showBoardGrid;
  public boolean showCoordinatesInside;
  public boolean invertColors;
  public boolean oneColor;
  public boolean sgfAxisIsCoordinate;
  public boolean showDebugTab;
  public boolean logGtp;
  public boolean logGtpEr;
  public boolean capAnimationSpeedAt5Hz;
  public boolean autoReply = true;
  public boolean autoContinue;
  public boolean enableSearch;
  public boolean showLastMove = true;
  public boolean showNextMove;
  public boolean processIllegalSGFs;
  public String sgfDirectory = "";
  public String sgfDefaults = "";
  public boolean showAds = true;
  public boolean showTips = true;
  public boolean keepOn;
  public boolean fullScreen;
  public boolean showCoordinates = true;
  public boolean hideResignButton;
  public boolean buttonsAboveBar;
  public boolean openFilesAsReadOnly;
  public int lastUsedEngineNumber;
  public List<StoredEngine> engines = new ArrayList<StoredEngine>();
  public ColorScheme colorScheme = new ColorScheme( 8 );
  public Language ruleSet = Language.UNKNOWN;
  public float komi = 6.5f;

  public GameState()
  {
  }
  /** A copy with its own engine list and colour scheme. */
  public GameState( GameState from )
  {
    copy( from, this );
  }
  /** The saved settings, or the defaults when none are saved. */
  public static GameState load( Context context )
  {
    File file = new File( context.getFilesDir(), "settings" );
    GameState state;
    try
    {
      // A missing, unreadable or incompatible file throws here and falls back to the defaults;
      // read closes the stream.
      state = read( new FileInputStream( file ) );
    }
    catch( IOException | ClassNotFoundException e )
    {
      state = new GameState();
    }
    state.file = file;
    return state;
  }
  public void save()
  {
    try
    {
      // Needs the file that load sets; a failure is only logged.
      write( new FileOutputStream( file ) );
    }
    catch( IOException e )
    {
      Log.e( "GameState", "settings not saved", e );
    }
  }
  /** Resets every setting to its default; the installed engines stay. */
  public void setDefaults()
  {
    GameState defaults = new GameState();
    // The fresh defaults take this object's engine list, and the copy below gives this object its
    // own copy of it, so the engines survive the reset.
    defaults.engines = engines;
    copy( defaults, this );
  }
  /** Copies every saved setting of from into to, which gets its own copies of the lists and arrays. */
  public static void copy( GameState from, GameState to )
  {
    try
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      from.write( bytes );
      GameState clone = read( new ByteArrayInputStream( bytes.toByteArray() ) );
      // getFields returns only public fields; static fields and transient ones such as file are
      // skipped, so the target keeps its own file.
      for( Field field : GameState.class.getFields() )
        if( ( field.getModifiers() & ( Modifier.STATIC | Modifier.TRANSIENT ) ) == 0 )
          field.set( to, field.get( clone ) );
    }
    catch( IOException | ReflectiveOperationException e )
    {
      // Failures are rethrown unchecked, so callers need no checked handling.
      throw new IllegalStateException( e );
    }
  }
  private static GameState read( InputStream in ) throws IOException, ClassNotFoundException
  {
    try( ObjectInputStream stream = new ObjectInputStream( in ) )
    {
      // The cast throws ClassCastException if the stream holds some other object.
      return (GameState)stream.readObject();
    }
  }
  private void write( OutputStream out ) throws IOException
  {
    try( ObjectOutputStream stream = new ObjectOutputStream( out ) )
    {
      stream.writeObject( this );
    }
  }
}
