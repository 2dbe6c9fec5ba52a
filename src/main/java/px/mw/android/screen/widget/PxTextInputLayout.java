/*
 * TextInputLayout that clears its error as soon as the user edits a plain child EditText. It
 * removes color filters from the EditText background after each drawable-state change and each
 * error update. On attach it makes the EditText background transparent unless a subclass overrides
 * usesTransparentBackground, and setErrorText with empty text also disables the error area.
 */
package px.mw.android.screen.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputLayout;

import px.mw.android.aihealth.patient.chnlive.production.R;

import app.clinical.DataConnectComponent;
import app.clinical.ErrorField;
import app.clinical.StringUtils;

public class PxTextInputLayout extends TextInputLayout implements ErrorField, TextWatcher {

    public PxTextInputLayout (Context context, AttributeSet attrs)
    {
        this (context, attrs, R.attr.PxTextInputLayoutStyle);
    }

    @SuppressLint("WrongConstant")
    public PxTextInputLayout (Context context, AttributeSet attrs, int defStyleAttr)
    {
        super (context, attrs, defStyleAttr);
    }

    private void clearBackgroundFilter()
    {
        EditText field = getEditText ();
        if (field == null) return;
        Drawable d = field.getBackground ();
        if (d == null) return;
        d.clearColorFilter ();
    }

    @Override
    public void addView (View child, int index, ViewGroup.LayoutParams params)
    {
        super.addView (child, index, params);
        // Children that are DataConnectComponents aren't watched; plain EditTexts get this layout
        // as a watcher so their edits clear the error.
        if (child instanceof EditText && ! (child instanceof DataConnectComponent))
        {
            ((EditText) child).addTextChangedListener (this);
        }
    }

    @Override
    public void afterTextChanged (Editable editable)
    {
        // Text changes made before attaching, such as during inflation, leave any error in place.
        if (! isAttachedToWindow ()) return;
        setErrorText (null);
    }

    @Override
    public void beforeTextChanged (CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    protected void drawableStateChanged ()
    {
        super.drawableStateChanged ();
        // Runs after the superclass has updated state, so any color filter on the background at
        // that point is removed.
        clearBackgroundFilter ();
    }

    protected boolean usesTransparentBackground ()
    {
        return true;
    }

    @Override
    protected void onAttachedToWindow ()
    {
        super.onAttachedToWindow ();

        if (usesTransparentBackground ())
        {
            EditText editText = getEditText ();
            if (editText != null)
            {
                editText.setBackgroundColor (ContextCompat.getColor (getContext (), R.color.transparent));
            }
        }
    }

    @Override
    public void onTextChanged (CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    public void setError (@Nullable CharSequence error)
    {
        super.setError (error);
        clearBackgroundFilter ();
    }

    @Override
    public void setErrorText (String errReason)
    {
        setError (errReason);
        // Null or empty text also turns error display off, so the layout no longer reserves room
        // for an error line.
        if ( StringUtils.isEmpty (errReason)) setErrorEnabled (false);
    }
}
