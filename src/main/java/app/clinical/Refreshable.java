package app.clinical;

/**
 * Implemented by widgets that can be refreshed with new data.
 *
 */
public interface Refreshable
{
    /**
     * Reloads the widget's shown data.
     */
    public void refresh();
}
