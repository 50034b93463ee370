package ads.request.cache;

/** A handler that a session registers with its engine for one named ad event. */
public interface EventHandler
{
}
