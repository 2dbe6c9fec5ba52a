/*
 * Test screen: a vertical column of six buttons whose labels also serve as their action ids.
 * handleUnknownAction matches the pressed label to run a payment-provider lookup, open one of
 * several linked-services pages, or fetch staff roles in the background. The screen has no toolbar
 * buttons and does not refresh.
 */
package app.clinical;

public class DmpTestScreen extends Screen
{
   public DmpTestScreen()
   {
        setTitle("DMP Test");
   }

   /**
    * Returns true for every id, so no press is passed on to other handlers, even one that matches
    * no branch.
    */
   public boolean handleUnknownAction(String itemId)
   {
      if (itemId.equals("WeChat Test"))
      {
         PaymentHelper.findProvider(1L);
      }
      else if (itemId.equals("GP Screen"))
      {
         // A new random key is generated before the first linked-services page is shown.
         AppState.generateRandomKey();

         // create() yields a list of pages: first() opens the first page, and get(1) below opens
         // the second.
         ScreenRouter.showScreen(LinkedServicesScreen.create().first());
      }
      else if (itemId.equals("Others Screen"))
      {
         ScreenRouter.showScreen(LinkedServicesScreen.create().get(1));
      }
      else if (itemId.equals("No Orgs"))
      {
         // The two boolean arguments select the case named by each button. Both true gives the
         // no-organisations case, and true then false gives no GP but other organisations.
         ScreenRouter.showScreen(LinkedServicesScreen.createLinkPages(true, true).get(0));
      }
      else if (itemId.equals("No GP but Other Orgs"))
      {
         ScreenRouter.showScreen(LinkedServicesScreen.createLinkPages(true, false).get(0));
      }
      else if (itemId.equals("Retrieve Active Contexts"))
      {
         // Runs off the UI thread through BackgroundTasks. On a failed response it shows a dialog
         // and returns an empty list, so the consumer is never handed null from this path.
         Provider<SmartList<StaffRole>> job = new Provider<SmartList<StaffRole>>()
         {
            public SmartList<StaffRole> get()
            {
                   Organisation userDetails = AppState.getUserProfile();

                   StaffAtUnitRequest request = new StaffAtUnitRequest(userDetails,true);
                   ServerResponse response = ApiClient.send(request);

                   if (!ServerResponse.isSuccessful(response))
                      {
                      Dialogs.showLegacyLocalizedKeyed("There was an error finding the staff members.");
                      return new SmartList<StaffRole>();
                   }

                   StaffAtReplyHandler handler = (StaffAtReplyHandler)response.getPayload();
                   return handler.getRoles();
            }
         };

         // Called with the job's result, which it only logs.
         Consumer<SmartList<StaffRole>> onResult = new Consumer<SmartList<StaffRole>>()
         {
            public void accept(SmartList<StaffRole> staffRoles)
            {
               Logger.log("Here");
            }
         };

         BackgroundTasks.execute(job, onResult, "Staff Member Lookup");

      }
      return true;
   }

   public ViewItem createLayout()
   {
      // Despite the method name, the VERTICAL orientation stacks the buttons in a column.
      LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

      // Each label is the itemId later passed to handleUnknownAction, so any text change here must
      // be matched there.
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "WeChat Test"));
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "GP Screen"));
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Others Screen"));
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "No Orgs"));
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "No GP but Other Orgs"));
      panel.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Retrieve Active Contexts"));

      return panel;
   }

   public boolean getRefreshable()
   {
      return false;
   }

   public SmartList<MenuEntry> getToolbarButtonsImpl()
   {
      return null;
   }

   public Object fetchRefreshData()
   {
      return null;
   }

   public void onRefreshResult(Object result)
   {
   }
}
