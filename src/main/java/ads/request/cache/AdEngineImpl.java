/*
 * Implements the engine as a registry of named-event handlers. Sessions fill it through register,
 * all under the instance lock, and release empties it and marks the engine released.
 */
package ads.request.cache;

import android.content.Context;

import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ad engine, an ad service that is not rebuilt here: it shows no ads, hands out
 * sessions, keeps the event handlers that they register, and can be released.
 */
public class AdEngineImpl implements AdEngine
{
  /**
   * Handlers per event name. A name keeps its list, possibly empty, after its last handler leaves,
   * and tests read this map directly.
   */
  public final Map<String, List<EventHandler>> handlers = new HashMap<>();
  public volatile boolean released;

  public AdEngineImpl( Context context, VersionInfoParcel versionInfo, LoadParams params, Object options )
  {
  }
  public TrackedSession newSession()
  {
    return new TrackedSession( this );
  }
  public synchronized void register( String event, EventHandler handler )
  {
    // Creates the list with the first handler for an event; registering the same handler twice
    // stores it twice.
    handlers.computeIfAbsent( event, e -> new ArrayList<>() ).add( handler );
  }
  public synchronized void unregister( String event, EventHandler handler )
  {
    List<EventHandler> list = handlers.get( event );
    if( list != null )
      list.remove( handler );
  }
  public synchronized void release()
  {
    released = true;
    handlers.clear();
  }
}
