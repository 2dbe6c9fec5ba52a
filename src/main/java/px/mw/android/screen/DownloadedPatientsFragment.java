/*
 * Lists the patients stored on the device and lets the user delete them in one action.
 * onActivityCreated binds a new adapter to the list view, starting from an empty list, then sets
 * the title and calls loadPatients. loadPatients replaces the adapter contents with
 * Patient.loadAll and then switches which views are visible. onReceived handles the delete-all
 * button by calling deleteCleanPatients and reloading the list in its completion callback.
 */
package px.mw.android.screen;

import android.os.Bundle;

import app.clinical.ObservationUtil;
import app.clinical.Logger;
import app.clinical.Patient;
import app.clinical.SmartList;
import app.clinical.ValueListener;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.screen.widget.PxButton;
import px.mw.android.screen.widget.PxListView;

/**
 * Downloaded patients screen
 */
public class DownloadedPatientsFragment extends PxBaseFragment implements ValueListener {

    /**
     * Stays null until onActivityCreated assigns it, so loadPatients and updateViewVisibility must
     * not run before then.
     */
    private DownloadedPatientAdapter patientAdapter = null;

    private void updateViewVisibility() {
        PxTextView deleteInstructionTextView = findView(R.id.pxsdownloadedpatientsfragment_delete_text);
        PxButton deleteAllPatientsButton = findView(R.id.pxsdownloadedpatientsfragment_delete_all_button);
        PxTextView ghostTextView = findView(R.id.pxsdownloadedpatientsfragment_ghosttext);
        // The delete text and delete-all button show only when the list has rows, and the ghost
        // text shows only when it is empty, so exactly one of the two states is visible.
        ViewUtils.setVisibility(deleteInstructionTextView, !patientAdapter.isEmpty());
        ViewUtils.setVisibility(deleteAllPatientsButton, !patientAdapter.isEmpty());
        ViewUtils.setVisibility(ghostTextView, patientAdapter.isEmpty());
    }

    @Override
    public void onReceived(String value) {
        if (value.equals(getString(R.string.pxsobssettingsfragment_downloaded_patients_button_delete_all_patients))) {
            // The reload runs from the completion callback, so the list is refreshed after the
            // deletion has finished.
            ObservationUtil.deleteCleanPatients(new Runnable() {

                @Override
                public void run() {
                    loadPatients();
                }
            });
        } else {
            Logger.logWarning("Unexpected button: " + value);
        }
    }

    public void loadPatients() {
        SmartList<Patient> patients = Patient.loadAll();
        // Clearing first means a repeated call replaces the rows instead of adding duplicates.
        patientAdapter.clear();
        patientAdapter.addAll(patients);
        updateViewVisibility();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        PxListView patientListView = findView(R.id.pxsdownloadedpatientsfragment_patient_list);
        // The new adapter is assigned to the field inside the call, which is the only place the
        // field is set.
        patientListView.setAdapter(
                patientAdapter = new DownloadedPatientAdapter(getContext(), new SmartList<Patient>(), R.layout.pxdownloadedpatientviewgroup));

        getActivity().setTitle(getTitleId());

        loadPatients();
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxsdownloadedpatientsfragment;
    }

    @Override
    public int getTitleId() {
        return R.string.pxsobssettingsfragment_downloaded_patients_screen_title;
    }

}
