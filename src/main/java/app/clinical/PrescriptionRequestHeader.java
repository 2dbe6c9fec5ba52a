package app.clinical;

public class PrescriptionRequestHeader extends AbstractEventLink implements HasDtEvent{
   /**
    * Stops at the first pending request. An empty list gives false.
    */
   private static boolean anyPending(final SmartList<MedicationChangeRequest> list) {
        boolean b = false;
        for (int i = 0; i < list.size(); ++i) {
            if (list.get(i).isPending()) {
                b = true;
                break;
            }
        }
        return b;
    }

    private String notesText = "";

    @Override
    public void readFields(final XmlTag xmlTag) {
        this.notesText = xmlTag.getAttribute("notes", "");
    }

    @Override
    public void writeFields(final XmlTag xmlTag, final boolean b) {
        // Empty notes are not written, and readFields restores "" when they are absent.
        xmlTag.setStringIfNotEmpty("notes", this.notesText);
    }

    @Override
    public PrescriptionRequestHeader newEmptyInstance() {
        return new PrescriptionRequestHeader();
    }

    public String getNotesText() {
        return this.notesText;
    }

    public boolean hasPendingRequests(final MedicationRequestBundle medicationRequestBundle) {
        return anyPending(medicationRequestBundle.getChangeRequestsFor(this));
    }

    /**
     * For newly created headers: markNew runs before the notes are set. The no-argument
     * form, used by newEmptyInstance, skips it.
     */
    public PrescriptionRequestHeader(final String notesText) {
        this.markNew();
        this.notesText = notesText;
    }

    public PrescriptionRequestHeader() {
        this.notesText = "";
    }

    @Override
    public String getTagName() {
        return "PrescriptionRequestHeader";
    }
}
