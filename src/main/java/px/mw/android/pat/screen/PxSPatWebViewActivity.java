package px.mw.android.pat.screen;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import px.mw.android.aihealth.patient.chnlive.production.R;

/**
 * Shows the page named by the "url" extra. The result code is 0 at start, 1 after a main page load error,
 * and 2 when the requested URL finishes with no error recorded.
 */
public class PxSPatWebViewActivity extends PxSPatBaseActivity implements SwipeRefreshLayout.OnRefreshListener
{

    @Override public int getLayoutResourceId()
    {
        return R.layout.pxspatwebviewactivity;
    }

    private class PageLoadClient extends WebViewClient
    {
        /**
         * This overload also fires for failing sub-resources such as images; only a main page error
         * marks the page as failed.
         */
        @Override public void onReceivedError( WebView a_web_view, WebResourceRequest a_request, WebResourceError a_web_resource_error )
        {
            if ( a_request.isForMainFrame() )
            {
                PxSPatWebViewActivity.this.setResult( 1 );
                flagFailedPage = true;
            }
        }

        // The flag is cleared when a new load starts, so a later successful reload can set 2.
        @Override public void onPageStarted( WebView a_web_view, String a_url, Bitmap a_favicon )
        {
            super.onPageStarted( a_web_view, a_url, a_favicon );
            flagFailedPage = false;
        }

        @Override public void onPageFinished( WebView a_web_view, String a_url )
        {
            // The check is case-insensitive against the requested URL. A redirect finishes on a
            // different URL and leaves the result at 0.
            if ( flagFailedPage == false && url.equalsIgnoreCase( a_url ) )
            {
                PxSPatWebViewActivity.this.setResult( 2 );
            }
            // The spinner stops for every finished page, whether or not it failed.
            refreshLayout.setRefreshing( false );
        }

        private boolean flagFailedPage = false;
    }

    @Override public void initialise( Bundle a_bundle )
    {
        refreshLayout = findView( R.id.pxspatwebviewactivity_swiperefreshlayout );
        // The spinner shows until the first page finishes.
        refreshLayout.setRefreshing( true );
        refreshLayout.setOnRefreshListener( this );
        webView = findView( R.id.pxspatwebviewactivity_webview );
        webView.setWebViewClient( new PxSPatWebViewActivity.PageLoadClient() );

        url = getIntent().getStringExtra( "url" );

        setTitle( "" );
        setResult( 0 );
        webView.loadUrl( url );
    }

    @Override public void onRefresh()
    {
        webView.reload();
    }

    @Override protected boolean hasToolbarActions()
    {
        return false;
    }

    @Override protected boolean hasDrawerMenu()
    {
        return false;
    }

    private SwipeRefreshLayout refreshLayout = null;
    private WebView webView = null;
    private String url = "";
}
