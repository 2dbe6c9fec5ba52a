package app.clinical;

/**
 * A saved record filter; its settings are kept under its tag name.
 */
public abstract class BaseFilter extends ProtocolNode
{
    public abstract String getTagName();

    /** Reads this filter's settings from its tag. */
    public abstract void loadFields(XmlTag xmlTag);

    /** Writes this filter's settings to its tag. */
    public abstract void saveFields(XmlTag xmlTag);

    public abstract boolean isValid();

    /** A filter node is always supported; its settings decide what it shows. */
    @Override
    public boolean isRequired()
    {
        return true;
    }

    /** A filter has no title of its own, so it goes by its tag name. */
    @Override
    public String getTitle()
    {
        return getTagName();
    }
}
