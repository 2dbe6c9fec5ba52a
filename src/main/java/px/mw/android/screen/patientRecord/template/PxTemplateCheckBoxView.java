/*
 * Shows one Read code as a labelled switch and tracks its selection in readCodeSelected. Loading
 * selects it when the consultation values contain the entity's Read code, and save hands the event
 * and notes to the CheckBoxEntity. The flag survives recreation under one bundle key. The
 * component value is 1.0 or 0.0 from that flag, and validation reports no errors.
 */
package px.mw.android.screen.patientRecord.template;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import java.util.HashMap;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxSwitch;

import tpp.CheckBoxEntity;
import tpp.ComponentData;
import tpp.ComponentValidation;
import tpp.DataSource;
import tpp.ItemList;
import tpp.ReadCode;
import tpp.TaskType;
import tpp.TemplateValue;

public final class PxTemplateCheckBoxView extends PxTemplateComponentView implements DataSource, ComponentData, ComponentValidation {
  // State
  private boolean readCodeSelected = false;

  public PxTemplateCheckBoxView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  @Override
  protected void refreshView() {
    String label = this.getEntityCheckBox().getLabel();
    // Mandatory components get " *" appended, so a label "Smoker" becomes "Smoker *".
    String labelToSet = this.isMandatory() ? label + " *" : label;

    PxSwitch checkBox = (PxSwitch) this.findViewById(R.id.pxtemplatecheckboxview_checkbox);
    checkBox.setText(labelToSet);

    // The listener is registered on each refresh, as in the other template views.
    checkBox.addDataListener(this);
  }

  @Override
  protected void loadValues(TaskType task, HashMap<String, TemplateValue> values) {
    // Only the presence of the key matters; the stored TemplateValue is never read.
    this.setReadCodeSelected(values.containsKey(this.getEntityCheckBox().getReadCode()));
  }

  // ///////////////////////////////////////////////////////////
  /// 
  ///   Saving
  /// 
  // ///////////////////////////////////////////////////////////
  @Override
  public void save(TaskType task) {
    // The event comes before the task here, unlike BloodPressureEntity.save, which takes the task
    // first.
    this.getEntityCheckBox().save(super.getDEvent(), task, super.getNotes());
  }

  @Override
  public boolean hasData() {
    return this.readCodeSelected;
  }

  // ///////////////////////////////////////////////////////////
  /// 
  ///   State
  /// 
  // ///////////////////////////////////////////////////////////
  @Override
  protected void saveState(Bundle outState) {
    // The key must match the one read in restoreState. A missing key restores false, the Bundle
    // default.
    outState.putBoolean("px.mw.android.template_check_box.bundle_read_code_selected", this.readCodeSelected);
  }

  @Override
  protected void restoreState(Bundle state) {
    this.readCodeSelected = state.getBoolean("px.mw.android.template_check_box.bundle_read_code_selected");
  }

  private CheckBoxEntity getEntityCheckBox() {
    return (CheckBoxEntity)this.getEntity();
  }

  // ///////////////////////////////////////////////////////////
  /// 
  ///   Data accessors
  /// 
  // ///////////////////////////////////////////////////////////
  @Override
  public float getComponentValue() {
    return this.readCodeSelected ? 1.0F : 0.0F;
  }

  @Override
  public int getComponentType() {
    return 0;
  }

  @Override
  public ItemList<ReadCode> getComponentReadCodes() {
    return null;
  }

  @Override
  public ItemList<String> getValidationErrors() {
    return null;
  }

  @Override
  public boolean isValid() {
    return true;
  }

  @Override
  public long getComparator() {
    return 4L;
  }

  public boolean getReadCodeSelected() {
    return this.readCodeSelected;
  }

  public void setReadCodeSelected(boolean readCodeSelected) {
    this.readCodeSelected = readCodeSelected;
  }

  @Override
  public void clearValues() {
    // The flag is reset before pullValue is called on the switch.
    this.setReadCodeSelected(false);
    PxSwitch checkBox = (PxSwitch) this.findViewById(R.id.pxtemplatecheckboxview_checkbox);
    checkBox.pullValue();
  }

  @Override
  public void setDisabled(boolean isDisabled) {
    this.findViewById(R.id.pxtemplatecheckboxview_checkbox).setEnabled(!isDisabled);
    this.setEnabled(!isDisabled);
  }

}
