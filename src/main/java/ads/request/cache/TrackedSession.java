/*
 * Registers handlers with the engine that made the session and keeps each event and handler pair,
 * in order, so the pairs can later be unregistered.
 */
package ads.request.cache;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

/** A session that remembers the handlers it registered, so that releasing it can unregister them. */
public class TrackedSession implements AdSession
{
  public final List<AbstractMap.SimpleEntry<String, EventHandler>> handlers = new ArrayList<>();
  public final AdEngineImpl registry;

  public TrackedSession( AdEngineImpl registry )
  {
    this.registry = registry;
  }
  public void register( String event, EventHandler handler )
  {
    // The engine is told first, so a register that throws leaves no pair recorded.
    registry.register( event, handler );
    handlers.add( new AbstractMap.SimpleEntry<>( event, handler ) );
  }
}
