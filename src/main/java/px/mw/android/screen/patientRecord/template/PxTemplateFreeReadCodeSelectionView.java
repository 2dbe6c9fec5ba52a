package px.mw.android.screen.patientRecord.template;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

import java.util.HashMap;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxClinicalCodeAutoCompleteView;

import tpp.ClearableComponent;
import tpp.ClinicalCodeAdapter;
import tpp.CodedEntries;
import tpp.DataSource;
import tpp.FeatureFlags;
import tpp.FreeReadCodeEntity;
import tpp.ItemList;
import tpp.Log;
import tpp.ReadCode;
import tpp.RecordedEntry;
import tpp.TaskEvents;
import tpp.TaskType;

/**
 * View template for a Read Code (Free text) component.
 * </p>
 */

public class PxTemplateFreeReadCodeSelectionView extends PxTemplateComponentView implements DataSource, ClearableComponent {

    /**
     * default constructor
     * @param context the context
     * @param attrs the attributes
     */
    public PxTemplateFreeReadCodeSelectionView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void clearSelection() {
        // The stored code and the text field are both reset, so hasValue becomes false and the
        // field shows nothing.
        code = null;
        PxClinicalCodeAutoCompleteView autoCompleteView = (PxClinicalCodeAutoCompleteView)
                findViewById(R.id.pxspatcodedentryentryactivity_code);
        autoCompleteView.setText("");
        autoCompleteView.resetCode();
    }

    @Override
    protected void loadContent() {
        // The entity must be a FreeReadCodeEntity, or this cast fails.
        FreeReadCodeEntity codeEntity = (FreeReadCodeEntity) getEntityReadCode();
        // Only the configured codes are given to the autocomplete filter, which limits what the
        // user can pick.
        ItemList<ReadCode> codes = ReadCode.fromCodes(codeEntity.getCodes());

        ((ClinicalCodeAdapter) ((PxClinicalCodeAutoCompleteView)
                findViewById(R.id.pxspatcodedentryentryactivity_code)).getAdapter()).getCodeFilter()
                .setCodes(codes);
    }

    @Override
    protected void restoreSelectionState(final Bundle state) {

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
        // Null means no errors to the wrapper. Any mandatory check depends on hasValue alone.
        return null;
    }

    /**
     * allow the component to save it's data
     *
     * @param type the task type for which this component saves its data
     */
    @Override
    public void saveData(final TaskType type) {
        // A new task event of the given type is created on each save, and the current code and
        // notes are recorded against it.
        CodedEntries.record(TaskEvents.create(type, null), getCode(), getNotes());
    }

    @Override
    protected void saveSelectionState(final Bundle state) {

    }

    /**
     * Warn when this component is displayed in clinical mode, as it will not populate from the values
     * in the current consultation.
     *
     * @param taskType       the task
     * @param freetextBlocks the list of textual fields this component is migrating out of.
     */
    @Override
    protected void loadExistingValues(final TaskType taskType, final HashMap<String, RecordedEntry> freetextBlocks) {
        // Existing entries are never loaded into this component. A message is logged only in
        // clinical mode, and not while tests are running.
        if (!FeatureFlags.isNonClinicalMode() && !FeatureFlags.isRunningTests()) {
            Log.info("Displaying a Free Read Code Selection component in clinical mode. "
                    + "This component will not populate from the values in the current consultation");
            Log.alert("");
        }
    }

    @Override
    public boolean hasValue() {
        // The value is the code set through setCode. Text typed into the field does not count
        // until a code is set.
        return code != null;
    }

    public ReadCode getCode() {
        return code;
    }

    public void setCode(ReadCode code) {
        this.code = code;
    }

    private ReadCode code = null;

    /**
     * enable or disable the component and all it's sub-widgets depending on
     * the value of readOnly.
     *
     * @param readOnly whether this component is read-only
     */
    @Override
    public void setReadOnly(final boolean readOnly) {
        ((PxClinicalCodeAutoCompleteView) findViewById(R.id.pxspatcodedentryentryactivity_code))
                .setEnabled(!readOnly);
        // The field and this view are both disabled, so the wrapper's isEnabled check skips the
        // mandatory error.
        setEnabled(!readOnly);
    }

}
