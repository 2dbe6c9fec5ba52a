/*
 * Shows a scoring group's timeline graph for the foreground patient. loadGraph builds the painter
 * on a background task and installs it on the canvas when done. The loading and reloadPending
 * flags keep a single build running and turn any changes that arrive mid-build into one follow-up
 * build. While isFabHidden() is false no painter is installed: it is cleared and rebuilt later in
 * hideFabButton. Taps and zooms go to the painter, and the zoom spacing survives rebuilds.
 */
package app.clinical;

import app.clinical.LayoutContainer.Orientation;

public class GraphScreen extends Screen implements Selectable, ZoomableCanvas.TapListener, ZoomableCanvas.ZoomListener {
  private ScoringGroup source = null;
  private TimelineDrawable painter = null;
  private boolean loading = false;
  private boolean reloadPending = false;
  /**
   * -1 means no zoom yet. A zoom stores multiplier times the current spacing, so a rebuilt painter
   * can be given the same spacing.
   */
  private float zoomScale = -1;
  private ZoomableCanvas canvasView = null;
  private RowWrapper alertRow = null;

  public GraphScreen(ScoringGroup source) {
    this.source = source;
    this.setTitle(source.getName());
    DatabaseService.getInstance().addPreferenceListenerWrapper(this, 48L);
    DatabaseService.getInstance().addPreferenceListenerWrapper(this, 49L);
    DatabaseService.getInstance().addPreferenceListenerWrapper(this, 50L);
  }

  private void loadGraph() {
    // A build is already running, so a rebuild is requested once it ends instead of starting a
    // second one.
    if (loading) {
      reloadPending = true;
      return;
    }
    loading = true;

    Runnable r = new Runnable() {
      @Override
      public void run() {
        Patient p = Session.getForegroundPatient();
        painter = ObservationUtil.buildScoreCards(p, source);
      }
    };

    BackgroundTasks.runAsync(r, new Runnable() {
      @Override
      public void run() {
        loading = false;
        // The painter just built is stale. It is rebuilt if the graph is showing, and otherwise
        // discarded so that hideFabButton rebuilds it later.
        if (reloadPending) {
          reloadPending = false;
          if (isFabHidden()) {
            loadGraph();
          } else {
            painter = null;
          }
          return;
        }
        if (isFabHidden()) {
          // Reapplies the last zoom. For example, spacing 10 zoomed by 1.5 gives zoomScale 15,
          // which the new painter receives.
          if (zoomScale > -1)
            painter.setSpacing(zoomScale);
          canvasView.setCanvasPainter(painter);
        }
      }
    }, "Init graphs");
  }

  @Override
  public void hideFabButton() {
    super.hideFabButton();
    // A null painter means none was built yet or it was discarded while the graph was not shown.
    if (painter == null) {
      loadGraph();
    } else {
      canvasView.setCanvasPainter(painter);
    }
    final boolean isForeground = ObservationUtil.isScoringGroupRecordable(source);
    alertRow.setVisible(isForeground);
  }

  @Override
  public void setOnSelect(Preference2 p) {
    if (isFabHidden()) {
      loadGraph();
    } else {
      // While not shown, a running build is marked stale so its result is thrown away, and the
      // painter is cleared for hideFabButton to rebuild.
      reloadPending = reloadPending || loading;
      painter = null;
    }
  }

  @Override
  public void onTap(float x, float y) {
    if (painter != null) {
      painter.setSelection(x, y);
      canvasView.redraw();
    }
  }

  @Override
  public void onZoom(float x, float y, float multiplier) {
    if (painter != null) {
      // Zoom multiplies the current spacing; for example, two zooms of 2 on spacing 5 give 20.
      zoomScale = multiplier * painter.getSpacing();
      painter.setSpacing(zoomScale);
      canvasView.redraw();
    }
  }

  @Override
  public Colour resolveBackground(ViewItem child) {
    return Colour.WHITE;
  }

  @Override
  public boolean handleUnknownAction(String actionType) {
    if (actionType.equals("ClockChangeWarning")) {
      Dialogs.showLegacyDefaultKeyed(EscalationUtils.getCurrentClockChangeWarning());
      return true;
    } else {
      return false;
    }
  }

  @Override
  protected ViewItem createLayout() {
    LayoutContainer l = createHorizontalPanel(Orientation.VERTICAL);
    l.setStretchColumn(2);

    // Clock warning
    l.addChild(alertRow = ScheduleObsScreen.buildWarningRow(this));
    alertRow.setActionCommand("ClockChangeWarning");

    this.canvasView = createChoiceWidget();
    canvasView.setTapListener(this);
    canvasView.setZoomListener(this);
    l.addChild(canvasView);
    return l;
  }

  @Override
  public void onRefreshResult(Object o) {
    if (isFabHidden()) {
      loadGraph();
    } else {
      reloadPending = reloadPending || loading;
      painter = null;
    }
  }

  @Override
  public boolean isSelected() {
    return true;
  }

  @Override
  public boolean isSimpleTree(ViewItem currentChild) {
    return false;
  }
}
