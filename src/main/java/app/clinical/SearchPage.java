/*
 * Shows a list of templates filtered by a search box. Text bound to "SearchText" feeds
 * filterItems, which keeps items whose name or description contains the trimmed text and hands the
 * matches to the adapter. Filtering runs on the Search enter key, on data changes from the box
 * while this screen is a listener, and once when hideFabButton attaches that listener;
 * showFabButton detaches it. createHeader must run before either fab method because both use
 * searchBox.
 */
package app.clinical;

public class SearchPage extends SearchableListScreen<SurveyListAdapter> implements Marker, FilterChangeListener
{
   private TextInputField searchBox = null;
   private SmartList<Template> items = new SmartList<>();
   private String introText = "";
   /**
    * Null until the first filter, so the first change-driven filter always runs.
    */
   private String lastSearch = null;
   private String searchText = "";

   public SearchPage(String title, String introText, SmartList<Template> items)
   {
      setTitle(title);
      this.introText = introText;
      this.items = items;
   }

   public static void open(String title, String introText, SmartList<Template> allItems)
   {
      Screen page = new SearchPage(title, introText, allItems);
      ScreenRouter.openScreen(page);
   }

   private void filterItems(boolean onlyIfChanged)
   {
      // Skips the work when the raw text equals the last filter ignoring case. For example, "abc"
      // after "ABC" does nothing, but "abc " after "abc" refilters.
      if (onlyIfChanged && searchText.equalsIgnoreCase(lastSearch))
         return;

      // Normalise the search text so we don't have to do it much for each item
      lastSearch = searchText;
      SmartList<Template> results = new SmartList<>();
      String trimmedSearch = searchText.trim();

      // Add the ones that match.
      for (int i = 0; i < items.size(); i++)
      {
         Template curItem = items.get(i);
         String curName = curItem.getName();
         String curDesc = curItem.getDescription();

         // An empty or whitespace-only search matches every item.
         if (StringUtils.isEmpty(trimmedSearch) ||
               StringUtils.contains(curName, trimmedSearch) ||
               StringUtils.contains(curDesc, trimmedSearch))
         {
            results.add(curItem);
         }
      }

      SurveyListAdapter adapter = getListAdapter();
      // The adapter gets a fresh list each time, and items itself is never modified.
      adapter.setItems(results);
   }

   public String getSearchText()
   {
      return searchText;
   }

   @Override public void hideFabButton()
   {
      super.hideFabButton();
      getListView().setHasDivider(false);
      // Attaches this screen as the search box's data listener before the initial unconditional
      // filter.
      searchBox.addDataListener(this);
      filterItems(false);
   }

   @Override protected boolean isSearchEnabled()
   {
      return false;
   }

   @Override
   public boolean getRefreshable()
   {
      return false;
   }

   @Override
   public SmartList<MenuEntry> getToolbarButtonsImpl()
   {
      return null;
   }

   @Override
   public boolean handleUnknownAction(String actionId)
   {
      if (actionId.equals("Search"))
      {
         filterItems(false);
         return true;
      }

      return false;
   }

   public void setSearchText(String searchText)
   {
      this.searchText = searchText;
   }

   @Override
   protected ViewItem createHeader()
   {
      LayoutContainer.Orientation CC = LayoutContainer.Orientation.VERTICAL;
      LayoutContainer PP = createHorizontalPanel(CC);

      if (!StringUtils.isBlank(introText))
         PP.addChild(createHtmlWidgetWithHint(introText));

      searchBox = createToggleTx(false, "Search");
      searchBox.setWordSuggestionsEnabled(false);
      // The enter key sends "Search", which handleUnknownAction turns into an unconditional
      // refilter.
      searchBox.setEnterKeyCommand("Search", ImeAction.SEARCH);
      searchBox.setSourceProperty("SearchText");
      PP.addChild(searchBox);

      return PP;
   }

   @Override
   protected SurveyListAdapter createAdapter()
   {
      return new SurveyListAdapter(this);
   }

   @Override
   public void onRefreshResult(Object result)
   {
   }

   @Override
   public void onFilterChanged(DataConnectComponent changed)
   {
      // Only the search box triggers filtering, and it filters only when the text changed. Any
      // other component is logged as unrecognised.
      if (changed == searchBox)
         filterItems(true);
      else
         SourcePropertyBinder.logUnrecognised(changed);
   }

   @Override
   public Object fetchRefreshData()
   {
      return null;
   }

   @Override public void showFabButton()
   {
      super.showFabButton();
      searchBox.removeDataListener(this);
   }

}
