/*
 * Observation widget that asks a Yes/No question for a tick-box entity and keeps the answer in one
 * boolean. buildWidget creates the radio control and ties it to this object's "Checked" property,
 * which getChecked and setChecked provide. reset, getValueText and getComponentValue read the same
 * flag. applyTo records the entity for the patient with the event date and notes, whatever the
 * answer.
 */
package app.clinical;

public class CheckboxComponent extends ObservationWidget<CTV3TickBox> implements ComponentInfo {
    private boolean checked = false;
    private RadioControl<Boolean> checkboxControl = null;

    public CheckboxComponent(CTV3TickBox checkboxTree) {
        super(checkboxTree);
    }

    private PairList<Boolean> createYesNoOptions() {
        PairList<Boolean> options = new PairList<Boolean>();
        options.addLabel(Boolean.TRUE, "Yes");
        options.addLabel(Boolean.FALSE, "No");
        return options;
    }

    /**
     * Call this only after buildWidget, because checkboxControl stays null until then.
     */
    @Override
    public void reset() {
        checked = false;
        checkboxControl.clearSelection();
    }

    @Override
    protected ViewItem buildWidget(Screen context) {
        PairList<Boolean> options = createYesNoOptions();
        checkboxControl = new RadioControl<Boolean>(context);
        checkboxControl.setOptions(options);
        checkboxControl.setSourceObject(this);
        checkboxControl.setSourceProperty("Checked");
        checkboxControl.setMandatory(getEntity().isRequired());
        checkboxControl.setInline(true);
        // "Checked" holds one Boolean, so only one of Yes and No can be chosen.
        checkboxControl.setRadio(true);
        checkboxControl.setShadowMapKey(getShadowMapKey());
        return buildLayout(context, checkboxControl);
    }

    /**
     * Returns true only while the answer is Yes.
     */
    @Override
    public boolean isEditable() {
        return checked;
    }

    public Boolean getChecked() {
        return Boolean.valueOf(checked);
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Yes gives 1 and No gives 0.
     */
    @Override
    public float getComponentValue() {
        return checked ? 1 : 0;
    }

    @Override
    public SmartList<ReadCode> getComponentReadCodes() {
        return null;
    }

    @Override
    public void applyTo(Patient en) {
        getEntity().createQualifiedItem(getDtEvent(), en, getNotes());
    }

    /**
     * Builds a fresh option list each time to map the flag to its label, so true shows "Yes" and
     * false shows "No".
     */
    @Override
    protected String getValueText() {
        return createYesNoOptions().labelFor(checked);
    }

    /**
     * A null value leaves the flag as it was and only refreshes the widget.
     */
    public void setChecked(Boolean nextValue) {
        if (nextValue == null) {
            refreshWidget();
        } else {
            checked = nextValue.booleanValue();
        }
    }

    @Override
    public long getComparator() {
        return 4;
    }
}
