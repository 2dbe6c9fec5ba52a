package px.mw.android.screen.patientRecord.template;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import java.util.HashMap;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxSpinnerMk2;

import tpp.ChoiceItem;
import tpp.ClearableComponent;
import tpp.ComparableComponent;
import tpp.DataSource;
import tpp.ItemList;
import tpp.ReadCode;
import tpp.ReadCodeListEntity;
import tpp.RecordedEntry;
import tpp.TaskType;

/**
 * <p>
 * A spinner whose values are lifted from the configuration
 */

public final class PxTemplateComboBoxView extends PxTemplateComponentView implements DataSource, ClearableComponent, ComparableComponent {

    private String readCodeSelection = null;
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
    public PxTemplateComboBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void loadContent(){
        // The spinner is handed this view as its DataSource, so selections made in the spinner are
        // reported back through this component.
        ItemList<ChoiceItem<String, String>> readCodeItems = getEntityReadCodeList().getChoices(true);
        PxSpinnerMk2 spinner = (PxSpinnerMk2) findViewById(R.id.pxtemplatecomboboxview_spinner);
        spinner.setListData(readCodeItems);
        spinner.setDataSource(this);
    }

    @Override
    protected void loadExistingValues(TaskType taskType, HashMap<String, RecordedEntry> freetextBlocks) {
        // The keys of freetextBlocks are the read codes already answered. A combo box holds a
        // single selection, so only the first key is used and any others are ignored.
        ItemList<String> answeredCodes = new ItemList<>(freetextBlocks.keySet());
        // When nothing has been answered, readCodeSelection keeps its current value. It is not
        // reset to null here.
        if(ItemList.isNullOrEmpty(answeredCodes)){
            return;
        }
        readCodeSelection = answeredCodes.first();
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
        // This always returns an empty list. The mandatory check is made by the wrapper, which
        // uses hasValue and isMandatory.
        ItemList<String> errors = new ItemList<>();
        return errors;
    }

    @Override
    public void saveData(TaskType taskType) {
        ReadCodeListEntity entity = getEntityReadCodeList();
        // readCodeSelection is passed as it stands, so null is passed through when nothing has
        // been chosen.
        entity.saveSelection(getDEvent(), taskType, readCodeSelection, getNotes());
    }

    @Override
    public boolean hasValue() {
        return readCodeSelection != null;
    }

    /**
     * save the selection state
     *
     * @param state state to save into
     */
    @Override
    protected void saveSelectionState(Bundle state) {
        // This key must match the one read in restoreSelectionState, or the selection will not
        // survive recreation.
        state.putString("px.mw.android.template_numeric.bundle_template_combobox", readCodeSelection);
    }

    /**
     * restore the selection state
     *
     * @param state state to load from
     */
    @Override
    protected void restoreSelectionState(Bundle state) {
        // Bundle.getString returns null when the key is absent, which leaves the component with no
        // selection.
        readCodeSelection = state.getString("px.mw.android.template_numeric.bundle_template_combobox");
    }

    private ReadCodeListEntity getEntityReadCodeList(){
        return (ReadCodeListEntity) getEntity();
    }

    public String getReadCodeSelection() {
        return readCodeSelection;
    }

    public void setReadCodeSelection(final String readCodeSelection) {
        this.readCodeSelection = readCodeSelection;
    }

    @Override
    public void clearSelection() {
        // Both the stored selection and the spinner are reset, so hasValue and the display stay in
        // step.
        setReadCodeSelection(null);
        ((PxSpinnerMk2) findViewById(R.id.pxtemplatecomboboxview_spinner)).setValue(null);
    }

    @Override
    public void setReadOnly(final boolean readOnly) {
        ((PxSpinnerMk2) findViewById(R.id.pxtemplatecomboboxview_spinner)).setEnabled(!readOnly);
        setEnabled(!readOnly);
    }

    @Override
    public ItemList<ReadCode> getComponentReadCodes() {
        String readCodeString = readCodeSelection;
        // When nothing is selected there is no ReadCode, and the list is built from readCode with
        // ofNonNull.
        ReadCode readCode = readCodeString != null ? ReadCode.fromCode(readCodeString) : null;

        return ItemList.ofNonNull(readCode);
    }

    @Override
    public long getComparator() {
        // The result is the same for every instance, whatever the selection.
        return 4;
    }

    @Override
    public float getComponentValue() {
        // A constant that does not depend on the selection.
        return -1.0f;
    }

    @Override
    public boolean hasComparableValue() {
        // This returns true even when no read code has been selected.
        return true;
    }
}
