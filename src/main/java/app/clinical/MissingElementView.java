/*
 * A LinearLayout that shows a fixed placeholder for missing content by inflating its layout
 * resource into itself. The shorter constructors chain down to the four-argument one with null
 * attributes and zero style values, so inflation happens whichever constructor builds the view.
 */
package app.clinical;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import px.mw.android.aihealth.patient.chnlive.production.R;

/**
 * Simple view which shows that content is not available for a particular element.
 */
public class MissingElementView extends LinearLayout {
    public MissingElementView(Context context) {
        this(context, null);
    }

    public MissingElementView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MissingElementView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public MissingElementView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Inflating with this view as the root attaches the layout's views as its children.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.pxviewelementmissingview, this);
    }
}
