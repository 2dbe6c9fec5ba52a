/*
 * Screen that searches organisations by name or code and shows the results in a list. The input is
 * bound to the SearchTerm property, and the Search button leads to runSearch. runSearch hands a
 * request job and a display callback to BackgroundTasks. The callback keeps at most 20 results,
 * sorts them by name and shows them in resultsList. createLayout creates resultsList and hands it
 * resultCallback, so the layout must exist before a search can display anything.
 */
package app.clinical;

public class OrganisationSearchScreen extends Screen
{
   private String searchTerm = "";
   /**
    * Must be non-null: canRefresh calls it directly, and the results list receives it.
    */
   private Consumer<Organisation> resultCallback = null;
   private OrganisationSearchList resultsList = null;
   
   public OrganisationSearchScreen(Consumer<Organisation> callback)
   {
      resultCallback = callback;
      setTitleFormatted("Organisation Search");
   }
   
   private void runSearch()
   {
      // No request is sent when isValid() fails.
      if (!isValid())
      {
         return;
      }
      
      Provider<SmartList<Organisation>> searchJob = new Provider<SmartList<Organisation>>()
      {
         @Override
         public SmartList<Organisation> get()
         {
            LiveOrganisationSearch search = new LiveOrganisationSearch(searchTerm);
            ServerResponse response = ApiClient.send(search);
            
            // On failure, a message is shown and an empty list is returned, so the display
            // callback still gets a non-null list to call head on.
            if (!ServerResponse.isSuccessful(response))
            {
               Dialogs.showLegacyLocalizedKeyed("There was an error submitting the request.");
               return new SmartList<Organisation>();
            }
            
            SmartList<Organisation> results = search.getResults();
            
            if (SmartList.isNullOrEmpty(results))
            {
               Dialogs.showLegacyLocalizedKeyed("No organisations were found for that search term.");
            }
            else if (results.size() > 20)
            {
               Dialogs.showLegacyDefaultKeyed(Localizer.formatInt("There were more than {0} matching organisations. Only showing the first {0}.", 20));
            }
            
            // A null result is replaced by an empty list for the same reason as on failure.
            return results == null ? new SmartList<Organisation>() : results;
         }
      };
      
      Consumer<SmartList<Organisation>> callback = new Consumer<SmartList<Organisation>>()
      {
         @Override
         public void accept(SmartList<Organisation> value)
         {
            SmartList<Organisation> results = value.head(20);
            results.sortBy(Organisation.NAME_EXTRACTOR);
            resultsList.setItems(results);
         }
      };
      
      BackgroundTasks.execute(searchJob, callback, "Organisation Search");
   }
   
   public static void open(Consumer<Organisation> callback)
   {
      OrganisationSearchScreen screen = new OrganisationSearchScreen(callback);
      ScreenRouter.openScreen(screen);
   }

   @Override
   public Object fetchRefreshData()
   {
      return null;
   }

   @Override
   public boolean getRefreshable()
   {
      return false;
   }

   @Override
   public boolean canRefresh()
   {
      // Each call hands null to the result callback before reporting true.
      resultCallback.accept(null);
      return true;
   }
   
   @Override
   public void onRefreshResult(Object result)
   {
      // Empty - refresh is disabled.
   }
   
   @Override
   public SmartList<MenuEntry> getToolbarButtonsImpl()
   {
      return null;
   }
   
   public String getSearchTerm()
   {
      return searchTerm;
   }

   @Override
   public boolean handleUnknownAction(String action)
   {
      // Matches the text the Search button is created with in createLayout.
      if (action.equals("Search"))
      {
         runSearch();
         return true;
      }
      
      return false;
   }

   public void setSearchTerm(String searchTerm)
   {
      this.searchTerm = searchTerm;
   }

   @Override
   public ViewItem createLayout()
   {
      LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
      
      panel.setStretchColumn(2);
      
      LayoutContainer queryPanel = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
      queryPanel.setStretchColumn(1);
      
      TextInputField input = createToggleTx(false, "Name/ODS Code");
      // SearchTerm corresponds to getSearchTerm and setSearchTerm, which supply the value
      // runSearch sends.
      input.setSourceProperty("SearchTerm");
      input.setMandatory(true);
      queryPanel.addChild(input);
      
      TextDisplayable button = createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Search");
      queryPanel.addAligned(button, LayoutContainer.Alignment.CENTRED);
      
      panel.addChild(queryPanel);
      
      // Assigned only here, and the search callback in runSearch uses it.
      resultsList = new OrganisationSearchList(this, resultCallback);
      
      ListView2 resultsPanel = createList(resultsList);
      resultsPanel.setHasDivider(false);
      panel.addChild(resultsPanel);
      
      return panel;
   }
}
