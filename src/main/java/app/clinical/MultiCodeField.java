/*
 * Holds a list of selected code strings for an observation widget and turns them into ReadCode
 * objects, display text and saved records. The widget counts as editable, and therefore valid,
 * only when at least one code is selected. applyTo creates one promise per code, using the
 * widget's event date and notes.
 */
package app.clinical;

/**
 * Field that allows multiple read codes to be selected.
 */
public abstract class MultiCodeField<T extends CodedEntry> extends ObservationWidget<T> implements ComponentInfo {
    private SmartList<String> selectedCodes = new SmartList<>();

    @Override
    public void reset() {
        // reset assigns a new list rather than clearing the old one, so a list passed to
        // setSelectedCodes is not modified.
        selectedCodes = new SmartList<>();
    }

    @Override
    public boolean isValid() {
        return isEditable();
    }

    @Override
    public boolean isEditable() {
        return !SmartList.isEmpty(selectedCodes);
    }

    @Override
    public SmartList<ReadCode> getComponentReadCodes() {
        return ReadCode.resolveCodes(selectedCodes);
    }

    public String getSelectedCode() {
        return selectedCodes.first();
    }

    public SmartList<String> getSelectedCodes() {
        return selectedCodes;
    }

    public ReadCode getSelectedReadCode() {
        String rc = getSelectedCode();
        if (rc == null) return null;
        return ReadCode.findByCode(rc);
    }


    @Override
    public void applyTo(Patient p) {
        for (int i=0; i<selectedCodes.size(); i++) {
            String code = selectedCodes.get(i);
            getEntity().createPromiseByDate(getDtEvent(),p,code,getNotes());
        }
    }

    @Override
    protected String getValueText() {
        // Codes are resolved to ReadCode entries and their terms are joined with ", ". For
        // example, two codes give "TermA, TermB".
        return SmartList.join(SmartList.transform(ReadCode.resolveCodes(selectedCodes), ReadCode.TERM_EXTRACTOR),", ");
    }

    @Override
    public long getComparator() {
        return 4L;
    }

    @Override
    public float getComponentValue() {
        return -1;
    }

    public MultiCodeField(T element) {
        super(element);
    }

    public void setSelectedCode(String code) {
        selectedCodes = SmartList.ofNullable(code);
    }

    public void setSelectedCodes(SmartList<String> codes) {
        this.selectedCodes = codes;
    }

    public void setSelectedReadCode(ReadCode rc) {
        if (rc == null) {
            setSelectedCode(null);
            return;
        }
        setSelectedCode(rc.getCode());
    }
}
