/*
 * Shares one asynchronously loaded AdEngine among many callers and releases it once nobody needs
 * it. getOrLoad hands out a Subscription from the current SharedFuture, and each Subscription
 * resolves to a fresh session of the engine when the load succeeds, or is rejected when it fails.
 * SharedFuture counts live subscriptions. Once it has been marked complete and that count reaches
 * zero, it submits the engine for release on a worker. A successful load becomes the current
 * loader and marks the previous one complete, while a failed load marks itself complete and sets
 * state to 1.
 */
package ads.request.cache;

import android.content.Context;

import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;

import java.util.AbstractMap;

@InternalApi
public class SharedLoader {

  /**
   * Future for one engine load with reference counting: refCount counts subscriptions not yet
   * released, and completed is set when a newer successful load replaces this one or its own load
   * fails.
   */
  public static class SharedFuture
      extends CallbackFuture<AdEngine> {
    /**
     * Guards completed and refCount; SharedLoader calls markComplete while holding its own lock,
     * so the lock order is loader lock first, then this one.
     */
    public final Object lock;
    public boolean completed;
    public ResultListener<AdEngine> delegate;
    public int refCount;

    public SharedFuture(ResultListener<AdEngine> delegate) {
      this.lock = new Object();
      this.delegate = delegate;
      this.completed = false;
      this.refCount = 0;
    }

    public void markComplete() {
      synchronized (this.lock) {
        base.util.Assertions.check(this.refCount >= 0);
        AdLogger.trace();
        this.completed = true;
        maybeFinish();
      }
    }

    /**
     * Registering the callbacks and incrementing refCount under one lock keeps maybeFinish from
     * seeing zero between the two steps; each subscriber gets its own newSession of the shared
     * engine.
     */
    public Subscription newResult() {
      final Subscription subscription = new Subscription(this);
      synchronized (this.lock) {
        addCallbacks(new Callbacks.SuccessCallback() {
          @Override
          public void onSuccess(Object value) {
            AdLogger.trace();
            subscription.resolve(((AdEngineImpl) value).newSession());
          }
        },
        new Callbacks.FailureCallback() {
          @Override
          public void run() {
            AdLogger.trace();
            subscription.reject();
          }
        });
        base.util.Assertions.check(this.refCount >= 0);
        this.refCount += 1;
      }
      return subscription;
    }

    /**
     * Called once per released Subscription, so it must follow a newResult. Example: a completed
     * future with two subscriptions goes from 2 to 1 on the first release and does nothing, then
     * reaches 0 on the second and schedules the release.
     */
    public void decrementRef() {
      synchronized (this.lock) {
        base.util.Assertions.check(this.refCount >= 1);
        AdLogger.trace();
        this.refCount -= 1;
        maybeFinish();
      }
    }

    // Once completed and no subscription holds it any more, the engine is handed off for release.
    public void maybeFinish() {
      synchronized (this.lock) {
        base.util.Assertions.check(this.refCount >= 0);
        if ((this.completed) && (this.refCount == 0)) {
          AdLogger.trace();

          // Release goes through a success callback, so a future whose load failed has no engine
          // and submits nothing.
          addCallbacks(new Callbacks.SuccessCallback() {
            @Override
            public void onSuccess(Object value) {
              AdEngine engine = (AdEngine) value;
              ads.common.util.AdServices.workers().submit(new ReleaseTask(engine));
            }
          },
          new Callbacks.NoOpFailure());
        } else {
          AdLogger.trace();
        }
      }
    }
  }

  /**
   * Future of one caller's session; closed makes release idempotent, so a second call returns at
   * once.
   */
  public static class Subscription
      extends CallbackFuture<AdSession> {

    public final Object lock = new Object();
    public final SharedFuture loader;

    public boolean closed;

    public Subscription(SharedFuture loader) {
      this.loader = loader;
    }

    public void release() {
      synchronized (this.lock) {
        if (this.closed) {
          return;
        }
        this.closed = true;

        // On success the value is a TrackedSession, and every handler it registered is
        // unregistered and the list cleared, so the session stops receiving events.
        addCallbacks(new Callbacks.SuccessCallback() {
          @Override
          public void onSuccess(Object value) {
            AdLogger.trace();
            TrackedSession wrapper = (TrackedSession) value;

            for (AbstractMap.SimpleEntry<String, EventHandler> eventHandler : wrapper.handlers) {
              AdLogger.trace();
              wrapper.registry.unregister(eventHandler.getKey(), eventHandler.getValue());
            }
            wrapper.handlers.clear();
          }
        },
        new Callbacks.NoOpFailure());

        // The reference is dropped whether the subscription resolved or was rejected, so
        // subscribers of a failed load still let the shared future reach zero.
        addCallbacks(new Callbacks.SuccessCallback() {
          @Override
          public void onSuccess(Object value) {
            AdLogger.trace();
            Subscription.this.loader.decrementRef();
          }
        },
        new Callbacks.FailureCallback() {
          @Override
          public void run() {
            Subscription.this.loader.decrementRef();
          }
        });
      }
    }
  }

