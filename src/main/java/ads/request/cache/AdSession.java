package ads.request.cache;

/** One subscriber's session of a shared ad engine. */
public interface AdSession
{
}
