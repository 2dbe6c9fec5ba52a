/*
 * A screen that shows an embedded browser with either a URL or an HTML string. A set URL wins over
 * HTML, and when neither is set a warning is logged. Every link the browser asks to load is handed
 * to the app, and the browser's own load is refused. The optional completion task starts in the
 * background each time canRefresh is called.
 */
package app.clinical;

import app.clinical.BrowserScreen.BrowserListener;

public class WebBrowserPage extends Screen
implements BrowserListener {
	/**
	 * The url to show in the browser
	 */
	private String url = null;
	
	/**
	 * Runs in the background when canRefresh is called - can be null
	 */
	private Runnable onCompletion = null;

	/**
	 * The html to show in the browser
	 */
	private String html = null;
	
	public static void showHtmlPage(String title, String html){
		WebBrowserPage webBrowserPage = new WebBrowserPage();
		webBrowserPage.setTitleFormatted(title);
		webBrowserPage.setHtml(html);
		ScreenRouter.openScreen(webBrowserPage);
	}
	
	@Override
	public boolean canRefresh(){
		if (onCompletion != null) {
			ThreadUtils.executeInBackground(onCompletion);
		}
		return super.canRefresh();
	}

	@Override
	public boolean shouldLoadUrl(String paramString) {
		// The link goes to canAccessScreen with out-of-process launch allowed. Returning false
		// stops the embedded browser from loading the link itself.
		Boolean allowOutOfProcessLaunch = true;
		AppFacade.canAccessScreen(paramString, null, allowOutOfProcessLaunch);
		return false;
	}
	
	public void setHtml(String html) {
		this.html = html;
	}

	public void setOnCompletion(Runnable onCompletion) {
		this.onCompletion = onCompletion;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	protected ViewItem createLayout() {
		final BrowserScreen webView = factoryEmbeddedBrowserWidget();
		webView.setBrowserListener(this);
		
		// The URL is checked first, so HTML is shown only when no URL has been set.
		if(url != null){
			webView.loadUrl(url);
		} else if(html != null){
			webView.loadHtml(html);
		} else {
			Logger.logWarning("Trying to show a web browser without providing url or html");
		}
		
		return webView;
	}

	@Override
	public void onLoadFinished() {
	}
}
