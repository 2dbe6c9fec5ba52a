package app.clinical;

/**
 * Clears the VaccPartLookup cache whenever stored records change, and asks to be notified on the
 * UI thread.
 */
class  VaccPartLookupListener implements StorableListener {

   @Override public void     storablesUpdated    (final SmartList<? extends Storable> records) { VaccPartLookup.invalidateCache(); }
   @Override public boolean  mustNotifyOnUiThread(                        ) { return(true);                  }
}
