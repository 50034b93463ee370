/*
 * Adds a second listener that hears every setSelection call, after the normal selection, whether
 * or not the position changed, unlike the spinner's own listener.
 */
package nl.evmera.gridmaster;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/** A spinner that can also tell of a selection of the item already selected. */
public class MySpinner extends Spinner
{
  private OnItemSelectedListener evenIfUnchangedListener = null;

  public MySpinner( Context context, AttributeSet attrs )
  {
    super( context, attrs );
  }
  /**
   * The listener hears each selection made after it is set, even of the item already selected
   * (the drop-down's pick calls setSelection); null removes it.
   */
  public void setOnItemSelectedEvenIfUnchangedListener( OnItemSelectedListener listener )
  {
    evenIfUnchangedListener = listener;
  }
  @Override
  public void setSelection( int position )
  {
    // The base call runs first, so the listener sees the new position already selected.
    super.setSelection( position );
    if( evenIfUnchangedListener != null )
      evenIfUnchangedListener.onItemSelected( this, getSelectedView(), position, getItemIdAtPosition( position ) );
  }
}
