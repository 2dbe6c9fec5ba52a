/*
 * Shows a list screen titled Outstanding or Historical according to the constructor flag, with an
 * InvoiceListAdapter given the same flag. Its items are two fixed strings, reloaded when the
 * screen is shown and whenever a patient update completes. The patient listener is added in
 * hideFabButton and removed in showFabButton.
 */
package app.clinical;

class OutstandingHistoryScreen extends SearchableListScreen implements CompletionCallback
{
   private boolean outstanding = false;
   
   public OutstandingHistoryScreen(boolean outstanding)
   {
      this.outstanding = outstanding;
      
      if(outstanding == true)
         setTitleFormatted("Outstanding");
      else
         setTitleFormatted("Historical");
   }
   
   private void refreshItems()
   {
      SmartList<String> subtitles = SmartList.<String>of(new String[] {
         "Item one", "Item two"
      });

      getListAdapter().setItems(subtitles);
   }
   
   @Override
   public void hideFabButton()
   {
      super.hideFabButton();
      getListView().setHasDivider(false);
      
      refreshItems();
      
      PatientUpdateListener.getInstance().addListener(this);
   }
   
   @Override
   public Object fetchRefreshData()
   {
      return RecordMessages.getRefreshErrorMessage();
   }

   @Override
   public void showFabButton()
   {
      // The listener is removed before the superclass teardown, the reverse of the order in
      // hideFabButton.
      PatientUpdateListener.getInstance().removeListener(this);
      super.showFabButton();
   }
   
   @Override
   public void onCompleted()
   {
      refreshItems();
   }
   
   @Override
   protected ListAdapter createAdapter()
   {
      return new InvoiceListAdapter(this, outstanding);
   }

   @Override
   public void onRefreshResult(Object result)
   {
      RecordMessages.openLink(result);
   }

   @Override
   public boolean getRefreshable()
   {
      return true;
   }

}
