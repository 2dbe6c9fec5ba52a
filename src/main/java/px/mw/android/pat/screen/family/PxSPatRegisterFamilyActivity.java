/*
 * Lets a signed-in user register a new patient by filling in a demographics form and pressing
 * Save. submitRegistration checks that the server is online and the form is valid. It copies the
 * form into a RegistrationRequest and sends it on a background task with a progress indicator.
 * onTaskFinished receives the server reply under the same tag. It shows an error for a non-zero
 * status, reports a returned validation message to analytics, and otherwise starts the session's
 * refresh task. The Home button goes back to the drawer screen.
 */
package px.mw.android.pat.screen.family;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.screen.PxSPatBaseActivity;
import px.mw.android.pat.screen.PxSPatDrawerActivity;
import px.mw.android.screen.PxActivity;

import tpp.Analytics;
import tpp.AppSession;
import tpp.AttrReader;
import tpp.BackgroundTask;
import tpp.DemographicsFragment;
import tpp.Log;
import tpp.ObjectUtils;
import tpp.PatientServer;
import tpp.RegistrationRequest;
import tpp.ServerResponse;
import tpp.TaskRunner;
import tpp.TaskType;
import tpp.ValidationResult;

public final class PxSPatRegisterFamilyActivity extends PxSPatBaseActivity {

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        // The fragment is added only on first creation; after a recreation the fragment manager
        // restores it itself, and adding it again would put a second copy in the same container.
        if (savedInstanceState == null){
            DemographicsFragment demographicsSection = new DemographicsFragment();
            demographicsSection.setLayoutPadding(false);
            addFragment(R.id.pxspatregisterfamilyactivity_demographics_section, demographicsSection);
        }
    }



    private void submitRegistration() {

        // The offline check comes first, so no validation errors are shown when the request could
        // not be sent anyway.
        if(!PatientServer.isOnline()) {
            AttrReader.showNotice(this.getString(R.string.pxspatregisterfamilyactivity_offline));
            return;
        }

        if (!isDemographicsValid()) return;

        // The form is read into a TaskType and then wrapped in a RegistrationRequest, which is
        // captured by the background task below.
        TaskType temporaryReq = buildRegistrationRequest();
        final RegistrationRequest registration = new RegistrationRequest(temporaryReq);


        // The tag passed here must equal the one tested in onTaskFinished, or the reply is never
        // handled.
        TaskRunner.runWithProgress(
                new BackgroundTask() {
                    @Override
                    public Object doInBackground() {
                        return PatientServer.registerPatient(registration);
                    }
                },
                this.getString(R.string.pxspatregisterfamilyactivity_registering)
                , "px.mw.android.patient_registration_register",
                this);
    }

    private TaskType buildRegistrationRequest() {

        TaskType temporaryReq = new TaskType();
        temporaryReq.initialise();

        // Looks up the fragment by the container id it was added to in onCreateContent, so it
        // relies on that fragment being present.
        DemographicsFragment demographicsSection = (DemographicsFragment) this.getSupportFragmentManager().findFragmentById(R.id.pxspatregisterfamilyactivity_demographics_section);
        demographicsSection.writeTo(temporaryReq);

        return temporaryReq;

    }

    private boolean isDemographicsValid() {
        //Check if validation rules are satisfied.
        DemographicsFragment demographicsSection = (DemographicsFragment)getSupportFragmentManager().findFragmentById(R.id.pxspatregisterfamilyactivity_demographics_section);
        // The whole check is the fragment's own validate result.
        if (!demographicsSection.validate()) {
            return false;
        }
        return true;

    }

    @Override
    public boolean onTaskFinished(Object result, String tag){

        if (tag.equals("px.mw.android.patient_registration_register")) {
            ServerResponse response = (ServerResponse) result;
            //If the status is not 0, we display an error
            if (response.getStatus() != 0) {
                AttrReader.showError(R.string.pxspatregisterfamilyactivity_error_registering);
                return true;
            }

            // On status 0 the payload is a ValidationResult; an empty error message is the only
            // case that goes on to the refresh.
            ValidationResult status = (ValidationResult)response.getResult();
            String errorMessage = status.getErrorMessage();
            if (!ObjectUtils.isEmpty(errorMessage)) {
                String err = "Unexpected validation error: " + errorMessage;
                Analytics.reportError(err);
                return true;
            }


            // Starts the app session's refresh task with this activity as listener.
            TaskRunner.start(AppSession.getInstance().getRefreshTask(),this);
            return true;
        }

        // Returning false tells the caller this tag was not handled here.
        return false;
    }

    private void returnToDrawer(){
        Log.warn("Untested code - Test that the back button works as expected");

        Intent i = new Intent(this, PxSPatDrawerActivity.class);
        // Passes navigation action 8 under the drawer's extra key for the drawer screen to act on.
        i.putExtra("px.mw.android.PxSPatDrawerActivity.EXTRA_ID_NAVIGATION_ACTION", 8);
        returnTo(i);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menupar) {
        // The item is created with a title only and no id, so onOptionsItemSelected has to
        // recognise it by comparing titles.
        MenuItem menuItem = menupar.add(R.string.save);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(PxActivity.getMenuItemTitle(item).equals(this.getString(R.string.save))) {
            this.submitRegistration();
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        // Returning true marks the Save press as consumed.
        return true;
    }

    @Override
    protected void onHomePressed() {
        this.returnToDrawer();
    }


    @Override
    public int getLayoutResourceId() {
        return R.layout.pxspatregisterfamilyactivity;
    }

}
