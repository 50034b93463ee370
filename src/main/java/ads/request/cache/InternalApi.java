package ads.request.cache;

/** Marks a type that belongs to the ad loader's internals and is not meant for outside callers. */
public @interface InternalApi
{
}
