package app.clinical;

/**
 * A saved record filter; its settings are kept under its tag name.
 */
public abstract class BaseFilter
{
    public abstract String getTagName();
}
