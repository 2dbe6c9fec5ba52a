package app.clinical;

/** Interface for a field which can be mandatory.
 *
 */
public interface MandatoryInputField extends ViewItem, DataConnectComponent {


    public void setHintText(String value);

    /**
     * A mandatory field must be filled before its screen validates.
     */
    public void setMandatory(boolean flag);


}
