/*
 * Shows one editable row for a Diagnosis, with a read-code field, a numeric value field and a
 * remove icon. Both fields bind to this object through the source properties "Code" and "Reading",
 * so edits go through setCode and setReading into the observation. Changing the code re-runs
 * updateNumberWidget, which shows the value field or hides it and clears the stored value. The
 * code search is limited to codes taken from mapping rules with status 1. The remove icon sends
 * "Remove", and the row then asks its AutoAddCodesScreen to drop the observation.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashSet;

class CodeReadingRow extends AbstractCompoundWidget implements Marker {

    private Diagnosis observation = null;
    private ReadCodeFieldControl codeWidget = null;
    private NumericWidget numberWidget = null;

    public CodeReadingRow(Screen screen, Diagnosis observation) {
        super(screen);
        this.observation = observation;
        initLayout();
    }

    private void applyCodeSearchFilter() {
        ArrayList<OcrMappingRule> all = OcrMappingRule.loadAll();
        // Collecting into a set merges codes that several rules share, so each code is offered
        // once.
        HashSet<String> codes = new ExtendedHashSet<String>();
        for (int i = 0; i < all.size(); i++) {
            OcrMappingRule current = all.get(i);
            if (current.getStatus() == 1) {
                codes.addAll(TextMatcher.readRecordCodes(current));
            }
        }
        // Needs codeWidget to exist already, which is why createLayout calls this only after
        // creating the code field.
        CodeSearch search = codeWidget.getReadCodeSearch();
        search.setCodeSet(codes);
    }

    @Override
    public boolean onButtonPressed(String command) {
        if (command.equals("Remove")) {
            ((AutoAddCodesScreen)getScreen()).removeCode(observation);
            return true;
        } else {
            return super.onButtonPressed(command);
        }
    }

    public ReadCode getCode() {
        return observation.getCodeObject();
    }

    public Double getReading() {
        float result = observation.getValue();
        // A special float stored on the observation is shown as Double.MAX_VALUE rather than
        // passed through as it is.
        if (NumericUtils.isSpecialFloat(result)) {
            return Double.MAX_VALUE;
        } else {
            return (double)result;
        }
    }

    @Override
    protected ActionContainer createLayout(Screen screen) {
        // The observation's unique id goes into both shadow map keys, so each row gets keys of its
        // own.
        String vm = observation.getUniqueId();
        String key = "PxSOcrDocuments_Layout_" + vm;
        setShadowMapKey(key);
        final LayoutContainer.Orientation HORIZONTAL = LayoutContainer.Orientation.HORIZONTAL;
        RowWrapper layout = screen.createPanel(HORIZONTAL);
        layout.setStretchColumn(1);
        RowWrapper innerPanel = screen.createPanel(HORIZONTAL);
        layout.addChild(innerPanel);
        codeWidget = screen.createTextFieldTx("Code");
        codeWidget.setSourceProperty("Code");
        codeWidget.setSourceObject(this);
        codeWidget.setMandatory(true);
        // Must follow the creation of codeWidget above, because the filter is applied to that
        // widget's search.
        applyCodeSearchFilter();

        innerPanel.insertChild(codeWidget, 1);
        // numberWidget is only assigned here, so updateNumberWidget and setCode depend on the
        // layout having been built first.
        numberWidget = new NumericWidget(screen);
        numberWidget.setShadowMapKey("PxSOcrDocuments_NumberWidget_" + vm);
        numberWidget.setSourceProperty("Reading");
        numberWidget.setSourceObject(this);
        numberWidget.setMandatory(true);
        innerPanel.insertChild(numberWidget, 1);
        IconWidget remove = screen.createIconWidget(IconWidget.IconSize.MEDIUM_LARGE, "circle_cross");
        remove.setTint(Colour.ALERT_RED);
        // This command is the "Remove" string that onButtonPressed matches.
        remove.setActionCommand("Remove");
        layout.addAligned(remove, LayoutContainer.Alignment.CENTRED);
        return layout;
    }

    @Override
    public void init() {
        super.init();
        // Runs after the base init so the value field's visibility matches the code the
        // observation already holds.
        updateNumberWidget();
    }

    public void setCode(ReadCode value) {
        // A null code is stored as an empty string, not as null.
        String code = "";
        if (value != null) {
            code = value.getCode();
        }
        observation.setReadCode(code);
        updateNumberWidget();
    }

    public void setReading(Double value) {
        // Null or special input is stored as Float.MIN_VALUE; any other value is narrowed from
        // double to float.
        if (NumericUtils.isNullOrSpecial(value)) {
            observation.setValue(Float.MIN_VALUE);
        } else {
            float converted = value.floatValue();
            observation.setValue(converted);
        }
    }

    /**
     * Shows the value field only when the chosen code takes a numeric value; otherwise clears the reading.
     */
    public void updateNumberWidget() {
        NumberValidator mask = observation.getNumberValidator();
        if (mask != null) {
            ReadCode code = observation.getCodeObject();
            numberWidget.setVisible(true);
            numberWidget.setNumericCode(code);
            String hint = Localizer.translateSimple("Value");
            numberWidget.setHintText(hint);
            // Reloads the shown value from the "Reading" source property, which is getReading.
            numberWidget.loadChoiceFromSource();
        } else {
            numberWidget.setVisible(false);
            // Hiding the field also stores the cleared value, so a reading left over from an
            // earlier code is not kept.
            setReading(null);
        }
    }
}
