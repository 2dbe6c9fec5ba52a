/*
 * Holds a care plan instruction's performed flag and notes, and on any data change shows the notes
 * input only while performed is true. getCarePlanPerformed and getInstructionNote return the same
 * fields as getPerformed and getNotes. The instruction field starts as null and has no setter in
 * this class.
 */
package px.mw.android.screen.patientRecord.carePlan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxEditText;

import tpp.CarePlanInstruction;
import tpp.DataChangeListener;
import tpp.DataSource;
import tpp.UiComponent;

public final class PxPatientRecordCarePlanInstructionPanel extends RelativeLayout implements DataChangeListener, DataSource {
  // State
  private boolean performed = false;
  private String notes = null;
  private CarePlanInstruction carePlanInstruction = null;

  public PxPatientRecordCarePlanInstructionPanel(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  public boolean getPerformed() {
    return this.performed;
  }

  public void setPerformed(boolean performed) {
    this.performed = performed;
  }

  public String getNotes() {
    return this.notes;
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  // ///////////////////////////////////////////////////////////
  /// 
  ///   Data accessors
  /// 
  // ///////////////////////////////////////////////////////////
  public boolean getCarePlanPerformed() {
    return this.performed;
  }

  public String getInstructionNote() {
    return this.notes;
  }

  public CarePlanInstruction getCarePlanInstruction() {
    return this.carePlanInstruction;
  }

  @Override
  public void onDataChanged(UiComponent dataSource) {
    // Looked up on each change, so the layout must contain the notes input at this id. performed
    // is read as it stands when the change arrives.
    PxEditText dateInput = (PxEditText)this.findViewById(R.id.pxspatientrecordcareplanperform_instruction_notes);

    if(this.performed) {
      dateInput.setVisibility(View.VISIBLE);
    } else {
      dateInput.setVisibility(View.GONE);
    }
  }
}
