/*
 * Invalidates the template cache whenever any storables are updated, and asks to be notified on
 * the UI thread.
 */
package app.clinical;

class StorableUpdateListener implements StorableListener
{
  @Override
  public void storablesUpdated(SmartList<? extends Storable> al)
  {
    Template.invalidateCache();
  }

  @Override
  public boolean mustNotifyOnUiThread()
  {
    return true;
  }
}
