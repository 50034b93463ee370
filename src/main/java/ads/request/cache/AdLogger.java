/*
 * Writes the caller's class, method and line to the verbose log, only when verbose logging is
 * enabled for the tag.
 */
package ads.request.cache;

import android.util.Log;

public final class AdLogger
{
  public static final String TAG = "Ads";

  /** Logs the calling method and line at verbose level. */
  public static void trace()
  {
    if( Log.isLoggable( TAG, Log.VERBOSE ) )
    {
      // Index 0 is trace itself, so index 1 is the method that called it.
      StackTraceElement caller = new Throwable().getStackTrace()[ 1 ];
      Log.v( TAG, caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber() );
    }
  }
}
