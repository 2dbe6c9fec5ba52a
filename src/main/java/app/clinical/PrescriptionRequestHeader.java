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

    private String notes4 = "";

    @Override
    public void readFields(final XmlTag xmlTag) {
        this.notes4 = xmlTag.getAttribute("notes", "");
    }

    @Override
    public void writeFields(final XmlTag xmlTag, final boolean b) {
        // Empty notes are not written, and readFields restores "" when they are absent.
        xmlTag.setStringIfNotEmpty("notes", this.notes4);
    }

    @Override
    public PrescriptionRequestHeader newEmptyInstance() {
        return new PrescriptionRequestHeader();
    }

    public String getNotesText() {
        return this.notes4;
    }

    public boolean hasPendingRequests(final MedicationRequestBundle medicationRequestBundle) {
        return anyPending(medicationRequestBundle.getChangeRequestsFor(this));
    }

    /**
     * For newly created headers: markNew runs before the notes are set. The no-argument
     * form, used by newEmptyInstance, skips it.
     */
    public PrescriptionRequestHeader(final String notes4) {
        this.markNew();
        this.notes4 = notes4;
    }

    public PrescriptionRequestHeader() {
        this.notes4 = "";
    }

    @Override
    public String getTagName() {
        return "PrescriptionRequestHeader";
    }
}
