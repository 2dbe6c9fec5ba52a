package app.clinical;

/**
 * A saved record filter; its settings are kept under its tag name.
 */
public abstract class BaseFilter
{
    public abstract String getTagName();

    /** Reads this filter's settings from its tag. */
    public abstract void loadFields(XmlTag xmlTag);

    /** Writes this filter's settings to its tag. */
    public abstract void saveFields(XmlTag xmlTag);

    public abstract boolean isValid();
}
