/*
 * Lets the user edit four blood-pressure properties of a BloodPressure2 object through pick-list
 * fields bound to it by property name. show() configures a new screen and opens it. createLayout
 * builds and binds the fields, hideFabButton later fills their lists and sets their visibility,
 * and canRefresh runs the onDone callback.
 */
package app.clinical;

public class BloodPressureDetailsScreen extends Screen {

  private BloodPressure2 bpWrapper = new BloodPressure2();
  private boolean hideLaterality = false;
  private boolean hideBodyRegion = false;
  private Runnable onDone = null;

  private LayoutContainer layout = null;

  private FormField lateralityField = null;
  private FormField bodyRegionField = null;
  private FormField cuffSizeField = null;
  private FormField korotkoffField = null;

  public BloodPressureDetailsScreen() {
    setTitleFormatted("Blood Pressure Details");
  }

  /**
   * onDone is set only here, so a screen made with the bare constructor has no callback for
   * canRefresh to run.
   */
  public static void show(BloodPressure2 bpWrapper, boolean hideLaterality, boolean hideBodyRegion,
                          Runnable onDone) {
    BloodPressureDetailsScreen screen = new BloodPressureDetailsScreen();
    screen.setBpWrapper(bpWrapper);
    screen.hideLaterality = hideLaterality;
    screen.hideBodyRegion = hideBodyRegion;
    screen.onDone = onDone;
    ScreenRouter.openScreen(screen);
  }

  /**
   * Depends on createLayout having run, since the four fields are null until then. The body-region
   * field shows only when the caller did not hide it and BloodPressure2 reports a body-region
   * section.
   */
  @Override
  public void hideFabButton() {
    super.hideFabButton();
    lateralityField.setListData(BloodPressure2.getLateralityList());
    cuffSizeField.setListData(BloodPressure2.getCuffSizeList());
    korotkoffField.setListData(BloodPressure2.getKorotkoffSoundList());
    bodyRegionField.setListData(BloodPressure2.getBodyRegionList());
    lateralityField.setVisible(!hideLaterality);
    bodyRegionField.setVisible(!hideBodyRegion && BloodPressure2.hasBodyRegionSection());
  }

  public BloodPressure2 getBpWrapper() {
    return bpWrapper;
  }

  @Override
  public Object fetchRefreshData() {
    return null;
  }

  @Override
  public boolean getRefreshable() {
    return false;
  }

  /**
   * Runs the caller's onDone callback each time it is asked and always allows the refresh; onDone
   * must be non-null by then.
   */
  @Override
  public boolean canRefresh() {
    onDone.run();
    return true;
  }

  public void setBpWrapper(BloodPressure2 bpWrapper) {
    this.bpWrapper = bpWrapper;
  }

  @Override
  public SmartList<MenuEntry> getToolbarButtonsImpl() {
    return null;
  }

  @Override
  public boolean handleUnknownAction(String action) {
    return false;
  }

  @Override
  public void onRefreshResult(Object refreshData) {}

  /**
   * Each field binds to whatever bpWrapper holds when this runs, so a later setBpWrapper does not
   * rebind them.
   */
  @Override
  public ViewItem createLayout() {
    layout = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    lateralityField = createSwitchTx("Laterality", false);
    lateralityField.setSourceProperty("Laterality");
    lateralityField.setSourceObject(bpWrapper);
    layout.addChild(lateralityField);
    bodyRegionField = createSwitchTx("Body region", false);
    bodyRegionField.setSourceProperty("BodyRegion");
    bodyRegionField.setSourceObject(bpWrapper);
    layout.addChild(bodyRegionField);
    cuffSizeField = createSwitchTx("Cuff Size", false);
    cuffSizeField.setSourceProperty("CuffSize");
    cuffSizeField.setSourceObject(bpWrapper);
    layout.addChild(cuffSizeField);
    korotkoffField = createSwitchTx("Korotkoff Sound", false);
    korotkoffField.setSourceProperty("KorotkoffSound");
    korotkoffField.setSourceObject(bpWrapper);
    layout.addChild(korotkoffField);
    return layout;
  }
}
