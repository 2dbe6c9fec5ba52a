/*
 * Shows a patient's demographics and lets a tap anywhere on the fragment's root view toggle the
 * address and contact number rows. showPatient turns a TaskType into strings and writes each one
 * into its row. The date-of-birth row joins the birth date with the span up to the date of death.
 * A tap reveals a hidden optional row only when its text is not empty.
 */
package px.mw.android.screen.patientRecord;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseFragment;

import tpp.EventDateTime;
import tpp.ObjectUtils;
import tpp.TaskType;

public class PxPatientDetailsFragment extends BaseFragment {
  @Override
  public void setupState(Bundle savedInstanceState) {
    this.getView().setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        updateOptionalFields();
      }
    });

    // The toggle runs once at setup, so the starting state flips the layout's visibility. Visible
    // optional rows become gone, and hidden rows with text become visible.
    this.updateOptionalFields();
  }

  @Override
  public void onHide() {

  }

  @Override
  public int getLayoutId() {
    return R.layout.pxpatientdetailsfragment;
  }

  @Override
  public void onShow() {

  }

  private void updateOptionalFields() {
    toggleFieldVisibility(R.id.pxpatientdetailsfragment_address);
    toggleFieldVisibility(R.id.pxpatientdetailsfragment_contactnumber);
  }

  /**
   * Hides the field if it is visible, otherwise shows it if it has text.
   *
   * @param fieldId the id of the field to toggle
   */
  private void toggleFieldVisibility(int fieldId) {
    TextView field = (TextView)this.findView(fieldId);
    // A visible row is hidden whatever its text. A hidden row with empty text stays hidden, so a
    // tap never shows a blank row.
    if (field.getVisibility() == View.VISIBLE) {
      field.setVisibility(View.GONE);
    } else if (!ObjectUtils.isEmpty(field.getText().toString())) {
      field.setVisibility(View.VISIBLE);
    }
  }

  public void showPatient(TaskType taskType) {
    populateFields(
        taskType.getPatient().getFullName(),
        taskType.getGender(),
        taskType.getNhsNumber(),
        taskType.getDateOfBirth(),
        taskType.getDateOfDeath(),
        taskType.getAddress().format(),
        taskType.getContactNumber());
  }

  private void populateFields(String fullName,
                              String gender,
                              String nhsNumber,
                              EventDateTime dateOfBirth,
                              EventDateTime dateOfDeath,
                              String address,
                              String telephone) {
    setFieldText(R.id.pxpatientdetailsfragment_name, fullName);
    setFieldText(R.id.pxpatientdetailsfragment_nhsnumber, nhsNumber);
    setFieldText(R.id.pxpatientdetailsfragment_gender, gender);
    // The row reads as the birth date formatted with style 1, a space, then the span from birth to
    // death date in parentheses.
    setFieldText(R.id.pxpatientdetailsfragment_dateofbirth,
        EventDateTime.format(dateOfBirth, 1) + " (" + EventDateTime.span(dateOfBirth, dateOfDeath) + ")");
    setFieldText(R.id.pxpatientdetailsfragment_address, address);
    setFieldText(R.id.pxpatientdetailsfragment_contactnumber, telephone);
  }
}
