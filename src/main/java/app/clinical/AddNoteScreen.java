package app.clinical;

/**
 * Implements a screen to add a standalone note to the current patient.
 */
public class AddNoteScreen extends NotesForm {

  /**
   * Creates a new add notes screen.
   */
  public AddNoteScreen() {
    this.setTitleFormatted("Add Note");
  }

  @Override
  public LayoutContainer createLayout() {
    LayoutContainer layout = super.createLayout();

    // Add the coded entry disclaimer.
    CodedEntryScreen.addDisclaimer(this, layout);

    return layout;
  }

  @Override
  protected void saveNotes(final Patient patient, String notes) {
    // Distil out the notes content from any section tags.
    String consultationNotes = SectionTags.isSectionTag(notes) ? StringUtils.substring(notes, 1, notes.length()) : notes;

    // Add the notes.
    Event event = patient.getCurrentEventOrCreate();
    // The current event is passed both as the owner and as the event.
    ConsultationNote.createIfTextPresent(consultationNotes, event, event);

    // Save the current patient.
    Session.savePatientThen(patient, true, new Runnable() {
      @Override
      public void run() {
        // Back off.
        AddNoteScreen.this.popOrFinish();
      }
    });
  }

  @Override
  protected boolean isNotesRequired() {
    return true;
  }

  @Override
  protected int getMaxLength() {
    // Notes are capped at 6000 characters.
    return 6000;
  }

}
