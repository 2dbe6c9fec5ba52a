/*
 * Lets the user edit the notes of the first ward stay found for the foreground patient. open()
 * looks up the stay, pre-fills the form with its notes and opens the screen. saveNotes writes the
 * notes back, marks the stay dirty, upserts it into the patient's events, and closes the screen
 * once observations have reloaded.
 */
package app.clinical;

public final class AmendWardStayNotesScreen extends NotesForm {

  private WardStay wardStay = null;

  public AmendWardStayNotesScreen() {
    this.setTitleFormatted("Amend Ward Stay Notes");
  }

  public static void open() {
    Patient p = Session.getForegroundPatient();
    WardStay ws = WardStay.findFirst(p);
    // With no ward stay a message is shown and no screen opens, so wardStay is set on every screen
    // created here.
    if(ws == null) {
      Dialogs.showLegacyLocalizedKeyed("This patient doesn't have any active ward stays.");
    } else {
      String notes = ws.getNotes();
      AmendWardStayNotesScreen s = new AmendWardStayNotesScreen();
      s.wardStay = ws;
      s.setNotes(notes);
      ScreenRouter.openScreen(s);
    }
  }

  @Override
  protected void saveNotes(Patient patient, String notes) {
    wardStay.setNotes(notes);
    wardStay.setDirty(true);
    ((SmartList) patient.getEvents()).upsert(wardStay);
    ObservationUtil.reloadThen(true, new Runnable() {
      @Override
      public void run() {
        popOrFinish();
      }
    });
  }

  @Override
  protected boolean isNotesRequired() {
    // Empty notes are accepted, up to the 500 maximum length below.
    return false;
  }

  @Override
  protected int getMaxLength() {
    return 500;
  }
}
