/*
 * Medication entry fragment specialised for MultilexDrug selections. It builds the Medication from
 * the selected drug plus the start date, end date and dose string kept by the base class. It also
 * keeps the drug search view in step with the selection.
 */
package px.mw.android.pat.screen.record;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxDrugAutoCompleteView;

import tpp.Lookup;
import tpp.Medication;
import tpp.MedicationHelper;
import tpp.MultilexDrug;

public final class PxPatMedicationEntryFragmentMultilexDrug extends PxPatAbstractMedicationEntryFragment<MultilexDrug> {

    @Override
    protected Medication createMedication(final MultilexDrug drug) {
        return MedicationHelper.createMedication(drug, getDStart(), getDEnd(), getDoseStr());
    }

    @Override
    public String getSelectedDrugName() {
        return getDrug().getName();
    }

    @Override
    protected void onDrugSelected(final MultilexDrug drug) {
        // The base class records the drug first; then the autocomplete field is set to the same
        // drug, so the view matches the selection.
        super.onDrugSelected(drug);
        ((PxDrugAutoCompleteView) findView(R.id.pxpatmedicationentryfragment_drug_search)).setSelection(drug);
    }

    @Override
    protected Lookup<String> getDrugLookup() {
        // The lookup is derived from the currently selected drug, so it reflects whatever
        // onDrugSelected last stored.
        return MedicationHelper.getDrugLookup(getDrug());
    }

    @Override
    public boolean usesDrugSearch() {
        return true;
    }

}
