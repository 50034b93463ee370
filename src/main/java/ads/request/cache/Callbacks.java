/*
 * Callback types for CallbackFuture: the success callback receives the value, the failure callback
 * takes nothing, and NoOpFailure ignores failures.
 */
package ads.request.cache;

public class Callbacks
{
  public interface SuccessCallback
  {
    void onSuccess( Object value );
  }
  public interface FailureCallback
  {
    void run();
  }
  public static class NoOpFailure implements FailureCallback
  {
    public void run() { }
  }
}
