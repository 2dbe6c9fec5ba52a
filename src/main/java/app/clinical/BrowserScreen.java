package app.clinical;

/**
 * Represents a platform-specific webview.
 */
public interface BrowserScreen extends ViewItem
{
    /**
     * Load a URL into the view.
     * @param html URL to load.
     */
    public void loadUrl(String html);

    /**
     * Set the object to callback.
     * @param listener Callback handler.
     */
    public void setBrowserListener(BrowserListener listener);

    /**
     * Callback handler.
     */
    public static interface BrowserListener {
        /**
         * Called when the web page has been loaded.
         */
        public void onLoadFinished();

        /**
         * Called when the user clicks on a link in the loaded page.
         * @param url URL that was clicked on.
         * @return True to let the WebView load the specified URL.
         */
        public boolean shouldLoadUrl(String url);
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public void setPxEnabled(boolean disable);

    /**
     * Load HTML content into the view.
     * @param html HTML to load.
     */
    public void loadHtml(String html);
}
