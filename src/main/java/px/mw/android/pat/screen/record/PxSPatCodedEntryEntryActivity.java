/*
 * Hosts a form for adding a coded clinical entry. The launching intent's mode decides three
 * things: the code search restriction, the hint on the autocomplete code field, and which detail
 * fragment goes into the data entry frame. The activity holds the code, notes and event date,
 * which the child fragment reads and writes through the public getters and setters. The code field
 * reports changes through onDataConnectChanged so the fragment can set itself up for the chosen
 * code. Saving builds a clinical entry for the current task and hands it to the fragment to fill
 * and store.
 */
package px.mw.android.pat.screen.record;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.material.textfield.TextInputLayout;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.screen.PxSOcrCameraActivity;
import px.mw.android.screen.PxEntryFragment;
import px.mw.android.screen.widget.PxClinicalCodeAutoCompleteView;

import tpp.ClinicalEntry;
import tpp.TaskType;
import tpp.ReadCode;
import tpp.Analytics;
import tpp.RecordManager;
import tpp.ActionListener;
import tpp.DataChangeListener;
import tpp.UiComponent;
import tpp.UserMessages;
import tpp.CodedEntryType;
import tpp.ClinicalEntryFactory;
import tpp.EventDateTime;
import tpp.Log;
import tpp.ObjectUtils;

public class PxSPatCodedEntryEntryActivity extends BaseFormActivity implements ActionListener, DataChangeListener
{
    private PxClinicalCodeAutoCompleteView m_aCodeView = null;

    /**
     * Set from outside this class; validateInput fails while it is null or blank, and save creates
     * nothing while it is null.
     */
    private ReadCode m_cCode = null;
    private String m_sNotes = "";
    private tpp.EventDateTime m_cEventDateTime = null;

    /**
     * Text picked on the OCR camera screen, held from onActivityResult until onStart copies it
     * into the code field; empty means the intent's code description is used instead.
     */
    private String m_sPendingOcrText = "";

    @Override
    public int getLayoutResourceId()
    {
        return R.layout.pxspatcodedentryentryactivity;
    }

    @Override
    public void onCreateContent(Bundle bundle)
    {
        // The CodedEntryMode extra drives both the search restriction and the fragment choice; if
        // CodedEntryType.fromMode gives null, the screen shows an error and closes before anything
        // else is set up.
        String sMode = getIntent().getStringExtra("CodedEntryMode");
        m_aCodeView = (PxClinicalCodeAutoCompleteView) findView(R.id.pxspatcodedentryentryactivity_code);
        // Registers this activity so onDataConnectChanged fires when the code view's value
        // changes.
        m_aCodeView.addDataConnectListener(this);

        //set hint to the coded type
        CodedEntryType eCodeType = CodedEntryType.fromMode(sMode);

        if(eCodeType == null)
        {
            UserMessages.showError(getString(R.string.pxpatactivity_error_occured));
            finish();
            return;
        }

        //restrict the search for the Codes to the correct code type
        eCodeType.restrictSearch(m_aCodeView.getReadCodeSearch());

        //Show the correct hint.
        String sReadCodeHint = eCodeType.getHint();

        TextInputLayout aReadCodeInputLayout = findView(R.id.pxspatcodedentryentryactivity_read_code_input_layout);
        aReadCodeInputLayout.setHint(sReadCodeHint);

        // A fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one into the frame, so the title is read back from it instead.
        if (bundle == null)
        {
            //Create the appropriate fragment for the entry type
            PxEntryFragment aDataEntryFrag = createFragmentForMode(resolveModeTitle(sMode));
            addFragment(R.id.pxspatcodedentryentryactivity_dataentryframe, aDataEntryFrag);
            setTitle(aDataEntryFrag.getTitleId());
        }
        else
        {
            setTitle(getDataEntryFragment().getTitleId());
        }
    }

    protected void onStart()
    {
        super.onStart();

        // Pending OCR text takes precedence over the intent's description and is cleared after
        // use, so it is applied once; any other start resets the field to the intent's
        // description.
        if(ObjectUtils.isBlank(m_sPendingOcrText, true))
        {
            String sCodeDescription = getIntent().getStringExtra("CodedEntryCodeDesc");
            m_aCodeView.setText(sCodeDescription);
        }
        else
        {
            m_aCodeView.setText(m_sPendingOcrText);
            m_sPendingOcrText = "";
        }
    }

    @Override
    public void onActionCommand(String sCommand)
    {
        // "Ocr" is the only command handled; anything else is only logged.
        if(sCommand.equals("Ocr"))
        {
            launchOcrCamera();
        }    
        else
        {
            Log.error("Unknown action command:" + sCommand);
        }
    }

    private void launchOcrCamera()
    {
        // Request code 1; onActivityResult does not look at the request or result code.
        launchForResult(new Intent(this, PxSOcrCameraActivity.class), 1);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cleared first so a result without data leaves no older text pending.
        m_sPendingOcrText = "";

        super.onActivityResult(requestCode, resultCode, data);

        if(data != null)
        {
            m_sPendingOcrText = data.getStringExtra("OCR_CHOSEN_TEXT");
            // Newlines become spaces, so text picked across several lines is set as one line, e.g.
            // "Hay\nfever" becomes "Hay fever".
            m_sPendingOcrText = m_sPendingOcrText.replace("\n", " ");
        }
    }

