/*
 * Clears VaccineLookup's loaded state whenever storables change, asking to be notified on the UI
 * thread.
 */
package app.clinical;

class VaccineLookupListener implements StorableListener
{
    @Override
    public void storablesUpdated(SmartList<? extends Storable> items)
    {
        VaccineLookup.resetLoaded();
    }

    @Override
    public boolean mustNotifyOnUiThread()
    {
        return(true);
    }
}
