/*
 * Browser panel that inflates a SwipeRefreshLayout around a PxWebView and loads either a URL or an
 * HTML string into it. Pull-to-refresh reloads the page and is switched on for URL content and off
 * for HTML. A private WebViewClient asks the optional BrowserListener whether each navigation may
 * proceed and tracks whether the main page load failed. It tells the listener when a load finished
 * without failing, and it starts and stops the refresh spinner.
 */
package px.mw.android.screen.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import px.mw.android.aihealth.patient.chnlive.production.R;
import android.screen.arch.ViewUtils;

import app.clinical.BrowserScreen;
import app.clinical.Logger;

@SuppressLint("ViewConstructor")
public class EmbeddedBrowserWidget extends FrameLayout implements BrowserScreen
{
	private BrowserListener browserListener = null;
	private SwipeRefreshLayout swipeRefresh = null;
	private PxWebView webView = null;

	// ---- public methods ----
	public EmbeddedBrowserWidget (Context context)
	{
		super (context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		// The layout must hold views with these ids of the stated types, or the casts and the
		// calls below fail.
		inflater.inflate (R.layout.pxembeddedbrowserwidget, this);
		swipeRefresh = (SwipeRefreshLayout) findViewById (R.id.pxwebview_swiperefreshlayout);
		webView = (PxWebView) findViewById (R.id.pxwebview);
		// Installed before any load, so navigations pass through the listener check and the
		// failure tracking.
		webView.setWebViewClient (new BrowserWebViewClient ());

		// on refresh, reload the page
		swipeRefresh.setOnRefreshListener (new SwipeRefreshLayout.OnRefreshListener ()
		{
			@Override
			public void onRefresh ()
			{
				webView.reload ();
			}
		});


	}

	@Override
	public void loadUrl (String uri)
	{
		webView.loadUrl (uri);
		// Content loaded from a URL can be reloaded, so pull-to-refresh is switched on.
		swipeRefresh.setEnabled (true);
	}

	@Override
	public boolean getPxEnabled ()
	{
		return ViewUtils.isViewEnabled (this);
	}


	@Override
	public boolean getVisible ()
	{
		return ViewUtils.isVisible (this);
	}

	@Override
	public void setBrowserListener (BrowserListener listener)
	{
		browserListener = listener;
	}

	@Override
	public void setEnabled (boolean sEnabled)
	{
		// The call is still passed to FrameLayout after logging; setPxEnabled instead enables or
		// disables the child views recursively.
		Logger.logWarning ("Set enabled isn't supported for embedded browser widgets - will still do it, but won't work on Android!");
		super.setEnabled (sEnabled);
	}

	@Override
	public void setPxEnabled (boolean enabled)
	{
		ViewUtils.setEnabledRecursive (this, enabled);
	}

	@Override
	public void setVisible (boolean isVisible)
	{
		ViewUtils.applyVisibility (this, isVisible);
	}

	// ---- overrides of BrowserScreen ----

	@Override
	public void loadHtml (String html)
	{
		webView.setHtml (html);
		// Pull-to-refresh is switched off for inline HTML, so a swipe doesn't call reload on it.
		swipeRefresh.setEnabled (false);
	}

	/**
	 * Webview client that tracks load failures and lets the browser
	 * listener decide whether a URL is loaded.
	 */
	private class BrowserWebViewClient extends WebViewClient
	{
		// When this goes true, don't fire load finished.
		private boolean failed = false;

		/**
		 * With no listener, every URL loads in the WebView. With one, the WebView loads a URL only
		 * when shouldLoadUrl returns true.
		 */
		private boolean isBlockedUrl (String url)
		{
			// let the client override loading the URL, if present
			if (browserListener != null)
			{
				return !browserListener.shouldLoadUrl (url);
			}
			else return false;
		}

		@Override
		public void onPageFinished (WebView view, String url)
		{
			// A load that reported a failure doesn't count as finished for the listener, but the
			// spinner stops either way.
			if (!failed && browserListener != null)
				browserListener.onLoadFinished ();
			swipeRefresh.setRefreshing (false);
		}

		@Override
		public void onPageStarted (WebView view, String url, Bitmap favicon)
		{
			// Each new page load starts unfailed and shows the spinner; errors arriving later in
			// the same load set the flag again.
			failed = false;
			swipeRefresh.setRefreshing (true);
			super.onPageStarted (view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url)
		{
			// Returning true stops the WebView from loading the URL; both overloads share
			// isBlockedUrl.
			return isBlockedUrl(url);
		}

		@Override
		public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request)
		{
			return isBlockedUrl (request.getUrl ().toString());
		}

		@Override
		public void onReceivedError (WebView view, WebResourceRequest request, WebResourceError error)
		{
			// Called for errors on any resource; only a main page error marks the load failed.
			if (request.isForMainFrame ())
				failed = true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// This older callback sets the flag for any error it gets, without a main-frame check.
			failed = true;
		}

		@Override
		public void onReceivedHttpError (WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
		{
			// HTTP errors on subresources such as images are ignored; only the main page's error
			// status fails the load.
			if (request.isForMainFrame ())
				failed = true;
		}

		@Override
		public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error)
		{
			// The default WebViewClient handling cancels the request, so the page isn't shown and
			// the load is marked failed.
			super.onReceivedSslError (view, handler, error);
			Logger.log ("Got an SSL error: " + error);
			failed = true;
		}
	}
}
