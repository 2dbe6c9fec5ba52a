/*
 * Wraps a number field so one double value can be bound to a source property. The field is pointed
 * at this widget's "Value" property. When init has registered this widget as the field's listener,
 * each edit raised by the field is saved straight to the source. Loading maps a missing value to
 * Double.MAX_VALUE, which also stands for "no value" when saving.
 */
package app.clinical;

/**
 * A widget to contain a numeric value
 *
 */
public final class NumericWidget extends AbstractCompoundWidget implements Marker, DataConnectComponent, FilterChangeListener, Lockable {

    private SourcePropertyBinder dataConnectAdapter = new SourcePropertyBinder(this);

    /**
     * Double.MAX_VALUE stands for no value, both as the starting state and when the source holds
     * null.
     */
    private double value = Double.MAX_VALUE;

    private NumberField valueWidget = null;

    public NumericWidget(Screen screen) {
        super(screen);
        initLayout();
    }

    @Override
    public void onFilterChanged(DataConnectComponent component) {
        // Only changes from this widget's own field are saved; any other component that reports a
        // change is logged as unrecognised.
        if (component == valueWidget) {
            pushChoiceToSource();
        } else {
            SourcePropertyBinder.logUnrecognised(component);
        }
    }

    @Override
    public void loadChoiceFromSource() {
        // A null result from the source becomes Double.MAX_VALUE, so getValue never needs a null
        // check.
        Double value = (Double) dataConnectAdapter.loadData();
        if (value == null) {
            this.value = Double.MAX_VALUE;
        } else {
            this.value = value.doubleValue();
        }
        valueWidget.loadChoiceFromSource();
    }

    @Override
    public void addDataListener(FilterChangeListener dataListener) {
        dataConnectAdapter.addListener(dataListener);
    }

    @Override
    public SourcePropertyBinder getDataConnectAdapter() {
        return dataConnectAdapter;
    }

    @Override
    public Marker getSourceObject() {
        return dataConnectAdapter.getSourceObject();
    }

    @Override
    public String getSourceProperty() {
        return dataConnectAdapter.getSourceProperty();
    }

    public double getValue() {
        return value;
    }

    @Override
    public void removeDataListener(FilterChangeListener dataListener) {
        dataConnectAdapter.removeListener(dataListener);
    }

    @Override
    protected ActionContainer createLayout(Screen screen) {
        LayoutContainer qualifierWidget = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        qualifierWidget.setPadding(Spacing.NONE, Spacing.NONE, Spacing.NONE, Spacing.NONE);
        // The field reads and writes this widget's "Value" property rather than the source
        // directly; this widget then saves the value through its own binder.
        valueWidget = screen.createNumberInput();
        valueWidget.setSourceObject(this);
        valueWidget.setSourceProperty("Value");
        qualifierWidget.addChild(valueWidget);
        return qualifierWidget;
    }

    @Override
    public void init() {
        // super.init runs first, so the shadow-map repopulation finishes before this widget starts
        // listening to the field; uninit removes the listener again.
        super.init();
        valueWidget.addDataListener(this);
    }

    @Override
    public void uninit() {
        super.uninit();
        valueWidget.removeDataListener(this);
    }

    public void setHintText(String text) {
        valueWidget.setHintText(text);
    }

    public void setMandatory(boolean required) {
        valueWidget.setMandatory(required);
    }

    /**
     * Copies the hint text, decimal places, minimum, maximum and unit suffix from the code's
     * number validator onto the field.
     */
    public void setNumericCode(ReadCode code) {
        String hintText = code.getDescriptionText();
        NumberValidator numberValidator = code.getReadCodeObject();
        short decimalPlaces = numberValidator.getDecimalPlaces();
        String units = numberValidator.getSuffix();
        float min = numberValidator.getMinimum();
        float max = numberValidator.getMaximum();
        valueWidget.setHintText(hintText);
        valueWidget.setDecimalPlaces(decimalPlaces);
        valueWidget.setMinimum(min);
        valueWidget.setMaximum(max);
        valueWidget.setSuffix(units);
    }

    @Override
    public void setSourceObject(Marker sourceObject) {
        dataConnectAdapter.setSourceObject(sourceObject);
    }

    @Override
    public void setSourceProperty(String property) {
        dataConnectAdapter.setSourceProperty(property);
    }

    public void setValue(double value) {
        this.value = value;
    }

    @Override
    public void pushChoiceToSource() {
        // The value is saved as it is, so an unset widget stores Double.MAX_VALUE rather than
        // null.
        dataConnectAdapter.save(Double.valueOf(value));
    }

    @Override
    public boolean isLocked() {
        return valueWidget.isLocked();
    }

    @Override
    public short getComponentType() {
        return 3;
    }

    @Override
    public boolean getDataSaved() {
        return true;
    }

}
