/*
 * Fragment that inflates the single-patient result layout and fills it through
 * PatientSearchBinder. Once the host activity is created, it populates the view with no patient. A
 * later call to bind stores the patient and search parameters and repopulates the same view.
 * Because bind passes getView() straight to the binder, the view must already exist when bind is
 * called.
 */
package px.mw.android.screen.patientSearch;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseFragment;

import tpp.TaskType;

/**
 * Component capable of displaying details of a single patient in the patient search results screen.
 */
public class PxPatientSearchResultFragment extends BaseFragment {

    private TaskType patient = null;
    private HashMap<String, Object> searchParams = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the container adds the returned view itself; getLayoutId
        // reports the same layout id.
        return inflater.inflate(R.layout.pxpatientsearchresultfragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        PatientSearchBinder.populate(null, getView());
    }

    public void bind(TaskType patient, HashMap<String, Object> searchParams) {
        this.patient = patient;
        this.searchParams = searchParams;
        PatientSearchBinder.populate(patient, getView());
    }

    @Override
    public int getLayoutId() {
        return R.layout.pxpatientsearchresultfragment;
    }

    @Override
    public void onEnter() {

    }

    @Override
    public void onLeave() {

    }

    @Override
    public void setupState(Bundle savedInstanceState) {

    }

}
