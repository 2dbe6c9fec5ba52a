package px.mw.android.screen.patientRecord.template;

import android.content.Context;
import android.util.AttributeSet;

import tpp.Log;

/**
 * <p>
 * A line separating template components. It has no content of its own.
 * </p>
 */

public class PxTemplateLineLine extends PxTemplateDisplayView {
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
    public PxTemplateLineLine(Context context, AttributeSet attrs) {
        // This delegates with defStyleAttr 0, so only the theme and the XML attributes apply.
        this(context, attrs, 0);
    }

    /**
     * Constructor that is called when inflating a view from XML.
     * This is called when a view is being constructed from an XML file, supplying attributes that were
     * specified in the XML file.
     * The method onFinishInflate() will be called after all children have been added.
     *
     * @param context      the Context the view is running in, through which it can access the current theme,
     *                     resources, etc.
     * @param attributeSet The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     *                     reference to a style resource that supplies default values for
     *                     the view. Can be 0 to not look for defaults.
     */
    public PxTemplateLineLine(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected void loadContent() {
        //doesn't have any content since it is a line

    }

    /**
     * get the type of the component
     *
     * @return the component ComponentType
     */
    @Override
    public int getComponentType() {
        // Type 0 means the wrapper shows no label for the line.
        return 0;
    }

    /**
     * Get the value of the component text, as saved into the configuration data
     *
     * @return a string describing the component
     */
    @Override
    public String getComponentDescription() {
        // A line has no description. The wrapper asks only for type 2, so a call here is logged as
        // unexpected and returns null.
        Log.unexpected();
        return null;
    }
}
