package app.clinical;

/**
 * Marks the prescribing unit choices for reloading whenever stored choices change.
 */
class StorablesListener implements StorableListener
{
    @Override
    public void storablesUpdated(SmartList<? extends Storable> items)
    {
        PrunitChoice.resetLoaded();
    }

    @Override
    public boolean mustNotifyOnUiThread()
    {
        return false;
    }
}
