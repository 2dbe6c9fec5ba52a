/*
 * Shows a fixed, caller-supplied list of patients for picking, with an extra header notice when
 * only offline results were searched. The listener is passed to the list adapter built in
 * createAdapter. After its inherited primary action runs for the tapped patient, the screen closes
 * itself. The items are set again each time hideFabButton runs.
 */
package app.clinical;

public class SelectPatientScreen extends SearchableListScreen<SelectPatientScreen.Content>
{
  private SmartList<Patient> patients = null;
  private Consumer<? super Patient> listener = null;
  private boolean offlineOnly = false;

  public SelectPatientScreen(SmartList<Patient> patients, boolean offlineOnlySearch, Consumer<? super Patient> listener)
  {
    setTitleFormatted("Select patient");
    this.patients = patients;
    this.offlineOnly = offlineOnlySearch;
    this.listener = listener;
  }

  public static void show(SmartList<Patient> patients, boolean offlineOnlySearch, Consumer<? super Patient> listener)
  {
    ScreenRouter.openScreen(new SelectPatientScreen(patients, offlineOnlySearch, listener));
  }

  @Override
  protected SelectPatientScreen.Content createAdapter()
  {
    return new Content(this, listener);
  }

  @Override
  protected ViewItem createHeader()
  {
    // The header exists only in offline-only mode. Otherwise null is returned and no header is
    // shown.
    if (offlineOnly)
    {
      LayoutContainer container = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);

      container.setPadding(Spacing.TINY, Spacing.NONE, Spacing.TINY, Spacing.NONE);

      IconWidget lightning = createImageButton("offline_cloud", IconWidget.IconSize.MEDIUM, IconWidget.IconColour.PRIMARY);
      container.addAligned(lightning, LayoutContainer.Alignment.CENTRED);

      StyledText offlineTxt = createTextWithLines("Only offline search results are included.", 0);
      container.addAligned(offlineTxt, LayoutContainer.Alignment.CENTRED);

      return container;
    }
    return null;
  }

  /** {@inheritDoc} */
  @Override
  public void hideFabButton()
  {
    super.hideFabButton();
    getListView().setHasDivider(false);
    // The list is taken as given, with no filtering or copying here.
    getListAdapter().setItems(patients);
  }

  static class Content extends PatientSearchList
  {
    public Content(Screen screen, Consumer<? super Patient> listener)
    {
      super(screen, listener);
    }

    @Override
    public void onPrimaryAction(Patient patient)
    {
      // The inherited handling for the chosen patient runs before the screen is popped, so it
      // still sees this screen as current.
      super.onPrimaryAction(patient);
      ((SelectPatientScreen)getScreen()).popOrFinish();
    }
  }
}
