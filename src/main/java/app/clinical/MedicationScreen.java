package app.clinical;

/**
 * The item summary for a medication.
 */
class MedicationScreen extends AbstractCompoundWidget {

  private CardPanel medicationButton = null;

  /**
   * Creates a new medication display screen.
   * @param owner The owning screen.
   */
  public MedicationScreen(Screen owner) {
    super(owner);

    // Create the UI.
    this.initLayout();
  }

  @Override
  protected ActionContainer createLayout(Screen screen) {
    // Placeholder image, replaced by setMedication.
    this.medicationButton = new CardPanel(screen, true, false, false);
    this.medicationButton.setImage("pat_add_medication");
    return this.medicationButton;
  }

  /**
   * Sets the medication to be summarised in the panel.
   * @param medication The medication to be shown.
   */
  public void setMedication(MedicationBase medication) {
    // Should this be an issued drug or template?
    if (medication.isTemporary()) {
      // Temporary medications show the template image. All others show the issued-drug image.
      this.medicationButton.setImage("medication_template");
    }
    else {
      this.medicationButton.setImage("pat_add_medication");
    }

    // Show the medication details.
    String name = medication.getName();
    this.medicationButton.setTitleText(name);
    // The description and last-issued lines are always shown, and the reason only when non-empty,
    // so there are two or three captions.
    SmartList<String> captions = SmartList.singleton(medication.getDrugDescription());
    captions.add(medication.getLastIssuedText());
    String reason = medication.getReason();
    if (!StringUtils.isNullOrEmpty(reason)) {
      captions.add(reason);
    }
    this.medicationButton.setCaptionLines(captions);
  }

}
