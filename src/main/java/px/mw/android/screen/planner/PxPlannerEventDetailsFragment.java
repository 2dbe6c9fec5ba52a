/*
 * Shows one planner event. showEvent binds the patient summary child fragment, fills the care
 * plans and notes, and enables the four status buttons from the event's can* checks. It then shows
 * either the appointment block or the visit block, depending on the event's runtime type. The
 * event is kept in a field so that actions arriving through onButtonClick work on the last event
 * shown; until showEvent runs, actions are logged and dropped. Start and finish marks are applied
 * to a copy of the event, which is then submitted. The button states are recomputed at the end of
 * onButtonClick.
 */
package px.mw.android.screen.planner;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.util.Collection;
import java.util.HashMap;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseFragment;
import px.mw.android.screen.patientSearch.PxPatientSearchResultFragment;
import px.mw.android.screen.widget.PxButton;

import tpp.ActionListener;
import tpp.Address;
import tpp.Appointment;
import tpp.Analytics;
import tpp.EventActions;
import tpp.ItemList;
import tpp.PlannerEvents;
import tpp.TaskType;
import tpp.Visit;

/**
 * Screen showing details of a specific Planner item.
 */
public class PxPlannerEventDetailsFragment extends BaseFragment implements ActionListener {

    /**
     * Last event passed to showEvent; null until then, and onButtonClick checks for that before
     * acting.
     */
    private PlannerEvents event = null;

    /**
     * Populates this screen with the provided event.
     *
     * @param event The {@link PlannerEvents} instance
     */
    public void showEvent(PlannerEvents event) {
        this.event = event;
        TaskType patient = event.getPatient();
        // Care plan descriptions are joined with newlines into a single text, so two plans A and B
        // become "A\nB" and each appears on its own line.
        String carePlans = ItemList.join((Collection) TaskType.describeCarePlans(patient.getCarePlans()), "\n");

        HashMap<String, Object> searchParams = event.getSearchParameters();
        // The patient summary is a child fragment found in this screen's layout, and showEvent
        // relies on it being present; bind forwards both the patient and the event's search
        // parameters.
        PxPatientSearchResultFragment searchFragment = (PxPatientSearchResultFragment) findChildFragment(
                R.id.pxplannereventdetailsfragment_search_result_fragment);
        searchFragment.bind(patient, searchParams);

        PxTextView carePlanTextView = (PxTextView) findView(R.id.pxplannereventdetailsfragment_careplans);
        carePlanTextView.setText(carePlans);

        PxTextView notes = (PxTextView) findView(R.id.pxplannereventdetailsfragment_notes);
        notes.setText(event.getNotes());

        View preDetails = findView(R.id.pxplannereventdetailsfragment_apponitmentdetails);
        View extDetails = findView(R.id.pxplannereventdetailsfragment_visitdetails);

        // Button states come only from the event's own can* checks, so they are set the same way
        // for every kind of event.
        setupButtons(event);

        // Appointments fill in the rota, caseload and location labels and show that block; any
        // other event hides it and shows the visit details block instead, so exactly one of the
        // two is visible.
        if (event instanceof Appointment) {
            PxTextView rotaName = (PxTextView) findView(R.id.pxplannereventdetailsfragment_rotaname);
            PxTextView caseload = (PxTextView) findView(R.id.pxplannereventdetailsfragment_caseload);
            PxTextView location = (PxTextView) findView(R.id.pxplannereventdetailsfragment_location);

            Appointment preEvent = (Appointment) event;

            // Each label is a format string resource, with the appointment value substituted as
            // its argument.
            String rotaNameText = getString(R.string.pxplannereventdetailsfragment_rotanamelabel, preEvent.getRotaName());
            String caseLoadText = getString(R.string.pxplannereventdetailsfragment_caseloadlabel, preEvent.getCaseload());
            String locationText = getString(R.string.pxplannereventdetailsfragment_locationlabel, preEvent.getLocation());

            rotaName.setText(rotaNameText);
            caseload.setText(caseLoadText);
            location.setText(locationText);

            preDetails.setVisibility(View.VISIBLE);
            extDetails.setVisibility(View.GONE);
        } else {
            preDetails.setVisibility(View.GONE);
            extDetails.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Enables each of the four buttons from the matching can* check on the given event. It is
     * called from showEvent and again at the end of onButtonClick with the stored event.
     */
    private void setupButtons(PlannerEvents event) {
        PxButton started = (PxButton) findView(R.id.pxplannereventdetailsfragment_button_started);
        PxButton finished = (PxButton) findView(R.id.pxplannereventdetailsfragment_button_finished);
        PxButton cancelled = (PxButton) findView(R.id.pxplannereventdetailsfragment_button_cancelled);
        PxButton rebook = (PxButton) findView(R.id.pxplannereventdetailsfragment_button_rebook);
        started.setEnabled(event.canStart());
        finished.setEnabled(event.canFinish());
        cancelled.setEnabled(event.canCancel());
        rebook.setEnabled(event.canRebook());
    }

    @Override
    public void onButtonClick(String action) {
        // Actions can arrive before any event is shown; they are logged and ignored, and the
        // buttons are left untouched.
        if (event == null) {
            Analytics.info("Null event");
            return;
        }
        // Actions are identified by comparing their text against these string resources. An action
        // that matches none of them only re-runs setupButtons.
        if (action.equals(getString(R.string.pxplannereventdetailsfragment_visitdetailsbutton))) {
            Visit visit = (Visit) event;
            if (visit == null) {
                Analytics.warn("Null visit");
                return;
            }
            Address address = visit.getAddress();
            // The geo query is built from the house number, road and postcode joined by spaces and
            // followed by z=12. setPackage then limits the intent to the Google Maps app.
            Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + address.getHouseNumber() + " " + address.getRoad() + " "
                    + address.getPostCode() + "?z=12");
            Intent mapsIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapsIntent.setPackage("com.google.android.apps.maps");
            startActivity(mapsIntent);
        } else if (action.equals(getString(R.string.pxabstractplannereventfragment_mark_as_started))) {
            // The mark is applied to the object returned by copy(), and that object is submitted;
            // the stored event itself is not marked here.
            PlannerEvents startedEvent = (PlannerEvents) event.copy();
            startedEvent.markStarted();
            EventActions.submit(startedEvent);
        } else if (action.equals(getString(R.string.pxabstractplannereventfragment_mark_as_finished))) {
            PlannerEvents finishedEvent = (PlannerEvents) event.copy();
            finishedEvent.markFinished();
            EventActions.submit(finishedEvent);
        } else if (action.equals(getString(R.string.pxabstractplannereventfragment_cancel))) {
            // Cancelling is not submitted here; instead a dialog fragment built from the stored
            // event is shown on the activity's fragment manager under a fixed tag.
            SlowTaskDialog.newInstance(event).show(
                    getPxActivity().getSupportFragmentManager(),
                    "px.mw.android._pxplannereventdetailsfragment_slow_task_progress");
        }
        setupButtons(event);
    }

    @Override
    public int getLayoutId() {
        return R.layout.pxplannereventdetailsfragment;
    }

    @Override
    public void setupState(Bundle savedInstanceState) {

    }

    @Override
    public void onEnter() {

    }

    @Override
    public void onLeave() {

    }

}
