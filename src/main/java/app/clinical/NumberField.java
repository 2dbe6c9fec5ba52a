/*
 * Contract for a numeric input: helper and hint text, mandatory flag, minimum and maximum, decimal
 * places and a unit suffix.
 */
package app.clinical;

public interface NumberField extends ViewItem, DataConnectComponent, ErrorField, Lockable {

    void setHelperText(CharSequence text);

    void setHintText(String hintText);

    void setMandatory(boolean mandatory);

    void setMinimum(double minimum);

    void setMaximum(double maximum);

    void setDecimalPlaces(int decimalPlaces);

    void setSuffix(String suffix);
}
