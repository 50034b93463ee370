/*
 * The one thing every ad engine offers: being released once no subscriber needs it.
 */
package ads.request.cache;

public interface AdEngine
{
  void release();
}
