/*
 * Abstract text field that binds its text to a property of a source object through a
 * ViewDataConnectAdapter; subclasses convert between the bound type and the shown text with
 * formatText and getTextAsData. Each text change tags the inserted range with a span. Once the
 * view is attached to a window, the change also writes the converted value back to the source, and
 * afterTextChanged deletes that range if the whole text fails the database round-trip check.
 * Losing focus or restoring state reloads the text from the source, so the box shows the formatted
 * form of the saved value. Input filters live in a list that is reinstalled whole on each add or
 * remove.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.PxBaseFragment;
import android.screen.arch.FieldBase;
import px.mw.android.screen.util.ViewUtils;

import app.clinical.DatabaseService;
import app.clinical.ErrorField;
import app.clinical.FilterChangeListener;
import app.clinical.Logger;
import app.clinical.Marker;
import app.clinical.SmartList;
import app.clinical.SourcePropertyBinder;
import app.clinical.StringUtils;
import app.clinical.ThreadUtils;

public abstract class BindableEditText<T> extends TextInputEditText implements FragmentHost, ErrorField, TextWatcher
{
    /**
     * Holds the source object, property name, listeners and page factory. loadChoiceFromSource,
     * getSourceProperty and pushChoiceToSource check it for null, because field initializers only
     * run after the TextView constructor returns, and that constructor can already call overridden
     * methods.
     */
    private ViewDataConnectAdapter dataAdapter = new ViewDataConnectAdapter (this);
    /**
     * Private object used only as a span key, so the span marking freshly inserted characters
     * can't clash with other spans; like dataAdapter it is still null while the TextView
     * constructor runs.
     */
    private Object spanMarker = new Object (); // track insertions with this span
    /**
     * When true, afterTextChanged keeps text that fails the database round-trip check instead of
     * deleting the inserted characters.
     */
    private boolean shouldSkipDatabaseCharsetCheck;

    /**
     * The list addFilter and removeFilter keep; after each change the installed filter array is
     * rebuilt from it.
     */
    private SmartList<InputFilter> filters;

    public BindableEditText (Context context)
    {
        this (context, null);
    }

    public BindableEditText (Context context, AttributeSet attrs)
    {
        this (context, attrs, R.attr.editTextStyle);
    }

    public BindableEditText (Context context, AttributeSet attrs, int style)
    {
        super (context, attrs, style);

        new TextPaint ();
        shouldSkipDatabaseCharsetCheck = false;
        filters = new SmartList<> ();
        // In a layout preview no source binding or text watcher is set up, so nothing tries to
        // load or save data.
        if (!isInEditMode())
        {
            ViewUtils.applySourceProperty (context, attrs, this);
            // Listens to its own text so afterTextChanged can vet each edit.
            addTextChangedListener (this);
        }
    }

    public abstract String formatText (T data);

    @Override
    public void addDataListener (FilterChangeListener listener)
    {
        dataAdapter.addListener (listener);
    }

    public void addFilter (InputFilter filter)
    {
        this.filters.add (filter);
        // The TextView takes filters only as a whole array, so the complete list is reinstalled
        // rather than one filter appended.
        InputFilter [] filters = this.filters.toArray (new InputFilter [0]);
        super.setFilters (filters);
    }

    @Override
    public void afterTextChanged (Editable editable)
    {
        // The span set by onTextChanged covers the characters just inserted, so typing two
        // characters at index 5 leaves it at 5..7; it is removed here so the nested change below
        // starts from a fresh span.
        Editable editableText = getEditableText ();

        // get the  boundaries of the span
        int spanStart = editableText.getSpanStart (spanMarker);
        int spanEnd = editableText.getSpanEnd (spanMarker);

        // remove span
        editableText.removeSpan (spanMarker);

        String newText = editable.toString ();

        // The whole new text is checked, not only the inserted part, while removal targets only
        // the inserted range.
        boolean isInvalid = !DatabaseService.getInstance ().isStringRoundTripSafe (newText);

        // bad path, discard the inserted text
        if ( isInvalid && ! shouldSkipDatabaseCharsetCheck )
        {
            // Deleting the range fires the text watcher again, which re-runs onTextChanged and
            // this method on the shortened text.
            editable.replace (spanStart, spanEnd, "");

            // show message telling user about the problem
            String errorText = getContext ().getString (R.string.invalid_character_entered);
            ViewUtils.showErrorMessage (errorText, "px.mw.core.message_util.generic_dialog");
        }
    }

    @Override
    public void beforeTextChanged (CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    public short getComponentType()
    {
        return 7;
    }

    @Override
    public boolean getDataSaved() {
        return true;
    }

    /**
     * Turns the field into a button: it can't take focus or long presses, so no keyboard or text
     * selection appears, and a tap runs the field's action command.
     */
    public void setClickAction(final FieldBase fieldBase)
    {
        setFocusable(false);
        setLongClickable(false);
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                fieldBase.runActionCommand();
            }

        });
    }

    @Override
    public void loadChoiceFromSource ()
    {
        // Bails out while the adapter is still unset during construction.
        if (dataAdapter == null) return;

        // store the current selection, so that we only adjust the selection
        // if the user was already at the end of the text
        boolean atEnd = getSelectionStart () >= length () && getSelectionEnd () >= length ();

        // update the text box from the source data
        T data = (T) dataAdapter.loadData ();
        // setText also fires onTextChanged, which pushes the formatted value back to the source
        // when the view is attached.
        String text = formatText (data);
        setText (text);

        // if we had the cursor at the end, move it there again
        if (atEnd)
        {
            String newText = getTextAsString ();
            // The text can differ from what was set when input filters alter it during setText or
            // when afterTextChanged deletes characters that fail the charset check.
            if (!StringUtils.areEqual (text, newText))
            {
                Marker source = dataAdapter.getSourceObject ();
                Logger.logWarning ("I've just set text to [" + text + "], but it's now set to [" + newText + "]. What's going on? Source Property = '" + dataAdapter.getSourceProperty () + "' SourceObject = " + source);
            }
            // Uses the text actually present, so the cursor index never exceeds its length even
            // when it differs from the formatted value.
            setSelection (newText.length ());
        }

        // Manually notify the focus-change listener of the current focus state
        View.OnFocusChangeListener listener = getOnFocusChangeListener ();
        if (listener != null)
        {
            // setText fires no focus change, so the listener is called by hand to refresh anything
            // it derives from the new text and the current focus state.
            listener.onFocusChange (this, isFocused());
        }
    }

    @Override
    protected void onFocusChanged (boolean hasFocus, int direction, Rect previouslyFocusedRect)
    {
        super.onFocusChanged (hasFocus, direction, previouslyFocusedRect);
        // Gaining focus opens the soft keyboard. Losing it reloads from the source, so the field
        // shows the formatted form of the value getTextAsData saved, and then hides the keyboard.
        if (hasFocus)
        {
            ViewUtils.showSoftInputLater (getContext (), this);
        }
        else
        {
            loadChoiceFromSource ();
            ViewUtils.hideKeyboardLater (getContext (), this);
        }
    }

    @Override
    public String getSourceProperty ()
    {
        // this could be called during construction, so watch out
        if (dataAdapter == null) return null;
        return dataAdapter.getSourceProperty ();
    }

    @Override
    public void onRestoreInstanceState (Parcelable state)
    {
        // The state is expected to be the Bundle built by onSaveInstanceState; the text is set
        // first, then the view's own state is restored from the nested entry.
        Bundle bundle = (Bundle) state;
        setText ((String) bundle.getSerializable ("px.mw.android.edit_text.edittext"));
        super.onRestoreInstanceState (bundle.getParcelable("px.mw.android.edit_text.bundle"));

        // The restored text is pushed to the source before reloading, so the source holds the
        // user's text and the box then shows its formatted form.
        pushChoiceToSource ();
        loadChoiceFromSource ();
    }

    @Override
    public Parcelable onSaveInstanceState ()
    {

        // Wraps the TextView's own state and the plain text under the two keys that
        // onRestoreInstanceState reads back.
        Bundle bundle = new Bundle ();
        bundle.putParcelable("px.mw.android.edit_text.bundle", super.onSaveInstanceState());
        bundle.putSerializable ("px.mw.android.edit_text.edittext", getTextAsString ());
        return bundle;
    }

    @Override
    public void onTextChanged (CharSequence charSequence, int start, int before, int count)
    {
        super.onTextChanged (charSequence, start, before, count);

        // for instance, superclass sets it in constructor
        if (spanMarker == null) return;

        // if text is being inserted, we want to keep track of where it's
        // going so we can save edit attempts at invalid characters
        Editable editable = getEditableText ();
        // INCLUSIVE_INCLUSIVE lets the span grow if more characters land at either edge before
        // afterTextChanged reads it; a deletion has count 0 and gives an empty span at start.
        editable.setSpan (spanMarker, start, start + count, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // Text set while inflating or while detached is not written back; only changes to an
        // attached view update the source.
        if ( !isInEditMode () && isAttachedToWindow ())
        {
            pushChoiceToSource ();
        }
    }

    @Override
    public void pushChoiceToSource ()
    {
        if (dataAdapter == null) return;

        // The subclass parses the current text into the bound type, and the adapter saves it to
        // the source property.
        T data = getTextAsData();
        dataAdapter.save (data);
    }

    protected Object getSourceData()
    {
        return dataAdapter.loadData();
    }

    @Override
    public Marker getSourceObject ()
    {
        return dataAdapter.getSourceObject ();
    }

    public TextInputLayout getTextInputLayout ()
    {
        ViewParent parent = getParent ();
        // Walks up the ancestors to the nearest TextInputLayout, which need not be the direct
        // parent; returns null when there is none.
        while ( parent != null && !( parent instanceof TextInputLayout) )
        {
            parent = parent.getParent ();
        }

        return (TextInputLayout) parent;
    }

    public String getTextAsString () { return getText ().toString (); }

    public abstract T getTextAsData ();

    @Override
    public void removeDataListener (FilterChangeListener fcl)
    {
        dataAdapter.removeListener (fcl);
    }

    public void removeFilter (Class<? extends InputFilter> filterType)
    {
        // Drops the filters that filterByType picks for the given class and reinstalls the
        // remaining ones.
        SmartList filtersToBeRemoved = this.filters.filterByType (filterType);
        this.filters.removeAll (filtersToBeRemoved);
        InputFilter [] filters = this.filters.toArray (new InputFilter [0]);
        super.setFilters (filters);
    }

    @Override
    public void setErrorText (String errors)
    {
        // When setErrorOnAncestor reports that an ancestor shows the error, nothing more is done;
        // otherwise the TextView's own error indicator is used.
        if (ViewUtils.setErrorOnAncestor (this, errors))
        {
            return;
        }

        setError (errors);
    }

    @Override
    @Deprecated
    public void setFilters (InputFilter [] inputFilters)
    {
        // Sets filters directly, bypassing the filters list, so the next addFilter or removeFilter
        // replaces whatever was set here.
        super.setFilters (inputFilters);
    }

    public void setShouldSkipDatabaseCharsetCheck (boolean b)
    {
        this.shouldSkipDatabaseCharsetCheck = b;
    }

    @Override
    public void setSourceObject (Marker object)
    {
        dataAdapter.setSourceObject (object);
    }

    @Override
    public void setSourceProperty (String property)
    {
        dataAdapter.setSourceProperty (property);
    }

    @Override
    public void setText (CharSequence text, TextView.BufferType type)
    {
        // Text may only be set on the UI thread; ThreadUtils checks this before the TextView
        // changes.
        ThreadUtils.assertUiThread ();
        super.setText (text, type);
    }

    public void setSuffix (String suffix)
    {
        getTextInputLayout ().setSuffixText (suffix);
    }

    @Override
    public void setPageFactory(PxBaseFragment pageFactory) {
        dataAdapter.setPageFactory(pageFactory);
    }

    @Override
    public SourcePropertyBinder getDataConnectAdapter() {
        return dataAdapter;
    }
}
