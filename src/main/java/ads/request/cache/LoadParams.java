package ads.request.cache;

/** The parameters of one engine load; a load from SharedLoader.get() has none. */
public class LoadParams
{
}
