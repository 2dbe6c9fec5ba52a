/*
 * Searchable list screen that shows a record page's sections of event groups, each group followed
 * by its note rows. loadSections turns the page model's sections into one flat row list for the
 * EventItemAdapter. For a default page with a single section, only the first batch of groups is
 * shown, and getNextRowsForInfiniteScroll hands out the rest. The screen listens for patient
 * updates between hideFabButton and showFabButton, reloading all rows whenever an update
 * completes.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Rows mix several kinds of item: EventGroup, ExpandableNoteRow and its sub-rows, section id strings,
 * SectionTitle and the two end markers.
 */
public class ShowcaseScreen extends SearchableListScreen<EventItemAdapter> implements CompletionCallback
{
  /**
   * Marker rows are told apart by identity, since each one is a bare Object.
   */
  public static final Object EVENT_GROUP_END = new Object();
  public static final Object SECTION_END = new Object();

  private NavigationAction pageModel = null;
  private Object eventToScrollTo = null;

  public ShowcaseScreen(NavigationAction pageModel)
  {
    super();
    setTitle(pageModel.getName());
    this.pageModel = pageModel;
  }

  /**
   * Each group contributes the group row, one row per note with any sub-rows, then EVENT_GROUP_END
   * and SECTION_END.
   */
  private void addEventGroup(SmartList<Object> data, EventGroup wrapper)
  {
    data.add(wrapper);
    ArrayList notes = wrapper.getAllItems();
    for (int ii = 0; ii < notes.size(); ii++)
    {
      NoteContent summary = (NoteContent)notes.get(ii);
      ExpandableNoteRow row = new ExpandableNoteRow(wrapper, summary);
      addEvent(data, row);
    }
    data.add(EVENT_GROUP_END);
    data.add(SECTION_END);
  }

  /**
   * Builds the rows for one section: SECTION_END and the id string when the id is non-empty,
   * another SECTION_END when the section has groups, up to maxEventGroups groups, and the page
   * summary as a SectionTitle when it has none. Example: id "A" with two groups and a limit of 1
   * gives SECTION_END, "A", SECTION_END, then the first group's rows.
   */
  private void addSection(
      SmartList<Object> data, 
      LinkedHashMap<String, SmartList<EventGroup>> sections,  
      String sectionId,
      int maxEventGroups)
  {
    if (!StringUtils.isEmpty(sectionId))
    {
      data.add(SECTION_END);
      data.add(sectionId);
    }
    SmartList<EventGroup> eventGroups = sections.get(sectionId);
    if (!SmartList.isNullOrEmpty(eventGroups))
    {
      data.add(SECTION_END);
    }
    for (int ii = 0; ii < eventGroups.size() && ii < maxEventGroups; ii++)
    {
      EventGroup wrapper = eventGroups.get(ii);
      addEventGroup(data, wrapper);
    }
    if (SmartList.isNullOrEmpty(eventGroups))
    {
      String expandText = pageModel.getSummary();
      data.add(new SectionTitle(expandText));
    }
  }

  /**
   * A note's sub-rows are shown only when it has rows and also has a title icon.
   */
  private void addEvent(SmartList<Object> data, ExpandableNoteRow row)
  {
    data.add(row);
    if (row.hasRows())
    {
      if (row.hasTitleIcon())
      {
        data.addAll(row.getRows());
      }
    }
  }

  public static void show(NoteContent summary)
  {
    NavigationAction action = NavigationAction.forSummarizable(summary);
    ShowcaseScreen screen = new ShowcaseScreen(action);
    ScreenRouter.openScreen(screen);
  }

  public static void showForList(
    SmartList<? extends NoteContent> noteContent,
    String title)
  {
    MedicalRecordEntryList pageModel = new MedicalRecordEntryList(noteContent, title);
    ScreenRouter.openScreen(new ShowcaseScreen(pageModel));
  }

  /**
   * Without paging the limit is Integer.MAX_VALUE, so every group is shown. Paging applies only to
   * a default page with at most one section; the first batch of groups is shown and the whole
   * group list is kept for later batches.
   */
  private void loadSections()
  {
    int initialEventGroupCount = Integer.MAX_VALUE;
    LinkedHashMap<String, SmartList<EventGroup>> sections = pageModel.getPages();
    SmartList<String> sectionIds = SmartList.keysOf(sections);
    if (pageModel.isDefault())
    {
      if (sectionIds.size() <= 1)
      {
        String sectionId = sectionIds.getSingle();
        initialEventGroupCount = ClientProperties.getInt(FeatureFlag.AIRMID_BRIGID_JOURNAL_INFINITE_SCROLL_BATCH_SIZE);
        pendingEvents = sections.get(sectionId);
        infiniteScrollOffset = initialEventGroupCount;
      }
      else
      {
        Logger.logWarning("Trying to use infinite scrolling but I have more than 1 section. This won't work");
      }
    }

    SmartList<Object> data = new SmartList<Object>();
    for (int ii = 0; ii < sectionIds.size(); ii++)
    {
      String sectionId = sectionIds.get(ii);
      addSection(data, sections, sectionId, initialEventGroupCount);
    }
 
    EventItemAdapter adapter = getListAdapter();
    adapter.setItems(data);

  }

  /**
   * Besides hiding the button, this sets up the list: no dividers, non-uniform padding, listening
   * for patient updates and the first load of rows.
   */
  @Override
  public void hideFabButton()
  {
    super.hideFabButton();
    getListView().setHasDivider(false);
    getListView().setHasUniformInterItemPadding(false);

    PatientUpdateListener.getInstance().addListener(this);
    loadSections();

    this.addMenuItem("px.mw.android.PxEventPanelArrayAdapter.Showcase", "Long press on an item for more actions", 2);
  }

