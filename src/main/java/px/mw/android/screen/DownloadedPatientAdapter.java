/*
 * Binds each Patient in the list into a PxDownloadedPatientViewGroup row: it stores the patient on
 * the row and shows the patient's correspondence name.
 */
package px.mw.android.screen;

import android.content.Context;
import android.view.View;

import java.util.List;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.LayoutArrayAdapter;
import px.mw.android.screen.widget.PxButton;

import app.clinical.Patient;

public class DownloadedPatientAdapter extends LayoutArrayAdapter<Patient> {
    public DownloadedPatientAdapter(Context context, List<Patient> objects, int layoutResourceId) {
        super(context, objects, layoutResourceId);
    }

    @Override
    public void bindView(View view, int position) {
        Patient patient = getItem(position);
        // The layout passed to the constructor must have a PxDownloadedPatientViewGroup as its
        // root, or this cast fails.
        PxDownloadedPatientViewGroup listItem = (PxDownloadedPatientViewGroup) view;

        // Stored on the row so it knows which patient to remove when it receives the delete text.
        listItem.setPatient(patient);

        PxTextView patientName = (PxTextView) listItem.findViewById(R.id.pxdownloadedpatientviewgroup_patientName);
        PxButton deletePatient = (PxButton) listItem.findViewById(R.id.pxdownloadedpatientviewgroup_deletePatient);

        patientName.setText(patient.getCorrespondenceName());
    }
}
