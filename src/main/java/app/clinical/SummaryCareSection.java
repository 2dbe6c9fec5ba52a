/*
 * Pairs a label with the coded entries passed to the constructor; getEntries returns that same
 * list object, not a copy.
 */
package app.clinical;

public class SummaryCareSection {
    private String label = "";
    private SmartList<CodedValue> entries = null;

    public SummaryCareSection(String key, String label, SmartList<CodedValue> entries) {
        this.label = label;
        this.entries = entries;
    }

    public SmartList<CodedValue> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }
}
