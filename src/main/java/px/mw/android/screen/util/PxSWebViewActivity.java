package px.mw.android.screen.util;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.widget.PxWebView;
import px.mw.android.util.AppContextHelper;

import app.clinical.Logger;

/**
 * An activity showing a web page with pull to refresh.
 */
public class PxSWebViewActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener
{
    private SwipeRefreshLayout refreshLayout = null;
    private PxWebView webView = null;
    private String url = "";
    private Runnable finishCallback = null;
    
    private void configureWebView()
    {
        // set up JavaScript and Web dom storage support for the web view
        WebSettings webViewSettings = webView.getSettings();
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setDisplayZoomControls(false);
        
        // Enable remote debugging of web contents in debuggable builds
        boolean debuggable = (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        WebView.setWebContentsDebuggingEnabled(debuggable);
        
        // allow 3rd party cookies
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }
    
    @Override
    public void finish()
    {
        if(this.finishCallback != null)
        {
            // Only runs when a callback arrived in the intent or in the restored state.
            this.invokeLater(this.finishCallback);
        }
        
        super.finish();
    }
    
    @Override
    public int getLayoutResourceId()
    {
        return R.layout.pxswebviewactivity;
    }
    
    @Override
    protected boolean activityRequiresRoleDbToBeInited()
    {
        return false;
    }
    
    @Override
    protected boolean allowLockout()
    {
        return false;
    }
    
    @Override
    protected void onCreateBuildSpecific()
    {
        // Not used.
    }
    
    @Override
    public void savePatient(boolean showErrorDialog){}
    
    @Override
    public void onCreateImpl(Bundle savedInstanceState)
    {
        // set up the swipe refresh layout
        this.refreshLayout = (SwipeRefreshLayout)this.findView(R.id.pxswebviewactivity_swiperefreshlayout);
        // The spinner is shown from the start and turned off in onPageFinished.
        this.refreshLayout.setRefreshing(true);
        this.refreshLayout.setOnRefreshListener(this);
        
        // set up the web view
        this.webView = (PxWebView)this.findView(R.id.pxswebviewactivity_webview);
        this.webView.setWebViewClient(new PageLoadClient());
        this.configureWebView();
        
        // update the activity title from the page title
        this.webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onReceivedTitle(WebView view, String title)
            {
                super.onReceivedTitle(view, title);
                PxSWebViewActivity.this.setTitle(title);
            }
        });
        
        // extract the URL and the finish callback from the intent
        Intent intent = this.getIntent();
        this.url = intent.getStringExtra("url");
        // Kept across recreation under the same "runnable" key in onSaveInstanceState and
        // onRestoreInstanceState.
        this.finishCallback = (Runnable)AppContextHelper.getIntentValue("runnable", intent);
        
        // we'll set the web view title after it's loaded
        this.setTitle("");
        
        // set up and load the web view for the URL
        this.setResult(RESULT_CANCELED); // assume failure/cancel until success proven
        this.webView.loadUrl(this.url);
    }
    
    @Override
    public void onRefresh()
    {
        this.webView.reload();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        this.finishCallback = (Runnable)AppContextHelper.getBundleValue("runnable", savedInstanceState);
    }
    
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        AppContextHelper.putObjectInBundleIfNotNull("runnable", this.finishCallback, outState);
    }
    
    private class PageLoadClient extends WebViewClient
    {
        private boolean loadFailed = false;
        
        @Override
        public void onPageStarted(WebView view, String startedUrl, Bitmap favicon)
        {
            super.onPageStarted(view, startedUrl, favicon);
            this.loadFailed = false;
        }
        
        @Override
        public void onPageFinished(WebView view, String loadedUrl)
        {
            // Comparison ignores case and needs an exact URL match, so a page that ends on a
            // different URL never sets 2. loadFailed is cleared when a new load starts, so a
            // successful pull-to-refresh can set 2.
            if(!this.loadFailed && PxSWebViewActivity.this.url.equalsIgnoreCase(loadedUrl))
            {
                // make sure that it's our initial URL that we have loaded
                // assures success, (e.g. after a redirect from a 30x HTTP code)
                PxSWebViewActivity.this.setResult(2);
            }
            
            // done refreshing
            PxSWebViewActivity.this.refreshLayout.setRefreshing(false);
        }
        
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            // Called for errors on any resource; only a main page error marks the load failed.
            if(request.isForMainFrame())
            {
                PxSWebViewActivity.this.setResult(1);
                this.loadFailed = true;
            }
        }
        
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // The default WebViewClient handler cancels the request, so the page does not load
            // after a certificate error.
            super.onReceivedSslError(view, handler, error);
            Logger.log("Got an SSL error: " + error);
            PxSWebViewActivity.this.setResult(1);
            this.loadFailed = true;
        }
    }
}