  /**
   * A refresh yields the record error message, which onRefreshResult passes to
   * RecordMessages.openLink.
   */
  @Override
  public Object fetchRefreshData()
  {
    return RecordMessages.getRefreshErrorMessage();
  }

  @Override
  protected EventItemAdapter createAdapter()
  {
    return new EventItemAdapter(this, pageModel);
  }

  public void resetSearch()
  {
    EventItemAdapter adapter = getListAdapter();
    adapter.resetLoadingFlags();
    this.dismissSearchWidget();
  }

  /**
   * Works once: the target set by setEventWrapperToScrollTo is cleared after scrolling, so a later
   * call does nothing until another target is set.
   */
  public void scrollToPendingEvent()
  {
    if (eventToScrollTo == null)
    {
      return;
    }
    this.scrollToItem(eventToScrollTo);
    eventToScrollTo = null;
    this.dismissSearchWidget();
  }

  public boolean isSearchable()
  {
    return pageModel.isShown();
  }

  @Override
  protected boolean isSearchEnabled()
  {
    return true;
  }

  /**
   * Undoes the listening set up in hideFabButton and clears the showcase item intentions.
   */
  @Override
  public void showFabButton()
  {
    super.showFabButton();

    PatientUpdateListener.getInstance().removeListener(this);
    getShowcaseItemIntentions().clear();
  }

  @Override
  public void updateMenu()
  {
    // An initially visible page updates the whole MedicalRecordScreen's menu rather than this screen's.
    if (pageModel.isInitiallyVisible())
    {
      MedicalRecordScreen.getInstance().updateMenu();
    }
    else
    {
      super.updateMenu();
    }
  }

  public String getIconName()
  {
    return pageModel.getIconPath();
  }

  public int getNavigationActionId()
  {
    return pageModel.getId();
  }

  private SmartList<EventGroup> pendingEvents = null;
  private int infiniteScrollOffset = 0;

  /**
   * Needs pendingEvents from the paged path of loadSections. Each call returns the next batch of
   * groups as rows and advances the offset. Example with a batch size of 20 and 45 groups:
   * loadSections shows groups 0-19, then successive calls return 20-39, then 40-44, then an empty
   * list.
   */
  public SmartList<Object> getNextRowsForInfiniteScroll()
  {
    boolean moreEvents = infiniteScrollOffset < pendingEvents.size();
    if (!moreEvents)
    {
      return new SmartList<Object>();
    }
    int startGroupIndex = infiniteScrollOffset;
    int endGroupIndex = startGroupIndex + ClientProperties.getInt(FeatureFlag.AIRMID_BRIGID_JOURNAL_INFINITE_SCROLL_BATCH_SIZE);
    endGroupIndex = Math.min(endGroupIndex, pendingEvents.size());
    infiniteScrollOffset = endGroupIndex;
    ArrayList eventGroups = pendingEvents.subListCopy(startGroupIndex, endGroupIndex);
    SmartList<Object> data = new SmartList<Object>();
    for (int ii = 0; ii < eventGroups.size(); ii++)
    {
      EventGroup eventGroup = (EventGroup)eventGroups.get(ii);
      addEventGroup(data, eventGroup);
    }
    return data;
  }

  public NavigationAction getPageModel()
  {
    return pageModel;
  }

  @Override
  public boolean getRefreshable()
  {
    return AppState.isPatientApp();
  }

  @Override
  public SmartList<MenuEntry> getToolbarButtonsImpl()
  {
    return pageModel.getMenuItems();
  }

  @Override
  public ViewItem createLayout()
  {
    return super.createLayout();
  }

  @Override
  public void onCompleted()
  {
    loadSections();
  }

  @Override
  public boolean handleUnknownAction(String action)
  {
    if (action.equals("Show Info"))
    {
      RecordAccessPage.open(false);
      return true;
    }
    else if (action.equals("Export Record"))
    {
      RecordExporter.saveRecord(pageModel, Localizer.translateSimple("Failed to export record."));
      return true;
    }
    else if (action.equals("Hide fitness data") || action.equals("Show fitness data"))
    {
      // Flips the setting, refreshes the menu, then notifies listeners; while this screen is
      // listening, that notification reaches onCompleted here and reloads the rows.
      boolean showFitnessData = !FitnessDataSettings.isShowFitnessDataFromJournal();
      FitnessDataSettings.setShowFitnessDataFromJournal(showFitnessData);
      this.updateMenu();
      PatientUpdateListener.getInstance().notifyListeners();
      if (showFitnessData)
      {
        Dialogs.showLegacyShort("Data imported from fitness apps using the 'Import Readings' option is now included in the Summary and Full Record.");
      }
      else
      {
        Dialogs.showLegacyShort("Data imported from fitness apps using the 'Import Readings' option is now hidden from the Summary and Full Record.");
      }
      return true;
    }
    
    return super.handleUnknownAction(action);
  }

  public void setEventWrapperToScrollTo(EventGroup wrapper)
  {
    eventToScrollTo = wrapper;
  }

  @Override
  public void onRefreshResult(Object result)
  {
    RecordMessages.openLink(result);
  }

  public static class SectionTitle
  {
    private String title = null;

    public SectionTitle(String title)
    {
      this.title = title;
    }

    public String getTitle()
    {
      return title;
    }
  }
}
