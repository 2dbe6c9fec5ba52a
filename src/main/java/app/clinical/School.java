/*
 * Stores a school a patient attended, with a name and start and end dates, and turns it into note
 * lines. getItems gives the name and an end line, and getNestedItems gives a single start line.
 */
package app.clinical;

public class School extends AbstractEventLink implements NoteContent {
    private String name = null;
    private DateTime start = null;
    private DateTime end = null;

    @Override
    public void readFields(XmlTag fields) {
        this.name = fields.getAttributeValue("Name");
        this.start = fields.getDateTimeLegacy("Start");
        // End is read with a null default, so it may be null or empty. getItems handles
        // both.
        this.end = fields.getDateTimeOrDefault("End", null);
    }

    @Override
    public SmartList<String> getItems(Patient patient) {
        String endString;
        if (this.end == null || this.end.isEmpty()) {
            endString = "";
        } else {
            endString = "Ended on " + this.end;
        }
        // Always two entries, the second empty when no end date is set, so the name and the end
        // line keep fixed positions.
        SmartList<String> items = new SmartList();
        items.add(this.name);
        items.add(endString);
        return items;
    }

    @Override
    public void writeFields(XmlTag fields, boolean isPatient) {
        fields.setAttribute("Name", this.name);
        fields.setDateTimeIfPresent("Start", this.start);
        fields.setDateTimeIfPresent("End", this.end);
    }

    @Override
    public SmartList<SmartList<String>> getNestedItems(Patient patient) {
        // The outer list holds one inner list whose only line is the start text.
        SmartList<SmartList<String>> list1 = new SmartList();
        SmartList<String> list2 = new SmartList();
        list2.add("Started on " + this.start);
        list1.add(list2);
        return list1;
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new School();
    }

    @Override
    public short getIcon() {
        return (short) 15;
    }

    @Override
    public boolean getShouldBeDisplayed() {
        return true;
    }

    @Override
    public String getTagName() {
        return "School";
    }
}
