/*
 * Lets the user offer access to their record to a family member, identified by username and date
 * of birth. The two values sit in fields with public setters; the views are used only to show
 * error text. The add-family-member action runs validateAndConfirm, which checks both values and
 * shows a tagged confirmation dialog. A positive answer in onDialogResult runs sendAccessOffer,
 * which posts a RecordAccessOffer on a background task. handleShareResult turns the server status
 * into a failure message or a success dialog; closing the success dialog finishes the activity.
 */
package px.mw.android.pat.screen.family;

import android.content.DialogInterface;
import android.os.Bundle;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.screen.PxSPatBaseActivity;
import px.mw.android.screen.widget.PxDateSelector;
import px.mw.android.screen.widget.PxEditText;

import tpp.ActionListener;
import tpp.Analytics;
import tpp.AttrReader;
import tpp.BackgroundTask;
import tpp.DialogResultListener;
import tpp.EventDateTime;
import tpp.FeatureFlags;
import tpp.ObjectUtils;
import tpp.PatientServer;
import tpp.RecordAccessOffer;
import tpp.ServerResponse;
import tpp.TaskRunner;
import tpp.UsernameValidator;

public class PxSPatSearchFamilyActivity extends PxSPatBaseActivity implements ActionListener, DialogResultListener {
    /**
     * validateAndConfirm and sendAccessOffer read these fields, not the text in the views, so the
     * values must be set here before the action fires.
     */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public EventDateTime getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(EventDateTime dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    /**
     * Starts as an empty string and an empty date, so an untouched form fails validation rather
     * than meeting a null.
     */
    private String username = "";
    private EventDateTime dateOfBirth = EventDateTime.createEmpty();


    /**
     * Filled in onCreateContent and used only to set error text on a failed validation.
     */
    private PxEditText usernameField = null;
    private PxDateSelector dateOfBirthField = null;




    @Override
    public int getLayoutResourceId() {
        return R.layout.pxspatsearchfamilyactivity;
    }



    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        usernameField = (PxEditText) findView(R.id.pxspatsearchfamilyactivity_username);
        dateOfBirthField = (PxDateSelector) findView(R.id.pxspatsearchfamilyactivity_dob);


    }

    @Override
    public void actionPerformed(String actionCommand) {
        // The action is matched by its localised label; any other command is reported as an error
        // and ignored.
        if(actionCommand.equals(getString(R.string.add_family_member))){
            validateAndConfirm();
        } else {
            Analytics.reportError("Unexpected actionCommand: " + actionCommand);
        }

    }

    private void validateAndConfirm(){
        // All three checks always run, so each failing field shows its error at once; for example,
        // the user's own username with no date of birth sets both the username error and the date
        // error.
        String usernameValidationErrorMessage = UsernameValidator.validate(this.username);
        boolean valid = true;
        if(!ObjectUtils.isEmpty(usernameValidationErrorMessage)){
            usernameField.setErrorText(usernameValidationErrorMessage);
            valid = false;
        }
        // A username equal to the one FeatureFlags.getUsername returns is rejected with the
        // own-username message, even when it passed the format check.
        if(FeatureFlags.getUsername().equals(this.username)){
            usernameField.setErrorText(getString(R.string.pxspatsearchfamilyactivity_enter_own_username_error));
            valid = false;
        }
        if(this.dateOfBirth.isEmpty()){
            dateOfBirthField.setErrorText(getString(R.string.pxspatsearchfamilyactivity_enter_dateofbirth_error));
            valid = false;
        }

        if(valid) {
            // This dialog tag is matched in onDialogResult; the message is formatted with the
            // entered username.
            AttrReader.showConfirmDialog("px.mw.android.PxSPatSearchFamilyActivity.TAG_CONFIRMATION_DIALOG", getString(R.string.pxspatsearchfamilyactivity_confirm), getString(R.string.pxspatsearchfamilyactivity_confirm_message, this.username), getString(R.string.pxspatsearchfamilyactivity_share), getString(R.string.pxspatsearchfamilyactivity_cancel), -1L, null);
        }
    }

    @Override
    public boolean onDialogResult(String tag, int which) {
        if(tag.equals("px.mw.android.PxSPatSearchFamilyActivity.TAG_CONFIRMATION_DIALOG")) {
            // Only the positive button sends the offer; any other button just closes the dialog.
            if(which == DialogInterface.BUTTON_POSITIVE) {
                sendAccessOffer();
            }
        } else if(tag.equals("px.mw.android.PxSPatSearchFamilyActivity.TAG_REQUEST_SUCCESFUL")) {
            // Any button on the success dialog, which carries this tag, closes the screen.
            finish();
        } else {
            return super.onDialogResult(tag, which);
        }
        return true;
    }


    private void sendAccessOffer(){

        TaskRunner.runWithProgress(
                new BackgroundTask() {
                    @Override
                    public Object doInBackground() {
                        // username and dateOfBirth are read from the activity when the task runs
                        // in the background, not copied when it is created.
                        return PatientServer.offerRecordAccess( new RecordAccessOffer(username, dateOfBirth));
                    }
                }, getString(R.string.pxspatsearchfamilyactivity_waiting), "px.mw.android.offer_record_access",
                this);

    }

    @Override
    public boolean onTaskFinished(Object result, String tag) {
        if(tag.equals("px.mw.android.offer_record_access")) {
            handleShareResult((ServerResponse)result);
        } else {
            Analytics.reportError("Unexpected tag: " + tag);
            // An unknown tag is reported and returns false, so the caller knows it was not
            // handled.
            return false;
        }
        return true;
    }

    private void handleShareResult(ServerResponse result) {
        // Starts as the generic failure, which is what a null response shows.
        int errorMessageId = R.string.pxspatsearchfamilyactivity_sharing_failed;

        if(result != null) {
            // Status 0 clears the id as the success marker, 1 picks the offline message, and any
            // other value keeps the generic failure; for example, status 5 shows the generic
            // failure.
            switch (result.getStatus()) {
                case 0:
                    //success
                    errorMessageId = 0;
                    break;
                case 1:
                    //offline:
                    errorMessageId = R.string.pxspatsearchfamilyactivity_sharing_failed_offline;
                    break;
                default:
                    //other error
                    errorMessageId = R.string.pxspatsearchfamilyactivity_sharing_failed;
            }
        }

        // An id of 0 means no error here, so the success dialog takes the other branch.
        if (errorMessageId != 0){
            AttrReader.showMessage(getString(errorMessageId), "px.mw.core.message_util.generic_dialog");

        } else {
            // The success dialog carries the TAG_REQUEST_SUCCESFUL tag, so dismissing it reaches
            // onDialogResult and finishes the activity.
            AttrReader.showTitledMessage(getString(R.string.pxspatsearchfamilyactivity_sharing_success),
                    "px.mw.android.PxSPatSearchFamilyActivity.TAG_REQUEST_SUCCESFUL", getString(R.string.request_successful));
        }

    }

}
