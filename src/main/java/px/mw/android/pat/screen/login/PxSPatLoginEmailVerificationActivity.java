/*
 * Collects a verification code before the user is logged in and hands it back to the calling
 * activity. The title reads as SMS or email according to VerificationSettings. Next, from the
 * inflated menu, validates the verification fragment and, if valid, finishes with RESULT_OK and
 * the code in the result intent. Back resets the EventBus before the normal back handling.
 */
package px.mw.android.pat.screen.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.screen.PxSPatBaseActivity;

import tpp.EventBus;
import tpp.VerificationSettings;

public class PxSPatLoginEmailVerificationActivity extends PxSPatBaseActivity {

    @Override
    public void onCreateContent(Bundle state) {

        // The title is chosen once, at content creation, from VerificationSettings.usesSms.
        if(VerificationSettings.usesSms()) {
            setTitle(R.string.pxspatloginemailverificationactivity_titlesms);
        } else {
            setTitle(R.string.pxspatloginemailverificationactivity_titleemail);
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxspatloginemailverificationactivity;
    }

    /**
     * Lets this screen open without a logged-in session and without the navigation drawer.
     */
    @Override
    protected boolean isLoginRequired() {
        return false;
    }
    @Override
    protected boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menupar) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.pxspatloginemailverificationactivity_menu, menupar);
        return true;
    }

    @Override
    public void onBackPressed() {
        // The reset runs before the normal back handling.
        EventBus.reset();

        super.onBackPressed();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Next is matched by its menu id from the inflated menu resource; any other item goes to
        // the base class.
        if (item.getItemId() == R.id.pxspatloginemailverificationactivity_next) {
            this.submitVerification();
        }
        else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * Submit the entered information back to the parent activity
     */
    private void submitVerification(){

        // The fragment is looked up by id; invalid input returns early, so the activity stays open
        // and no result is set.
        PxSPatLoginEmailVerification verification = (PxSPatLoginEmailVerification)getSupportFragmentManager().findFragmentById(R.id.pxspatloginemailverificationactivity_fragment);
        if (!verification.validate()) {
            return;
        }

        Intent i = new Intent();
        // The caller reads the code from the EmailVerificationCode extra after receiving
        // RESULT_OK.
        i.putExtra("EmailVerificationCode", verification.getEmailVerificationCode());
        setResult(Activity.RESULT_OK, i);
        finish();

    }

    @Override
    public boolean onTaskFinished(Object result, String tag) {
        // SendEmailVerification results are consumed here with no further action.
        if(tag.equals("SendEmailVerification")) {
            return true;
        }

        return false;
    }
}
