package px.mw.android.screen.patientRecord.template;

import android.content.Context;
import android.util.AttributeSet;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxWebView;

import tpp.HeaderEntity;
import tpp.Log;

/**
 * <p>
 * The header view template component
 * </p>
 */

public final class PxTemplateHeaderView extends PxTemplateDisplayView {
    /**
     * Constructor that is called when inflating a view from XML.
     * This is called when a view is being constructed from an XML file, supplying attributes that were
     * specified in the XML file. This version uses a default style of 0,
     * so the only attribute values applied are those in the Context's Theme and the given AttributeSet.
     * The method onFinishInflate() will be called after all children have been added.
     *
     * @param context the Context the view is running in, through which it can access the current theme,
     *                resources, etc.
     * @param attrs   The attributes of the XML tag that is inflating the view.
     */
    public PxTemplateHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * <p>
     * Load the html for the header into the web view widget
     * </p>
     */
    @Override
    protected void loadContent() {
        // The entity must be a HeaderEntity, or this cast fails.
        HeaderEntity theheader = (HeaderEntity)getEntity();
        String mobileHeaderHtml = theheader.getHtml();
        PxWebView headerView = (PxWebView) findViewById(R.id.pxtemplateheaderview_text);
        headerView.setHtmlAddingDoctypeAndRemovingMargins(mobileHeaderHtml);
        //match the app background
        headerView.setBackgroundColor(getResources().getColor(R.color.app_background));
    }

    /**
     * Get the value of the component text, as saved into the configuration data
     *
     * @return a string describing the component
     */
    @Override
    public String getComponentDescription() {
        // A header has no description. Its type is 0, so the wrapper never asks for a label, and a
        // call here is logged as unexpected.
        Log.unexpected();
        return null;
    }

    /**
     * get the type of the component
     *
     * @return the component ComponentType
     */
    @Override
    public int getComponentType() {
        // Type 0 means the wrapper shows no label above the header.
        return 0;
    }
}
