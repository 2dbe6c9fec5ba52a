package app.clinical;

/**
 * A numeric input field.
 */
public interface LongEditApi extends ViewItem, DataConnectComponent, ErrorField
{
    /**
     * A numeric editor that also takes part in data binding and error display. The focus request
     * reports its outcome as a boolean.
     */
    boolean requestFocus();

    /**
     * Sets the text that will be shown when the field is empty.
     *
     * @param hint the hint text to show when the field is empty
     */
    void setHintText(String hint);

    /**
     * Sets whether or not the value must not be blank.
     *
     * @param mandatory true if the field must have a value
     */
    void setMandatory(boolean mandatory);

    /**
     * Sets the maximum value for the editor.
     *
     * @param maximum the new maximum
     */
    void setMaximum(long maximum);

    /**
     * Sets the minimum value for the editor.
     *
     * @param minimum the new minimum
     */
    void setMinimum(long minimum);

    /**
     * Sets the text that will be shown as a suffix for the field.
     *
     * @param suffix the new suffix
     */
    void setSuffix(String suffix);
}
