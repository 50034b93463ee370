/*
 * Tests the shared ad loader against the engine implementation. Subscriptions share one engine
 * with a session each, a failed load is not kept, and an engine replaced mid-life is released only
 * when its last subscription goes.
 */
package ads.request.cache;

import static nl.evmera.gridmaster.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith( RobolectricTestRunner.class )
public class SharedLoaderTest
{
  final SharedLoader loader = new SharedLoader( RuntimeEnvironment.getApplication(), new VersionInfoParcel(), "ads" );

  /**
   * Waits until the subscription resolves and returns its session.
   */
  static TrackedSession session( SharedLoader.Subscription subscription ) throws InterruptedException
  {
    waitUntil( () -> subscription.status == 1 );
    return (TrackedSession)subscription.value;
  }

  @Test
  public void subscriptionsShareOneEngineWithASessionEach() throws Exception
  {
    SharedLoader.Subscription first = new SharedLoader.ForwardingFuture( loader.get() ).result;
    SharedLoader.Subscription second = loader.get();
    assertNotSame( session( first ), session( second ) );
    assertSame( session( first ).registry, session( second ).registry );
    assertEquals( 2, loader.currentLoader.refCount );
    // The second release of the same subscription must not lower the count again.
    first.release();
    first.release();
    assertEquals( 1, loader.currentLoader.refCount );
  }

  @Test
  public void theNextGetAfterAFailedLoadStartsAFreshOne() throws Exception
  {
    final AtomicInteger loads = new AtomicInteger();
    SharedLoader failingOnce = new SharedLoader( RuntimeEnvironment.getApplication(), null, "ads" )
    {
      @Override
      public AdEngine newEngine( Context context, VersionInfoParcel versionInfo, LoadParams request )
      {
        // Only the first load throws, so the second get succeeding proves a fresh load started.
        if( loads.incrementAndGet() == 1 )
          throw new IllegalStateException( "no engine" );
        return super.newEngine( context, versionInfo, request );
      }
    };
    SharedLoader.Subscription failed = failingOnce.get();
    waitUntil( () -> failed.status == -1 );
    session( failingOnce.get() );
    assertEquals( 2, loads.get() );
  }

  @Test
  public void aReplacedEngineIsReleasedAfterItsLastSubscription() throws Exception
  {
    SharedLoader.Subscription first = loader.get();
    SharedLoader.Subscription second = loader.get();
    TrackedSession firstSession = session( first );
    AdEngineImpl old = firstSession.registry;
    EventHandler handler = new EventHandler() { };
    firstSession.register( "click", handler );
    // Forcing state 1 makes the next get build a new engine; the wait below ends once state is
    // back at 0 with a different current loader.
    loader.state = 1;
    SharedLoader.Subscription during = loader.get();
    waitUntil( () -> loader.state == 0 && loader.currentLoader != first.loader );
    assertNotSame( old, session( loader.get() ).registry );
    session( during );
    during.release();

    // Releasing the first subscription unregisters its session's handlers from the old engine, but
    // the engine stays while second still holds it.
    first.release();
    assertFalse( old.handlers.get( "click" ).contains( handler ) );
    assertTrue( firstSession.handlers.isEmpty() );
    // Gives any release task time to run before checking that none did.
    Thread.sleep( 100 );
    assertFalse( old.released );
    second.release();
    // The release runs on a worker thread, hence the wait.
    waitUntil( () -> old.released );
  }
}
