package app.clinical;

/**
 * Implemented by data entities that have names.
 */
public interface Named
{
    /**
     * Name of this object.
     */
    public abstract String getTitle();

    public abstract String getCode();
}
