/*
 * Shows the sign-up agreements page as a screen of its own, with a Save action. On Save, the
 * agreements fragment is validated, and if valid SignupManager saves the agreements and then calls
 * PxSPatLoginActivityMk2.continueLogin. Back leaves the app when this screen is the root of its
 * task.
 */
package px.mw.android.pat.screen.login;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.screen.PxSPatBaseActivity;

import tpp.AppSession;
import tpp.ApplicationControl;
import tpp.SignupManager;

public class PxSPatEulaBibAgreements extends PxSPatBaseActivity {

    /**
     * No fragment is added in code; onOptionsItemSelected expects one at
     * pxspateulabibagreements_fragment.
     */
    @Override
    public void onCreateContent(Bundle state) {

    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxspateulabibagreements;
    }




    @Override
    public boolean onCreateOptionsMenu(Menu menupar) {

        // The item has only a title, so it is recognised by comparing titles when it is selected.
        MenuItem menuItem = menupar.add(R.string.pxpatientrecordmenu_save);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.setVisible(true);
        return true;
    }
    @Override public final boolean onOptionsItemSelected(MenuItem item) {

        if (getMenuItemTitle(item).equals(getString(R.string.pxpatientrecordmenu_save))) {
            // Save the agreements only if they are valid
            PxSPatSignupAgreements patientRecordFragment = (PxSPatSignupAgreements) getSupportFragmentManager().findFragmentById(R.id.pxspateulabibagreements_fragment);
            // An invalid page still returns true, which consumes the press without saving.
            if (!patientRecordFragment.validate()) {
                return true;
            } else {
                SignupManager.saveAgreements(AppSession.getInstance(), new Runnable() {
                    @Override
                    public void run() {

                        // Login continues only inside the save callback, after the agreements have
                        // been saved.
                        PxSPatLoginActivityMk2.continueLogin();
                    }
                });
                return true;

            }

        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // As the root of its task there is no earlier screen, so Back exits the application
        // instead of finishing this activity.
        if(isTaskRoot()) {
            ApplicationControl.exitApplication();
        } else {
            super.onBackPressed();
        }
    }
}
