/*
 * Hosts an embedded browser widget that loads a fixed web page, can listen for its navigation
 * events, and can hide or disable the browser once the screen's FAB is hidden. The constructor
 * only stores its flags. createLayout, hideFabButton and shouldLoadUrl read them later, so the
 * flags take effect only when those methods run.
 */
package app.clinical;

class BrowserPage extends Screen implements BrowserScreen.BrowserListener
{
  private BrowserScreen browser = null;
  private boolean listenForEvents = true;
  private boolean allowNavigation = true;
  private boolean visible = true;
  private boolean enabled = true;

  public BrowserPage(String title, boolean listenForEvents, boolean allowNavigation, boolean visible, boolean enabled)
  {
    super();

    setTitle(title);

    this.listenForEvents = listenForEvents;
    this.allowNavigation = allowNavigation;
    this.visible = visible;
    this.enabled = enabled;
  }

  protected ViewItem createLayout()
  {
    // The widget is created here, so createLayout must have run before hideFabButton; until then
    // browser is still null.
    browser = factoryEmbeddedBrowserWidget();

    if (listenForEvents)
    {
      // Registers this page for the shouldLoadUrl and onLoadFinished callbacks below. When
      // listenForEvents is false, no listener is attached here.
      browser.setBrowserListener(this);
    }

    String url = "https://www.w3schools.com/";
    browser.loadUrl(url);

    return browser;
  }

  public void hideFabButton()
  {
    super.hideFabButton();

    if (!visible)
    {
      // The flags can only turn the browser off; a true value leaves the widget's own state
      // untouched.
      browser.setVisible(false);
    }

    if (!enabled)
    {
      browser.setPxEnabled(false);
    }

    AppLogger.logInfo(getTitle() + " - VISIBLE: " + browser.getVisible());
    AppLogger.logInfo(getTitle() + " - ENABLED: " + browser.getPxEnabled());
  }

  // BrowserScreen.BrowserListener

  public boolean shouldLoadUrl(String url)
  {
    AppLogger.logInfo(getTitle() + " - SHOULD NAVIGATE TO URL: " + url + " - returning " + allowNavigation);
    // The same constructor flag is returned for every URL, so false refuses every navigation the
    // listener is asked about.
    return allowNavigation;
  }

  public void onLoadFinished()
  {
    AppLogger.logInfo(getTitle() + " - LOAD COMPLETED");
  }
}
