/*
 * Supplies one shared cached pool of daemon worker threads, so ad loads and releases run off the
 * calling thread without keeping the process alive.
 */
package ads.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AdServices
{
  private static final ExecutorService WORKERS = Executors.newCachedThreadPool( task ->
  {
    Thread thread = new Thread( task, "ad-worker" );
    thread.setDaemon( true );
    return thread;
  } );

  /** The workers shared by all ad loads and releases. */
  public static ExecutorService workers()
  {
    return WORKERS;
  }
}
