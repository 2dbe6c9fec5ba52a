package app.clinical;

public class NamedList2 {
    private String label = "";
    private SmartList<CodedValue> entries = null;

    /**
     * Keeps the given list itself, so later changes by the caller show through getEntries.
     */
    public NamedList2(String key, String label, SmartList<CodedValue> entries) {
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
