/*
 * Shows a medication's name together with a notes field bound to the request's Notes property, and
 * uses notesRequired to decide whether the notes are hidden, optional or mandatory.
 */
package app.clinical;

class MedicationNotesScreen extends AbstractCompoundWidget implements Marker
{
  private PrescriptionRequestWrapper request = null;
  /**
   * 0 hides the notes, 1 makes them optional and 2 makes them mandatory.
   */
  private int notesRequired;

  public MedicationNotesScreen(Screen screen, PrescriptionRequestWrapper request, int notesRequired)
  {
    super(screen);

    this.request = request;
    this.notesRequired = notesRequired;

    initLayout();
  }

  @Override
  protected ActionContainer createLayout(Screen screen)
  {
    String medicationDescription = request.getAbstractMedication().getName();

    DetailsSectionPanel detailsSectionPanel = new DetailsSectionPanel(screen);
    detailsSectionPanel.setDetailsFooter("pat_add_medication");
    detailsSectionPanel.setDetailsSubtitle(medicationDescription);

    TextInputField notesField = screen.createToggleTx(false, "Notes");
    notesField.setSourceObject(request);
    notesField.setSourceProperty("Notes");
    // Notes are capped at 500 characters.
    notesField.setMaximumLength(500);

    detailsSectionPanel.addItem(notesField);

    // Any other value only logs a warning, so the notes field stays visible with its default
    // mandatory setting.
    switch (notesRequired)
    {
      case 0:
      {
        notesField.setVisible(false);
        break;
      }
      case 1:
      {
        notesField.setMandatory(false);
        break;
      }
      case 2:
      {
        notesField.setMandatory(true);
        break;
      }
      default:
      {
        Logger.logWarning("Unexpected medicationRequestDrugNotesRequired [" + notesRequired + "]");
      }
    }

    return detailsSectionPanel;
  }
}
