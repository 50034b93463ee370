/*
 * Holds a single outcome that settles once, from any thread. Callbacks queued under the list's
 * lock before it settles are run in order by the settling thread; later ones run on the thread
 * that adds them.
 */
package ads.request.cache;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/**
 * A result that arrives once, from any thread. Callbacks added before it run when it comes, in the
 * order they were added; callbacks added after it run at once.
 */
public class CallbackFuture<T>
{
  // 0 = pending, 1 = resolved, -1 = rejected
  public volatile int status;
  public T value;
  private final List<AbstractMap.SimpleEntry<Callbacks.SuccessCallback, Callbacks.FailureCallback>> pending
    = new ArrayList<>();

  public void resolve( T value )
  {
    settle( 1, value );
  }
  public void reject()
  {
    settle( -1, null );
  }
  public void addCallbacks( Callbacks.SuccessCallback success, Callbacks.FailureCallback failure )
  {
    synchronized( pending )
    {
      if( status == 0 )
      {
        pending.add( new AbstractMap.SimpleEntry<>( success, failure ) );
        return;
      }
    }
    run( success, failure );
  }
  private void settle( int result, T value )
  {
    List<AbstractMap.SimpleEntry<Callbacks.SuccessCallback, Callbacks.FailureCallback>> waiting;
    synchronized( pending )
    {
      // A second resolve or reject is ignored, so the first outcome stands.
      if( status != 0 )
        return;
      this.value = value;
      // Value is written before the volatile status, so a thread that sees status 1 also sees the
      // value.
      status = result;
      waiting = new ArrayList<>( pending );
      pending.clear();
    }
    // The callbacks run outside the lock, so a slow callback never blocks addCallbacks on other
    // threads.
    for( AbstractMap.SimpleEntry<Callbacks.SuccessCallback, Callbacks.FailureCallback> callbacks : waiting )
      run( callbacks.getKey(), callbacks.getValue() );
  }
  private void run( Callbacks.SuccessCallback success, Callbacks.FailureCallback failure )
  {
    if( status == 1 )
      success.onSuccess( value );
    else
      failure.run();
  }
}
