/*
 * Form for adding a new medication, made of a drug fragment and a reminder fragment found by id in
 * the layout. Input is valid only when both fragments validate. Saving creates the medication from
 * the drug fragment, stores it with the comments, adds the drug to favourites if asked, and then
 * schedules reminders under the drug's display name. The comments and favourites flag live here
 * and are set through the getters and setters.
 */
package px.mw.android.pat.screen.record;

import android.content.Intent;
import android.os.Bundle;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.PxShowcaseHelper;

import tpp.Medication;
import tpp.DrugDescription;
import tpp.RecordManager;
import tpp.ShowcaseManager;
import tpp.MedicationStore;
import tpp.ObjectUtils;

public class PxSPatMedicationEntryActivity extends BaseFormActivity
{
    private PxPatMedicationEntryFragmentMultilexDrug m_drugFragment = null;
    private PxPatMedicationReminderEntryFragment m_reminderFragment = null;

	private boolean m_bAddToFavourites = false;
	private String m_comments = "";

    @Override
	public int getLayoutResourceId()
    {
        return R.layout.pxspatmedicationentryactivity;
    }

    @Override
    public int getMyHistoryPageToShow()
    {
        return 6;
    }
    
	@Override
	public void onCreateContent(Bundle savedInstanceState)
	{
        // Both fragments are looked up by id rather than added in code.
        m_drugFragment = findFragment(R.id.pxspatmedicationentryfragment);
        m_reminderFragment = findFragment(R.id.pxspatmedicationreminderentryactivity_details_fragment);
	}
	
	@Override
	public boolean validateInput()
	{
		// The && stops early, so the reminder fragment is not validated while the drug fragment
		// fails.
		return m_drugFragment.validate() && m_reminderFragment.validate();
	}
	
    @Override
	public boolean save()
    {
        RecordManager.getCurrentTask();

        // First we need to create the Medication
        Medication cMedication = m_drugFragment.createMedication();

        //Save the medication to the aggregate
        MedicationStore.saveMedication(cMedication, m_comments);
        
        // If requested, add the medication to the 'My Drugs' list
        if (m_bAddToFavourites)
        {
            DrugDescription cDrugDesc = m_drugFragment.getDrug();
            MedicationStore.addToFavourites(cDrugDesc);
        }
        
        // Create the user readable name of the Drug
        String sDrugName = m_drugFragment.getSelectedDrugName();

        //Create the relevant reminders.
        m_reminderFragment.scheduleReminders(cMedication, sDrugName);

        return true;
    }
    
    @Override
	protected void onStart()
	{
        super.onStart();

        Intent aIntent = getIntent();
        String sDrugDescId = aIntent.getStringExtra("px.mw.android.drugautocompleteviewdrugdescriptionid");
        
        // A drug id in the intent is preselected on every start, including when returning to the
        // screen.
        if (!ObjectUtils.isEmpty(sDrugDescId))
        {
            DrugDescription cDrugDescription = DrugDescription.fromId(sDrugDescId);
            m_drugFragment.selectDrug(cDrugDescription);
        }

        // The showcase key must match the one dismissed in onStop so the prompt is cleared when
        // the screen stops.
        PxShowcaseHelper.getInstance().show("px.mw.android.PxSPatMedicationEntryActivityAddReminder",
                                       findView(R.id.pxspatmedicationreminderentryactivity_details_fragment),
                                       R.string.showcase_add_medication_reminders,
                                       false);
	}

    @Override
    protected void onStop()
    {
        ShowcaseManager.dismiss("px.mw.android.PxSPatMedicationEntryActivityAddReminder");
        super.onStop();
    }
    
	
	//Setters and getters required by the fragment.	
	public boolean getAddMedicationToFavourites()
	{
		return m_bAddToFavourites;
	}

	public void setAddMedicationToFavourites(boolean b)
	{
		m_bAddToFavourites = b;
	}

	public String getComments()
	{
		return m_comments;
	}

	public void setComments(String sComments)
	{
		m_comments = sComments;
	}
}
