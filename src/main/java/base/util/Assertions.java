/*
 * Throws IllegalStateException when a condition that must hold is false.
 */
package base.util;

public final class Assertions
{
  public static void check( boolean condition )
  {
    if( !condition )
      throw new IllegalStateException( "assertion failed" );
  }
}
