package app.clinical;

/**
 * A refreshable record kept by the timed cache, offered for selection and known to the server by
 * its cache index.
 */
public abstract class BaseRecord extends SelectableItem
{
}