    private PxPatDataEntryFragment getDataEntryFragment()
    {
        // Validation, save and code changes all reach the fragment through this lookup on the
        // frame rather than a stored reference, so it still works after the fragment is restored
        // on recreation.
        return (PxPatDataEntryFragment) getSupportFragmentManager().findFragmentById(R.id.pxspatcodedentryentryactivity_dataentryframe);
    }

    private PxEntryFragment createFragmentForMode(String sModeTitle)
    {
        // Compares against the same resource strings that resolveModeTitle returns; a title
        // matching none of the three gives null.
        if (sModeTitle.equals(getString(R.string.pxpatactivity_add_coded_entry)))
        {
            return new PxPatCodedEntryFragment();
        }
        else if (sModeTitle.equals(getString(R.string.pxpatactivity_add_allergy)))
        {
            return new PxPatAllergyEntryFragment();
        }
        else if (sModeTitle.equals(getString(R.string.pxpatactivity_add_medication)))
        {
            return new PxPatMedicationEntryFragment();
        }
        else
        {
            return null;
        }
    }

    private String resolveModeTitle(String sMode)
    {
        if (sMode.equals("CodedEntry"))
        {
            return getString(R.string.pxpatactivity_add_coded_entry);
        }
        else if (sMode.equals("Allergy"))
        {
            return getString(R.string.pxpatactivity_add_allergy);
        }
        else if (sMode.equals("Medication"))
        {
            return getString(R.string.pxpatactivity_add_medication);
        }
        else
        {
            // An unknown mode is logged and falls back to the coded-entry title, so it gets the
            // generic PxPatCodedEntryFragment.
            Log.error("Unhandled mode for coded entry activity: " + sMode);
            return getString(R.string.pxpatactivity_add_coded_entry);
        }
    }



    //------------------------------------------------------------------------------------------------------------------
    //----- Getters and Setters used by the child view fragment ---------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------

    public ReadCode getCode()
    {
        return m_cCode;
    }

    public void setCode(ReadCode cCode)
    {
        m_cCode = cCode;
    }

    public String getNotes()
    {
        return m_sNotes;
    }

    public void setNotes(String sNotes)
    {
        m_sNotes = sNotes;
    }

    public tpp.EventDateTime getEventDateTime()
    {
        return m_cEventDateTime;
    }

    public void setEventDateTime(tpp.EventDateTime aEventDateTime)
    {
        m_cEventDateTime = aEventDateTime;
    }



    //----------------------------------------------------------------------------------------------------------
    //----- Validation and saving -------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------------------
    @Override
    public boolean validateInput()
    {
        PxPatDataEntryFragment aFrag = getDataEntryFragment();

        // A code is required: without one, the code field shows an error naming the fragment's
        // entry type and validation fails; with one, the fragment is validated only when it says
        // it needs to be, otherwise the input passes.
        if ((m_cCode != null) && !m_cCode.isBlank())
        {
            // Valid change
            //validate the fragment's parameters
            if (aFrag.needsValidation())
            {
                return aFrag.validate();
            }
        }
        else
        {
            //If we don't have a code show an error to the frag.
            PxClinicalCodeAutoCompleteView aCodeView = findView(R.id.pxspatcodedentryentryactivity_code);

            aCodeView.setErrorText(getString(R.string.pxpatcodedentryfragment_validation_blank, aFrag.getEntryType()));

            return false;
        }

        return true;
    }

    @Override
    public boolean save()
    {
        TaskType eTaskType = RecordManager.getCurrentTask();

        // With no code nothing is created, but the method still returns true.
        if (m_cCode != null)
        {
            // The entry is created for the current task with the event date chosen in the form;
            // the fragment then fills it in and stores it together with the notes.
            ClinicalEntry aClinicalEntry = ClinicalEntryFactory.create(eTaskType, m_cEventDateTime);
            PxPatDataEntryFragment aFrag = getDataEntryFragment();
            aFrag.saveEntry(aClinicalEntry, m_sNotes);
        }

        return true;
    }

    @Override
    public void onDataConnectChanged(UiComponent aComponent)
    {
        // The code view is the only component this activity registers with; any other component is
        // logged to analytics.
        if (aComponent == m_aCodeView)
        {
            //Code changed in the autocompleteview
            if (m_cCode != null)
            {
                PxPatDataEntryFragment aFrag = getDataEntryFragment();

                // Setup for the new code is skipped while the fragment has no view.
                if (aFrag.getView() != null)
                {
                    aFrag.setupForCode(m_cCode);
                }
            }
        }
        else
        {
            Analytics.logError("Unhandled dataConnectI [" + aComponent + "]");
        }     
    }

    @Override
    public int getMyHistoryPageToShow()
    {
        // Which history page to show depends on the fragment for the current mode.
        PxPatDataEntryFragment aFragment = getDataEntryFragment();
        return aFragment.getMyHistoryPageToShow();
    }
}
