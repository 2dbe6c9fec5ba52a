package app.clinical;

import app.clinical.LayoutContainer.Orientation;

/**
 * The shared view of the hospital admission status and the 'three alerts'.
 */
public final class HospitalAdmissionScreen extends AbstractCompoundWidget implements StorableListener {

  /**
   * Null until setPatient is called. storablesUpdated reads it without a check, so setPatient must
   * run before any store update arrives.
   */
  private Patient patient = null;
  private HospitalAdmissionStatus admission = null;

  // The three alerts.
  private LayoutContainer alertsRow = null;
  private ItemGridLayout alertsButton = null;

  // The hospital admission status button.
  private LayoutContainer admissionRow = null;
  private CardPanel admissionButton = null;

  // Notes from the current ward stay.
  private RowWrapper wardNotesRow = null;
  private StyledText wardNotesText = null;

  /**
   * Creates a new hospital admission status view.
   * @param owner The owning screen.
   */
  public HospitalAdmissionScreen(Screen owner) {
    super(owner);

    // Create the UI.
    initLayout();
  }

  private void updateAdmissionStatus() {
    // Find the admission (if any).
    if (HospitalAdmissionStatus.hasDailyAdmission(this.patient)) {
      // Reached only when a daily admission exists. Otherwise admission stays null, as setPatient
      // left it, and that null is what the edit command passes on.
      this.admission = HospitalAdmissionStatus.findOrCreate(this.patient, 1L);

      // Present the hospital admission as a card.
      this.admissionRow.setVisible(true);
      String titleTx = this.admission.getStatusDescription();
      String captionText = this.admission.getPcStatusReasonLabel();
      String iconName = this.admission.getStatusIcon();
      Colour iconTint = this.admission.getStatusTint();
      Colour cardColour = this.admission.getStatusColour();
      this.admissionButton.setTitleText(titleTx);
      this.admissionButton.setCaptionText(captionText);
      this.admissionButton.setImage(iconName);
      this.admissionButton.setImageTint(iconTint);
      this.admissionButton.setCardColour(cardColour);
    }
    else {
      // There is no admission.
      this.admissionRow.setVisible(false);
    }
  }

  private void populateStatusAlerts() {
    // Load the three alerts.
    SmartList<LabelledCode> activeAlerts = PatientAlertsScreen.loadAlerts(this.patient);
    final SmartList<String> alertIcons = SmartList.transform(activeAlerts, LabelledCode.A1_EXTRACTOR);
    // Duplicate icon names collapse to one, so two alerts sharing an icon show a single image.
    alertIcons.distinct();
    // When empty, the row is hidden but the grid keeps the items from the previous load.
    if (!SmartList.isNullOrEmpty(alertIcons)) {
      this.alertsRow.setVisible(true);
      SmartList<ViewItem> actionsButtons = new SmartList<ViewItem>();
      for (int i = 0; i < alertIcons.size(); ++i) {
        // Find the alert and its icon.
        String iconName = alertIcons.get(i);

        // Add a button to the list that displays the icon.
        IconWidget imgWidget = this.getScreen().createImageWidget(28, 28);
        // Images are 28 by 28, matching the 28 given to the alerts grid in createLayout.
        ImageLoadTask.loadImage(iconName, imgWidget, "status_alert_default");
        actionsButtons.add(imgWidget);
      }
      this.alertsButton.setItems(actionsButtons);
    }
    else {
      this.alertsRow.setVisible(false);
    }
  }

  private void updateWardStayNotes() {
    // Summarise the notes attached to the current ward stay.
    String wardNotes = WardStay.concatNotes(this.patient);

    // Do we have any?
    if (StringUtils.isNullOrEmpty(wardNotes)) {
      this.wardNotesRow.setVisible(false);
    }
    else {
      this.wardNotesRow.setVisible(true);
      this.wardNotesText.setText(wardNotes);
    }
  }

