/*
 * Row view for a downloaded patient that holds its Patient. When it receives the delete button's
 * text, it removes that patient and then tells the downloaded-patients fragment to reload.
 * setPatient must have been called before a delete arrives, because the removal uses the patient's
 * unique id.
 */
package px.mw.android.screen;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.util.List;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.util.AppContextHelper;

import app.clinical.ObservationUtil;
import app.clinical.Patient;
import app.clinical.Logger;
import app.clinical.ValueListener;

public class PxDownloadedPatientViewGroup extends ConstraintLayout implements ValueListener {

    private Patient patient = null;

    public PxDownloadedPatientViewGroup(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    public Patient getPatient() {
        return patient;
    }

    public void setPatient(Patient patient) {
        this.patient = patient;
    }

    private void reloadFragments()
    {
        // The reload is handed to removePatient as a Runnable instead of running here directly.
        ObservationUtil.removePatient(patient.getUniqueId(), new Runnable() {
            @Override
            public void run() {

                BaseActivity activity = PxApplication.getCurrentActivity();

                List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();

                for (int x = 0; x < fragments.size(); x++)
                {
                    PxBaseFragment current = (PxBaseFragment) fragments.get(x);
                    // The target fragment is found by its title string id, not by its class.
                    if (current.getTitleId() == R.string.pxsobssettingsfragment_downloaded_patients_screen_title)
                    {
                        ((DownloadedPatientsFragment) current).loadPatients();
                    }
                }
            }
        });
    }

    @Override
    public void onReceived(String clickableText) {

        String buttonText = AppContextHelper.getStringById(R.string.pxsdeletesavedpatientactivity_delete);

        // Only the localised delete label is acted on; any other text is logged and ignored.
        if (clickableText.equals(buttonText))
        {
            reloadFragments();
        }
        else
        {
            Logger.logWarning("Unexpected button: " + clickableText);
        }
    }
}
