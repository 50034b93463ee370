/*
 * Runs one engine load on a worker thread for SharedLoader. The engine goes to the loader's
 * primary cache, then to the future's delegate, then to the future's callbacks.
 */
package ads.request.cache;

/** Makes the engine on a worker, hands it to the caches and resolves the future; a failure rejects it. */
public class LoadTask implements Runnable
{
  public final SharedLoader loader;
  public final LoadParams params;
  public final SharedLoader.SharedFuture future;

  public LoadTask( SharedLoader loader, LoadParams params, SharedLoader.SharedFuture future )
  {
    this.loader = loader;
    this.params = params;
    this.future = future;
  }
  public void run()
  {
    try
    {
      AdEngine engine = loader.newEngine( loader.appContext, loader.versionInfo, params );
      // The caches learn of the engine before resolve runs the subscribers' callbacks.
      loader.primaryCache.onResult( engine );
      future.delegate.onResult( engine );
      future.resolve( engine );
    }
    catch( RuntimeException e )
    {
      AdLogger.trace();
      // Only RuntimeException is caught, and the future is rejected with no value.
      future.reject();
    }
  }
}
