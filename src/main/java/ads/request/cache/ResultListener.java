/*
 * A callback that receives a single result value.
 */
package ads.request.cache;

public interface ResultListener<T>
{
  void onResult( T value );
}
