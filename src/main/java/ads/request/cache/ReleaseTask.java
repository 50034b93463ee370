/*
 * Runs an engine's release on a worker, logging the call site when verbose logging is on.
 */
package ads.request.cache;

/** Releases an engine that its loader no longer needs. */
public class ReleaseTask implements Runnable
{
  public final AdEngine engine;

  public ReleaseTask( AdEngine engine )
  {
    this.engine = engine;
  }
  public void run()
  {
    AdLogger.trace();
    engine.release();
  }
}