  /**
   * Exposes a Subscription as a session future, and finalize releases that subscription once the
   * wrapper is garbage collected.
   */
  public static class ForwardingFuture
      extends CallbackFuture<AdSession> {
    public Subscription result;

    @Override
    public void resolve(AdSession subject) {
      this.result.resolve(subject);
    }

    public ForwardingFuture(Subscription result) {
      this.result = result;
    }

    @Override
    public void addCallbacks(Callbacks.SuccessCallback success, Callbacks.FailureCallback failure) {
      this.result.addCallbacks(success, failure);
    }

    @Override
    public void finalize() {
      this.result.release();
      this.result = null;
    }
  }

  /**
   * Default for both caches when the short constructor is used.
   */
  public static class NoopListener<T>
      implements ResultListener<T> {
    @Override
    public void onResult(T value) {}
  }

  // 0 = loaded, 1 = idle or last load failed, 2 = loading
  public int state;
  public final String cacheKey;
  public final Object lock = new Object();
  /**
   * Replaced only by getOrLoad's first branch and by startLoad's success callback.
   */
  public SharedFuture currentLoader;
  public final Context appContext;
  public final VersionInfoParcel versionInfo;

  public ResultListener<AdEngine> primaryCache;
  /**
   * Passed as the delegate of every new SharedFuture.
   */
  public ResultListener<AdEngine> secondaryCache;

  public SharedLoader(Context context, VersionInfoParcel versionInfo, String cacheKey) {
    this.state = 1;

    this.cacheKey = cacheKey;
    // Keeps the application context rather than the one passed in, so the loader does not hold on
    // to a shorter-lived context.
    this.appContext = context.getApplicationContext();
    this.versionInfo = versionInfo;

    this.primaryCache = new NoopListener<AdEngine>();
    this.secondaryCache = new NoopListener<AdEngine>();
  }

  public SharedLoader(Context context, VersionInfoParcel versionInfo, String cacheKey, ResultListener<AdEngine> primaryCache, ResultListener<AdEngine> secondaryCache) {
    this(context, versionInfo, cacheKey);
    this.primaryCache = primaryCache;
    this.secondaryCache = secondaryCache;
  }

  public AdEngine newEngine(Context context, VersionInfoParcel versionInfo, LoadParams request) {
    return new AdEngineImpl(context, versionInfo, request, null);
  }
  
  public Subscription getOrLoad(final LoadParams request) {
    synchronized (this.lock) {
      // With no loader, or one whose status is -1, a new load starts and its future becomes
      // current at once.
      if ((this.currentLoader == null) || (this.currentLoader.status == -1)) {
        this.state = 2;
        this.currentLoader = startLoad(request);
        return this.currentLoader.newResult();
      }
      if (this.state == 0) {
        return this.currentLoader.newResult();
      }
      // After a failed load a fresh load starts but is not stored here; currentLoader stays the
      // previous future until the new load's success callback swaps it in, so this call subscribes
      // to that previous future.
      if (this.state == 1) {
        this.state = 2;
        startLoad(request);
        return this.currentLoader.newResult();
      }
      if (this.state == 2) {
        return this.currentLoader.newResult();
      }
      return this.currentLoader.newResult();
    }
  }
  
  /**
   * Same as getOrLoad with a null request.
   */
  public Subscription get() {
    return getOrLoad(null);
  }

  public SharedFuture startLoad(LoadParams requestData) {
    // Each load gets its own SharedFuture, submitted to a worker together with this loader; the
    // callbacks below update state once that future settles.
    final SharedFuture future = new SharedFuture(this.secondaryCache);

    ads.common.util.AdServices.workers().submit(new LoadTask(this, requestData, future));

    future.addCallbacks(new Callbacks.SuccessCallback() {
      @Override
      public void onSuccess(Object value) {
        synchronized (SharedLoader.this.lock) {
          SharedLoader.this.state = 0;
          // The replaced loader is marked complete so it releases its engine after its last
          // subscription goes; the check skips this when the future is already current, as after
          // getOrLoad's first branch.
          if ((SharedLoader.this.currentLoader != null) && (future != SharedLoader.this.currentLoader)) {
            AdLogger.trace();

            SharedLoader.this.currentLoader.markComplete();
          }
          SharedLoader.this.currentLoader = future;
        }
      }
    },
    new Callbacks.FailureCallback() {
      @Override
      public void run() {
        synchronized (SharedLoader.this.lock) {
          SharedLoader.this.state = 1;
          AdLogger.trace();
          // currentLoader is left unchanged; marking the failed future complete lets it finish
          // once its rejected subscriptions release.
          future.markComplete();
        }
      }
    });

    return future;
  }
}
