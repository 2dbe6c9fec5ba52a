/*
 * Screen showing the summary score grids for one scoring group. The grids are loaded in the
 * background for the foreground patient and shown in a list view. Results are cached in graphs:
 * when the fab button is hidden, the cache is shown, or a load starts if the cache is empty.
 * Preference changes and refresh results reload while the fab is hidden, and otherwise clear the
 * cache so that the next hide reloads. A loading flag stops loads from overlapping.
 */
package app.clinical;

public class PatientGraphScreen
  extends Screen
  implements Selectable
{
  private ScoringGroup patient = null;
  private SmartList<ScoreGrid> graphs = null;
  private boolean loading = false;
  private ItemListView graphView = null;
  private RowWrapper clockWarning = null;
  
  public PatientGraphScreen(ScoringGroup p)
  {
    this.patient = p;
    setTitle(p.getName());
    RecordService.getInstance().addPreferenceListenerWrapper(this, 48L);
    RecordService.getInstance().addPreferenceListenerWrapper(this, 49L);
    RecordService.getInstance().addPreferenceListenerWrapper(this, 50L);
  }
  
  private void loadGraphs()
  {
    // A call made while loading is dropped, not queued, because the flag is cleared only in the
    // completion runnable.
    if (this.loading) {
      return;
    }
    this.loading = true;
    BackgroundTasks.runAsync(new Runnable()
    {
      @Override
      public void run()
      {
        ClinicalNode trans = Session.getForegroundPatient();
        // The background runnable writes graphs directly, and the completion runnable reads it
        // afterwards.
        PatientGraphScreen.this.graphs = ObservationUtil.getSummaryRows(trans, PatientGraphScreen.this.patient);
      }
    }, new Runnable()
    {
      @Override
      public void run()
      {
        PatientGraphScreen.this.loading = false;
        // The result is shown only if the screen is still in the fab-hidden state. Otherwise it
        // stays in graphs until hideFabButton shows it.
        if (PatientGraphScreen.this.isFabHidden())
        {
          PatientGraphScreen.this.graphView.clear();
          PatientGraphScreen.this.graphView.loadItems(PatientGraphScreen.this.graphs);
        }
      }
    }, "Init graphs");
  }
  
  @Override
  public void hideFabButton()
  {
    super.hideFabButton();
    if (this.graphs == null) {
      loadGraphs();
    } else {
      this.graphView.clear();
      this.graphView.loadItems(this.graphs);
    }
    // The warning row's visibility follows whether the scoring group is recordable, and it is
    // rechecked on every hide.
    boolean visible = ObservationUtil.isScoringGroupRecordable(this.patient);
    this.clockWarning.setVisible(visible);
  }
  
  @Override
  public void setOnSelect(Preference2 pref)
  {
    if (isFabHidden()) {
      loadGraphs();
    } else {
      // Clearing the cache while not hidden makes the next hideFabButton start a fresh load.
      this.graphs = null;
    }
  }
  
  @Override
  public Colour resolveBackground(ViewItem item)
  {
    return Colour.WHITE;
  }
  
  @Override
  public boolean handleUnknownAction(String action)
  {
    if (action.equals("ClockChangeWarning"))
    {
      Dialogs.showLegacyDefaultKeyed(EscalationUtils.getCurrentClockChangeWarning());
      return true;
    }
    return false;
  }
  
  @Override
  protected ViewItem createLayout()
  {
    LayoutContainer layout = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    layout.setStretchColumn(2);
    this.clockWarning = ScheduleObsScreen.buildWarningRow(this);
    layout.addChild(this.clockWarning);
    this.clockWarning.setActionCommand("ClockChangeWarning");
    this.graphView = createSearchField();
    // Graphs may still be null at layout time. hideFabButton or a finished load fills the list
    // later.
    this.graphView.loadItems(this.graphs);
    layout.addChild(this.graphView);
    return layout;
  }
  
  @Override
  public void onRefreshResult(Object data)
  {
    if (isFabHidden()) {
      loadGraphs();
    } else {
      this.graphs = null;
    }
  }
  
  @Override
  public boolean isSelected()
  {
    return true;
  }
  
  @Override
  public boolean isSimpleTree(ViewItem main)
  {
    return false;
  }
  
  @Override
  public boolean isBackAllowed()
  {
    return true;
  }
}
