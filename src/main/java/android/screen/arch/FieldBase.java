/*
 * Base form field that places one inner edit text, built by the subclass, inside an outlined text
 * input layout and makes the pair act as one data-bound component. Binding calls such as source
 * object, property, push, load, component type, adapter and saved state are delegated to the inner
 * edit text. Data-change events from the edit text are re-sent to this field's own listeners, with
 * the field as sender. isLocked combines subclass validation with the mandatory check and shows
 * the result on the layout. An optional action command lets a click on the inner edit text run a
 * named button action.
 */
package android.screen.arch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.BindableEditText;
import px.mw.android.screen.widget.PxButton;
import px.mw.android.screen.widget.PxTextInputLayoutWithOutline;

import app.clinical.DataConnectComponent;
import app.clinical.FilterChangeListener;
import app.clinical.Lockable;
import app.clinical.Logger;
import app.clinical.Marker;
import app.clinical.SmartList;
import app.clinical.SourcePropertyBinder;
import app.clinical.StringUtils;
import app.clinical.ViewItem;

public abstract class FieldBase<T extends EditText & DataConnectComponent> extends PxTextInputLayoutWithOutline implements DataConnectComponent, ViewItem, FilterChangeListener, Lockable
{
    /**
     * Listeners notified by onFilterChanged; addDataListener keeps each listener in this list at
     * most once.
     */
    private SmartList<FilterChangeListener> listeners = new SmartList<>(0);
    private boolean mandatory = false;
    private String actionCommand = "";

    public FieldBase(Context context)
    {
        super(context);

        // createEditText is called from this constructor, before any subclass field initializers
        // run, so implementations should rely only on the context argument.
        initEditText(null);
    }

    private void initEditText(AttributeSet attrs)
    {
        T editText = createEditText(getContext());

        // The new edit text is added as a child first, then this field subscribes to its data
        // changes so that they can be relayed.
        addView(editText);

        DataConnectComponent component = editText;

        // changes in the edit text are passed on to this field's listeners
        component.addDataListener(this);

        // Source-property attributes are applied only outside the layout editor; attrs is always
        // null here because the constructor is the only caller.
        if (!isInEditMode())
            px.mw.android.screen.util.ViewUtils.applySourceProperty(getContext(), attrs, component);
    }

    @Override
    public void onFilterChanged(DataConnectComponent sender)
    {
        // Each listener receives this field rather than the inner edit text as sender, so
        // listeners see the field as the changed component.
        for (int index = 0; index < listeners.size(); index++)
            listeners.get(index).onFilterChanged(this);
    }

    @Override
    public void loadChoiceFromSource()
    {
        ((DataConnectComponent) getEditText()).loadChoiceFromSource();
    }

    public void runActionCommand()
    {
        // A blank command does nothing; otherwise the enclosing fragment is looked up from this
        // view and the named button action runs with this field as its source.
        if (!StringUtils.isBlank(actionCommand))
        {
            Fragment fragment = FragmentManager.findFragment(FieldBase.this);
            PxButton.pressButton(actionCommand, FieldBase.this, fragment);
        }
    }

    @Override
    public void removeDataListener(FilterChangeListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public short getComponentType()
    {
        return ((DataConnectComponent) getEditText()).getComponentType();
    }

    @Override
    public SourcePropertyBinder getDataConnectAdapter()
    {
        return ((DataConnectComponent) getEditText()).getDataConnectAdapter();
    }

    @Override
    public boolean getDataSaved()
    {
        return ((DataConnectComponent) getEditText()).getDataSaved();
    }

    @Override
    public T getEditText()
    {
        // The cast assumes the layout's edit text is the one built by createEditText, which has
        // type T.
        return (T) super.getEditText();
    }

    public boolean getMandatory()
    {
        return mandatory;
    }

    @Override
    public boolean getPxEnabled()
    {
        return ViewUtils.isViewEnabled(this);
    }

    @Override
    public Marker getSourceObject()
    {
        return ((DataConnectComponent) getEditText()).getSourceObject();
    }

    @Override
    public String getSourceProperty()
    {
        return ((DataConnectComponent) getEditText()).getSourceProperty();
    }

    @Override
    public boolean getVisible()
    {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void addDataListener(FilterChangeListener listener)
    {
        // Removing before adding stops a listener from being registered twice; a repeated add
        // moves it to the end of the notification order.
        listeners.remove(listener);
        listeners.add(listener);
    }

    public void setActionCommand(String value)
    {
        actionCommand = value;

        T editText = getEditText();

        // Only a BindableEditText can route its click to this field. With any other edit text, the
        // command is still stored but only a warning is logged.
        if (editText instanceof BindableEditText)
            ((BindableEditText) editText).setClickAction(this);
        else
            Logger.logWarning("Action commands not supported when the EditText isn't a PxAbstractEditText");
    }

    public void setMandatory(boolean value)
    {
        mandatory = value;
    }

    @Override
    public void setPxEnabled(boolean enabled)
    {
        ViewUtils.setEnabledRecursive(this, enabled);
    }

    @Override
    public void setSourceObject(Marker target)
    {
        ((DataConnectComponent) getEditText()).setSourceObject(target);
    }

    @Override
    public void setSourceProperty(String propertyName)
    {
        ((DataConnectComponent) getEditText()).setSourceProperty(propertyName);
    }

    @Override
    public void setVisible(boolean value)
    {
        ViewUtils.applyVisibility(this, value);
    }

    @Override
    public void pushChoiceToSource()
    {
        ((DataConnectComponent) getEditText()).pushChoiceToSource();
    }

    /**
     * Returns true when the field holds no validation error; a mandatory field must not be empty.
     */
    @Override
    public boolean isLocked()
    {
        // A mandatory field with empty text replaces any subclass error with the enter-a-value
        // message. The result, possibly null, is always passed to setErrorText. For example, a
        // mandatory empty field yields a non-blank error and returns false.
        String error = getValidationError();

        if (mandatory && StringUtils.isEmpty(getEditText().getText()))
            error = getContext().getString(R.string.error_enter_a_value);

        setErrorText(error);

        return StringUtils.isBlank(error);
    }

    /**
     * Called once from the constructor to build the inner widget, which must be both an EditText
     * and a DataConnectComponent.
     */
    protected abstract T createEditText(Context context);

    /**
     * Provide a mechanism for custom validation rules to be applied.
     */
    protected abstract String getValidationError();
}
