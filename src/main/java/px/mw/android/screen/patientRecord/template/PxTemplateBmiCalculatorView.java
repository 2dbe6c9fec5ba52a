/*
 * Computes a BMI from other numeric template components. Each change from a numeric view whose
 * Read code the BmiEntity accepts is stored by code in readCodeValues. The entity then
 * recalculates from all stored values, and the result is written into this view's numeric field.
 * Changes from any other source are reported as component errors, except those from this view's
 * own numeric input.
 */
package px.mw.android.screen.patientRecord.template;

import android.content.Context;
import android.util.AttributeSet;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxEditDouble;

import tpp.BmiEntity;
import tpp.ComponentErrors;
import tpp.InterestedComponent;
import tpp.Log;
import tpp.ReadCode;
import tpp.UiComponent;
import tpp.ValueMap;

public final class PxTemplateBmiCalculatorView extends PxTemplateNumericView implements InterestedComponent {
  // State
  private ValueMap<ReadCode, Double> readCodeValues = new ValueMap<ReadCode, Double>();

  public PxTemplateBmiCalculatorView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
  }

  /**
   * Recalculates the value when a numeric component it depends on changes.
   *
   * @param dataSource the component whose data changed
   */
  @Override
  public void onDataChanged(UiComponent dataSource) {
    PxEditDouble numericValueEditText = (PxEditDouble)this.findViewById(R.id.pxtemplatenumeticview_numericvalue);
    if (dataSource instanceof PxTemplateNumericView) {
      BmiEntity entity = (BmiEntity) this.getEntity();

      PxTemplateNumericView numericView = (PxTemplateNumericView) dataSource;
      String readCode = numericView.getEntityNumeric().getReadCode();
      ReadCode code = ReadCode.of(readCode);
      if (entity.accepts(code)) { // Only if suitable for this instance
        Double measurement = numericView.getNumericValue();
        // Only a comparator of 4 counts as a usable measurement. Any other stores null for that
        // code.
        if(numericView.getComparator() != 4L) {
          measurement = null;
        }
        this.readCodeValues.put(code, measurement);
        this.setNumericValue(entity.calculate(this.readCodeValues));
        numericValueEditText.pullValue();
      } else {
        Log.warning("Unexpected Read code " + readCode + " from Dataconnect " + dataSource);
      }
    } else if(dataSource != numericValueEditText) {
      ComponentErrors.report(dataSource);
    }
    // The base numeric view still handles every change, including the ones skipped or reported
    // above.
    super.onDataChanged(dataSource);
  }

  @Override
  public InterestedComponent.InterestType getInterestedInType() {
    return InterestedComponent.InterestType.BMI;
  }
}
