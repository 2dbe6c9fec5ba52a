package px.mw.android.screen.patientRecord.template;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import tpp.Analytics;
import tpp.EventDateTime;
import tpp.ItemList;
import tpp.TaskType;

/**
 * <p>
 * Used instead of a null component object; it shows nothing and records nothing.
 * </p>
 */

public final class PxTemplateEmptyPlaceholderView extends PxTemplateComponent {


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
    public PxTemplateEmptyPlaceholderView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Get the value of the component text, as saved into the configuration data
     *
     * @return a string describing the component
     */
    @Override
    public String getComponentDescription() {
        // This should never be asked for a description. With hasValue, isMandatory and allowsNotes
        // all false, the wrapper's validation finds no errors and never reaches this call.
        Analytics.reportError("Invalid method");
        return null;
    }

    @Override
    public boolean hasValue() {
        // There is never a value, so a wrapper around this view never reports a mandatory error.
        return false;
    }

    @Override
    protected void saveSelectionState(final Bundle state) {

    }

    @Override
    protected void restoreSelectionState(final Bundle state) {

    }

    @Override
    protected void loadContent() {

    }

    @Override
    public void saveData(final TaskType type) {

    }

    /**
     * Return the list of validation errors
     * should be blank if the component is ready
     * to be submitted, otherwise, a list of error messages
     * is returned
     *
     * @return a list of user-readable error messages if any
     */
    @Override
    public ItemList<String> collectValidationErrors() {
        // Null, not an empty list. The wrapper treats null as no errors.
        return null;
    }

    public EventDateTime getDEvent() {
        return null;
    }

    public void setDEvent(final EventDateTime dEvent) {

    }

    @Override
    public String getNotes() {
        // This returns null. Because allowsNotes is false, the wrapper's notes check stops before
        // reading the notes.
        return null;
    }

    @Override
    public void setNotes(final String newNotes) {

    }

    /**
     * get the type of the component
     *
     * @return the component ComponentType
     */
    @Override
    public int getComponentType() {
        // Type 0, so the wrapper shows no label for this view.
        return 0;
    }

    @Override
    public boolean allowsNotes() {
        return false;
    }

    @Override
    public boolean isMandatory() {
        return false;
    }
}
