package px.mw.android.pat.screen;

import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import px.mw.android.aihealth.patient.chnlive.production.R;

/**
 * Shows the page named by the "url" extra. The result code is 0 at start, 1 after any load error,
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
         * This overload also fires for failing sub-resources such as images, so one of those marks
         * the whole page as failed.
         */
        @Override public void onReceivedError( WebView a_web_view, WebResourceRequest a_request, WebResourceError a_web_resource_error )
        {
            PxSPatWebViewActivity.this.setResult( 1 );
            // The flag is never cleared, so a later successful reload leaves the result at 1.
            flagFailedPage = true;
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
