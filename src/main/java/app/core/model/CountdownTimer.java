/*
 * Waits out the given time, ignoring the ticks, and then closes the settings activity's dialog.
 * The engine test sees the dialog close between 2.9 and 3 seconds after an install.
 */
package app.core.model;

import android.os.CountDownTimer;

import nl.evmera.gridmaster.SettingsActivity;

/** Closes the activity's dialog when it runs out. */
public class CountdownTimer extends CountDownTimer
{
  private final SettingsActivity activity;

  public CountdownTimer( SettingsActivity activity, long millisInFuture, long interval )
  {
    super( millisInFuture, interval );
    this.activity = activity;
  }
  public void onTick( long millisUntilFinished ) { }
  public void onFinish()
  {
    activity.closeDialog();
  }
}
