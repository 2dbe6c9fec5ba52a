/*
 * Outlined variant of PxTextInputLayout that keeps the EditText's own background. On its first
 * attach with an EditText present, it widens the EditText's start and end padding by a dimension
 * resource.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import px.mw.android.aihealth.patient.chnlive.production.R;

public class PxTextInputLayoutWithOutline extends PxTextInputLayout {

    private boolean paddingApplied = false;

    public PxTextInputLayoutWithOutline (Context context)
    {
        this (context, null);
    }

    public PxTextInputLayoutWithOutline (Context context, AttributeSet attrs)
    {
        this (context, attrs, R.attr.PxTextInputLayoutWithOutlineStyle);
    }

    public PxTextInputLayoutWithOutline (Context context, AttributeSet attrs, int defStyleAttr)
    {
        super (context, attrs, defStyleAttr);
    }

    @Override
    protected boolean usesTransparentBackground ()
    {
        return false;
    }

    @Override
    protected void onAttachedToWindow ()
    {
        super.onAttachedToWindow ();

        EditText editText = getEditText ();
        // The flag stops the padding from adding up on re-attach: with padding 16 and start 8, the
        // first attach gives 24, and a second would give 40.
        if (editText != null && ! paddingApplied)
        {
            int padding = getResources ().getDimensionPixelSize (R.dimen.text_input_layout_padding);
            editText.setPaddingRelative (editText.getPaddingStart () + padding, editText.getPaddingTop (),
                editText.getPaddingEnd () + padding, editText.getPaddingBottom ());
            paddingApplied = true;
        }
    }
}
