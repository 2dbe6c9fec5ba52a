package px.mw.android.screen.patientRecord.template;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;

import tpp.HtmlText;
import tpp.HtmlUtils;
import tpp.HyperlinkEntity;
import tpp.Log;

/**
 * A Hyperlink template component.
 * </p>
 */

public final class PxTemplateHyperlinkView extends PxTemplateDisplayView {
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
    public PxTemplateHyperlinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Load the hyperlink component details
     */
    @Override
    protected void loadContent() {
        HyperlinkEntity entity = (HyperlinkEntity) getEntity();
        String url = entity.getUrl();
        String linkText = entity.getLinkText();
        // The URL and the link text are both escaped before being put into HTML, so quotes or
        // angle brackets in them cannot break the anchor markup.
        url = HtmlUtils.escape(url);
        linkText = HtmlUtils.escape(linkText);

        if (!url.startsWith("http")) {
            url = "http://" + url;
        }

        String html = "<a href=\"" + url + "\">" + linkText + "</a>";

        PxTextView linkView = (PxTextView) findViewById(R.id.pxtemplatehyperlinkview_text);
        linkView.setText(HtmlText.fromHtml(html, false));
        // Without LinkMovementMethod the link would be displayed but would not respond to taps.
        linkView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Get the value of the component text, as saved into the configuration data
     *
     * @return a string describing the component
     */
    @Override
    public String getComponentDescription() {
        // A hyperlink has no description. Its type is 0, so the wrapper never asks for one, and a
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
        return 0;
    }
}
