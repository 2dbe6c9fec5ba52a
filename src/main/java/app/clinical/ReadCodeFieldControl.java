package app.clinical;

/**
 * View component bound to data, with a Read code search, a mandatory flag and hint text.
 */
public interface ReadCodeFieldControl extends ViewItem, DataConnectComponent
{
    CodeSearch getReadCodeSearch();

    void setMandatory(boolean isMandatory);

    void setHintText(String text);

    /** Empties the field and the code it holds. */
    void clearSelection();
}
