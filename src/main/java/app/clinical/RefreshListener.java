package app.clinical;

/**
 * Implemented by screens that fetch their data in the background when refreshed.
 */
public interface RefreshListener
{
    /**
     * Fetches the data; runs off the UI thread.
     */
    public Object fetchRefreshData();

    /**
     * Receives what fetchRefreshData returned; runs on the UI thread.
     */
    public void onRefreshResult(Object result);
}