  @Override
  public boolean onButtonPressed(String command) {
    // Deal with command.
    if (command.equals("ViewStatusAlerts")) {
      // Open the status alerts screen.
      ScreenRouter.openScreen(new PatientAlertsScreen(this.patient));
    }
    else if (command.equals("ChangeHospitalAdmissionStatus")) {
      // Edit the current daily admission status.
      DayStatusEditor.openEditor(this.admission);
    }
    else if (command.equals("ShowWardStayNotes")) {
      // Show the notes in full.
      this.wardNotesText.setMaxLines(0);
      // The row's command flips between show and hide, so each tap reverses the last one. The row
      // starts at one line with "ShowWardStayNotes".
      this.wardNotesRow.setActionCommand("HideWardStayNotes");
    }
    else if (command.equals("HideWardStayNotes")) {
      // Shorten the notes.
      this.wardNotesText.setMaxLines(1);
      this.wardNotesRow.setActionCommand("ShowWardStayNotes");
    }
    else {
      // Defer to the default implementation.
      return super.onButtonPressed(command);
    }

    // True marks the command as handled. Unknown commands return whatever the base class decides.
    return true;
  }

  @Override
  protected ActionContainer createLayout(Screen screen) {
    // Build the overall UI layout.
    LayoutContainer outerPanel = screen.createHorizontalPanel(Orientation.VERTICAL);
    {
      LayoutContainer innerPanel = screen.createHorizontalPanel(Orientation.HORIZONTAL);
      innerPanel.setStretchComponentsVertically(true);
      outerPanel.addChild(innerPanel);
      {
        // Create three alerts button.
        this.alertsRow = screen.createHorizontalPanel(Orientation.VERTICAL);
        alertsRow.setStretchColumn(1);
        innerPanel.insertChild(alertsRow, 1);
        {
          this.alertsButton = new ItemGridLayout(screen, 28, false, true);
          this.alertsButton.setActionCommand("ViewStatusAlerts");
          alertsRow.addChild(alertsButton);
        }

        // Create the hospital admission button.
        this.admissionRow = screen.createHorizontalPanel(Orientation.VERTICAL);
        this.admissionRow.setStretchColumn(1);
        // Both rows are inserted at index 1. The admission row goes in second and so ends up
        // before the alerts row.
        innerPanel.insertChild(this.admissionRow, 1);
        {
          this.admissionButton = new CardPanel(screen, true, false, true, false);
          this.admissionButton.setActionCommand("ChangeHospitalAdmissionStatus");
          this.admissionRow.addChild(this.admissionButton);
        }
      }

      // Add the ward stay notes.
      this.wardNotesRow = screen.createPanel(Orientation.HORIZONTAL);
      this.wardNotesRow.setStretchColumn(1);
      this.wardNotesRow.setBorders(Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL);
      this.wardNotesRow.setActionCommand("ShowWardStayNotes");
      outerPanel.addChild(this.wardNotesRow);
      {
        this.wardNotesText = screen.createTextWithLines(1);
        this.wardNotesRow.addChild(this.wardNotesText);
      }
    }

    return outerPanel;
  }

  @Override
  public void init() {
    super.init();

    // Wait for the patient's status alerts to change.
    DatabaseService.getInstance().addEntityListener(this, 55);
  }

  @Override
  public void uninit() {
    super.uninit();

    // Stop caring about alert updates.
    DatabaseService.getInstance().removeEntityListener(this, 55);
  }

  /**
   * Sets the patient whose status is to be displayed.
   * @param session The patient whose status is to be displayed.
   */
  public void setPatient(Patient session) {
    this.patient = session;
    // Cleared first so a previous patient's admission can't outlive the switch.
    // updateAdmissionStatus sets it again only if one exists.
    this.admission = null;
    this.populateStatusAlerts();
    this.updateAdmissionStatus();
    this.updateWardStayNotes();
  }

  @Override
  public void storablesUpdated(SmartList<? extends Storable> updatedStorables) {
    String patientId = this.patient.getUniqueId();

    // Is there an update to this patient's properties?
    for (int i = 0; i < SmartList.sizeOf(updatedStorables); ++i) {
      Storable storable = updatedStorables.get(i);
      if (storable instanceof PatientStatusMarkers) {
        PatientStatusMarkers markers = (PatientStatusMarkers)storable;
        String markersId = markers.getUniqueId();
        // Markers are keyed by the patient's unique id (see PatientStatusAlertsReply), so only
        // this patient's saves cause a refresh.
        if (patientId.equals(markersId)) {
          // Refresh the alerts.
          this.setPatient(this.patient);
          // One refresh per batch, however many matching markers it holds.
          break;
        }
      }
    }
  }

  @Override
  public boolean mustNotifyOnUiThread() {
    // storablesUpdated rebuilds widgets, so it must run on the UI thread.
    return true;
  }

}
