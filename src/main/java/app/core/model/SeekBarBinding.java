/*
 * Maps a float value linearly onto integer progress from 0 to steps and back, updating the public
 * value and the rounded label as the bar moves.
 */
package app.core.model;

import android.widget.SeekBar;
import android.widget.TextView;

/** Keeps value, a seek bar of steps steps from min to max, and the label that shows it together. */
public class SeekBarBinding implements SeekBar.OnSeekBarChangeListener
{
  public float value;
  private final TextView label;
  private final int min;
  private final int max;
  private final int steps;

  public SeekBarBinding( TextView label, SeekBar bar, float value, int min, int max, int steps )
  {
    this.label = label;
    this.min = min;
    this.max = max;
    this.steps = steps;
    bar.setMax( steps );
    // Example: min 0, max 100, steps 20 and value 37 give progress round(7.4) = 7; moving back to
    // 7 yields 35, so values snap to steps of (max − min) / steps.
    bar.setProgress( Math.round( ( value - min ) * steps / ( max - min ) ) );
    this.value = value;
    label.setText( String.valueOf( Math.round( value ) ) );
    bar.setOnSeekBarChangeListener( this );
  }
  public void onProgressChanged( SeekBar bar, int progress, boolean fromUser )
  {
    value = min + progress * (float)( max - min ) / steps;
    label.setText( String.valueOf( Math.round( value ) ) );
  }
  public void onStartTrackingTouch( SeekBar bar ) { }
  public void onStopTrackingTouch( SeekBar bar ) { }
}
