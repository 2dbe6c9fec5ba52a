/*
 * Note entry for a message sent through the patient app. It round-trips FormattedString and
 * HasAttachment through XML and lists the sender as its single item. Its nested items come from a
 * record created on demand from FormattedString. It is not displayed when the app runs as the
 * patient app.
 */
package app.clinical;

public class PatientAppMessage extends AbstractEventLink implements NoteContent {
    private String formattedString = "";
    private boolean hasAttachment = false;
    /**
     * Cache for getDose. It is created from formattedString on first use and is not reset by
     * readFields, so a later read keeps the earlier record.
     */
    private RecordSink dose = null;

    public PatientAppMessage() {
    }

    @Override
    public void readFields(XmlTag tag) {
        this.formattedString = tag.getAttribute("FormattedString", "");
        this.hasAttachment = tag.getBooleanOr("HasAttachment", false);
    }

    @Override
    public SmartList<String> getItems(Patient patient) {
        return SmartList.singleton(Localizer.formatObject("Airmid message sent by {0}",
                this.getEvent().getDoneByName()));
    }

    @Override
    public void writeFields(XmlTag tag, boolean blankOnly) {
        tag.setAttribute("FormattedString", this.formattedString);
        tag.setYesNo("HasAttachment", this.hasAttachment);
    }

    /**
     * Yields zero, one or two entries: the record summary when the record is not empty, then an
     * attachment line when hasAttachment is set.
     */
    @Override
    public SmartList<SmartList<String>> getNestedItems(Patient patient) {
        SmartList<SmartList<String>> nested = new SmartList<>();
        RecordSink appData = this.getDose();
        if (!appData.isEmpty()) {
            nested.add(SmartList.singleton(appData.getSummary()));
        }

        if (this.hasAttachment) {
            nested.add(SmartList.singleton("An attachment was sent"));
        }

        return nested;
    }

    /**
     * Hidden in the patient app.
     */
    @Override
    public boolean getShouldBeDisplayed() {
        return !AppState.isPatientApp();
    }

    @Override
    public PatientAppMessage newEmptyInstance() {
        return new PatientAppMessage();
    }

    public RecordSink getDose() {
        if (this.dose == null) {
            this.dose = RecordFactory.createRecordFromId(this.formattedString);
        }

        return this.dose;
    }

    @Override
    public short getIcon() {
        return (short)48;
    }

    @Override
    public String getTagName() {
        return "PatientAppMessage";
    }
}
