/*
 * Holds helpers shared by the activity tests. openSettings keeps the MainActivity controller in a
 * static field so tests can later read, pause or resume that screen. waitUntil and press run the
 * main looper so that posted work finishes before assertions.
 */
package nl.evmera.gridmaster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import nl.evmera.gridmaster.legacy.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/** Starts the app as a user does and waits for its background work. */
public final class TestSupport
{
  /**
   * Replaced on every openSettings call, and null before the first one.
   */
  static ActivityController<MainActivity> main;

  /** Starts MainActivity and opens the settings screen with its Settings button. */
  static SettingsActivity openSettings()
  {
    main = Robolectric.buildActivity( MainActivity.class ).setup();
    main.get().findViewById( R.id.settingsButton ).performClick();
    // The settings screen is built from the intent the button actually queued, so it gets whatever
    // MainActivity put into it.
    return Robolectric.buildActivity( SettingsActivity.class,
                                      shadowOf( main.get() ).getNextStartedActivity() ).setup().get();
  }
  /** Runs the main looper until condition holds, for at most ten seconds. */
  public static void waitUntil( BooleanSupplier condition ) throws InterruptedException
  {
    // Each round idles the looper and then sleeps 10 ms, giving background threads time to post
    // results; 1000 rounds bound the wait.
    for( int i = 0; i < 1000 && !condition.getAsBoolean(); i++ )
    {
      shadowOf( Looper.getMainLooper() ).idle();
      Thread.sleep( 10 );
    }
    // Checking once more after the loop turns a timeout into an assertion failure instead of a
    // silent return.
    assertTrue( condition.getAsBoolean() );
  }
  /** Presses a button of the newest alert dialog. */
  static void press( int button )
  {
    AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton( button ).performClick();
    // Idling runs the work the click posts, so callers see its effect straight away.
    shadowOf( Looper.getMainLooper() ).idle();
  }
}
