/*
 * Adds reminders to an existing medication. The medication is read from the intent extras, or from
 * saved state after recreation, under the "Medication" key. It is shown read-only in the drug
 * fragment. Only the reminder fragment is validated, and saving only schedules its reminders for
 * that medication.
 */
package px.mw.android.pat.screen.record;

import android.os.Bundle;
import android.view.View;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.util.BundleStore;

import tpp.Medication;
import tpp.RecordManager;

public class PxSPatMedicationReminderEntryActivity extends BaseFormActivity
{
    private Medication m_aMed = null;
    
    private PxPatMedicationEntryFragmentMultilexDrug m_drugFragment = null;
    private PxPatMedicationReminderEntryFragment m_reminderFragment = null;

    @Override
    public void onCreateContent(Bundle savedInstanceState)
    {
        m_drugFragment = findFragment(R.id.pxspatmedicationentryfragment);
        m_reminderFragment = findFragment(R.id.pxspatmedicationreminderentryfragment);

        // After recreation the medication comes from the state that onSaveInstanceState wrote
        // under the same key.
        Bundle aArgs = (savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState;

        m_aMed = (Medication) BundleStore.load("Medication", aArgs);

        m_drugFragment.setup(m_aMed);
        m_drugFragment.setReadOnly(true);

        // Hide the branded checkbox.
        View aFrameLayout = m_drugFragment.findView(R.id.pxpatmedicationentryfragment_include_branded_checkbox);
        // The branded checkbox is hidden because the drug is shown read-only here.
        aFrameLayout.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
      super.onSaveInstanceState(outState);
      // Stored so onCreateContent can reload the same medication after recreation.
      BundleStore.put("Medication", m_aMed, outState);
    }

    @Override
    public boolean validateInput()
    {
        return m_reminderFragment.validate();
    }

    @Override
    public boolean save()
    {
        RecordManager.getCurrentTask();

        // Create the user readable name of the Drug
        String sDrugName = m_drugFragment.getSelectedDrugName();

        //Create the relevant reminders.
        m_reminderFragment.scheduleReminders(m_aMed, sDrugName);
        
        return true;
    }


    @Override
    public int getLayoutResourceId()
    {
        return R.layout.pxspatmedicationreminderentryactivity;
    }

    @Override
    public int getMyHistoryPageToShow()
    {
        return 6;
    }

}
