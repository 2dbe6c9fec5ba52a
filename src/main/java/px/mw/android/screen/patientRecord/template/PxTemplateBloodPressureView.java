/*
 * Captures a blood pressure typed into one edit field and kept in bp as text in the form
 * "systolic/diastolic". Validation splits the text on "/" and passes each number to the
 * BloodPressureEntity. Saving writes two entries for the same event, one per number. hasData and
 * getComponentValue only test whether the text is non-empty. Nothing is saved to or restored from
 * bundles, and loading fills no values.
 */
package px.mw.android.screen.patientRecord.template;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;

import java.util.HashMap;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxEditText;

import tpp.BloodPressureEntity;
import tpp.ComponentData;
import tpp.ComponentValidation;
import tpp.DataSource;
import tpp.FeatureFlags;
import tpp.ItemList;
import tpp.Log;
import tpp.NumberParser;
import tpp.ObjectUtils;
import tpp.ReadCode;
import tpp.TaskType;
import tpp.TemplateValue;

public class PxTemplateBloodPressureView extends PxTemplateComponentView implements DataSource, ComponentData, ComponentValidation {
  // State
  private String bp = "";

  public PxTemplateBloodPressureView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  @Override
  public boolean hasData() {
    return !ObjectUtils.isEmpty(this.bp);
  }

  // ///////////////////////////////////////////////////////////
  /// 
  ///   Data validation accessors
  /// 
  // ///////////////////////////////////////////////////////////
  @Override
  public ItemList<String> getValidationErrors() {
    BloodPressureEntity entity = (BloodPressureEntity) getEntity();
    Resources resources = getResources();

    // For example, "120/80" yields two entries and goes on to the number checks, while "120"
    // yields one and returns only the format message.
    ItemList<String> entries = ObjectUtils.split(this.bp, "/");
    if (entries.size() != 2) {
      return ItemList.of(resources.getString(R.string.blood_pressure_invalid_format));
    }

    String systolicString = entries.get(0);
    String diastolicString = entries.get(1);

    // Text that does not parse becomes -1, which is then passed to formatValue like any other
    // reading.
    long systolic = NumberParser.parseLong(systolicString, -1L);
    long diastolic = NumberParser.parseLong(diastolicString, -1L);

    ItemList<String> errors = new ItemList<String>();
    // True marks systolic and false marks diastolic. The list holds the entity's result for each
    // reading, in that order.
    errors.append(entity.formatValue(systolic, true));
    errors.append(entity.formatValue(diastolic, false));

    return errors;
  }

  // ///////////////////////////////////////////////////////////
  /// 
  ///   Saving
  /// 
  // ///////////////////////////////////////////////////////////
  @Override
  public void save(TaskType task) {
    // Reads both parts as ints by position, so bp must hold two numeric parts. Systolic carries
    // the component notes and diastolic an empty note.
    ItemList<String> entries = ObjectUtils.split(this.bp, "/");
    int systolic = entries.getInt(0);
    int diastolic = entries.getInt(1);
    BloodPressureEntity entity = (BloodPressureEntity) getEntity();
    entity.save(task, this.getDEvent(), systolic, true, this.getNotes());
    entity.save(task, this.getDEvent(), diastolic, false, "");
  }

  @Override
  protected void loadValues(TaskType task, HashMap<String, TemplateValue> values) {
    if (!FeatureFlags.isClinicalMode() && !FeatureFlags.isTemplateMode()) {
      Log.info("Displaying a BP component in clinical mode. This component will not populate from the values in the current consultation");
      Log.info("The code to do this has been written but is not tested. It needs testing when we have templates in a clinical Android app.");
      Log.warning("");
    }
  }

  @Override
  protected void refreshView() {
    // This view registers as listener on the edit text each time the view is refreshed.
    PxEditText input = (PxEditText)this.findViewById(R.id.pxtemplatereadcodewithnotesview_edittext);
    input.addDataListener(this);
  }

  @Override
  public String getComponentDescription() {
    return ((BloodPressureEntity) this.getEntity()).getDescription();
  }

  public String getBp() {
    return this.bp;
  }

  public void setBp(String bp) {
    this.bp = bp;
  }

  @Override
  public void clearValues() {
    this.setBp("");
    // bp is reset first, and pullValue is then called on the input.
    PxEditText dateInput = (PxEditText)this.findViewById(R.id.pxtemplatereadcodewithnotesview_edittext);
    dateInput.pullValue();
  }

  @Override
  public void setDisabled(boolean isDisabled) {
    this.findViewById(R.id.pxtemplatereadcodewithnotesview_edittext).setEnabled(!isDisabled);
    this.findViewById(R.id.pxtemplatenumeticview_units_value).setEnabled(!isDisabled);
    this.setEnabled(!isDisabled);
  }

  @Override
  public float getComponentValue() {
    // 1 when any text is entered, otherwise 0; the text itself is not parsed.
    return hasData() ? 1 : 0;
  }

  @Override
  protected void saveState(Bundle outState) {

  }

  @Override
  protected void restoreState(Bundle savedInstanceState) {

  }

  @Override
  protected boolean getAllowMultipleDiagnosis() {
    return true;
  }

  @Override
  public long getComparator() {
    // 4 is the comparator that PxTemplateBmiCalculatorView requires before it uses a numeric
    // measurement.
    return 4L;
  }

  @Override
  public ItemList<ReadCode> getComponentReadCodes() {
    return null;
  }

  @Override
  public boolean isValid() {
    return true;
  }
}
