/*
 * Switches to another patient's records after the switch screen opens. It reads the target
 * patient's uid from the intent and resolves the patient through the event bus. For a linked
 * patient it runs a DeleteDataManager from the current patient to the target. For an unlinked
 * patient it only requests access. Both paths restart into the drawer and show any returned error
 * in a dialog.
 */
package px.mw.android.pat.screen;

import android.content.Intent;
import android.os.Bundle;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.PxActivity;
import px.mw.android.util.BundleStore;

import tpp.Callback;
import tpp.DeleteDataManager;
import tpp.DrawableResolver;
import tpp.EventBus;
import tpp.FeatureFlags;
import tpp.MessageDialogs;
import tpp.ObjectUtils;
import tpp.Patient;

public class PxSwitchRecordsActivity extends PxActivity {

    @Override
    protected void refreshScreen() {

    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxswitchrecordsactivity;
    }



    @Override
    public void initialise(Bundle bundle) {
        Intent intent = getIntent();

        final String recordsOwnerUid = intent.getStringExtra("px.mw.android.PxSwitchRecordsActivity.EXTRA_DELETE_DATA_STAFF_UID");


        // The lookup result is used without a null check, so the uid extra must name a known
        // patient.
        Patient patientTo = (Patient) EventBus.getInstance().lookup(13, recordsOwnerUid);
        final Patient patientFrom = FeatureFlags.currentPatient();

        // Only a linked patient triggers the data switch. Success on that path is an empty error
        // string.
        if(patientTo.isLinked()) {
            DeleteDataManager deleteDataManager = new DeleteDataManager(patientFrom, patientTo, new Callback<String>() {
                @Override
                public void onComplete(String error) {
                    returnToDrawer(ObjectUtils.isEmpty(error));

                    if (!ObjectUtils.isEmpty(error))
                        MessageDialogs.show(error,
                                "px.mw.core.message_util.generic_dialog",
                                BundleStore.getString(R.string.pxerrordialog_error_title));
                }
            });
            deleteDataManager.start();
        }
        else{
            DeleteDataManager.requestAccess(patientTo,new Callback<String>() {
                @Override
                public void onComplete(String error) {
                    // Requesting access never counts as success, so the drawer is always opened
                    // with the navigation action extra on this path.
                    returnToDrawer(false);

                    if (!ObjectUtils.isEmpty(error))
                        MessageDialogs.show(error,
                                "px.mw.core.message_util.generic_dialog",
                                BundleStore.getString(R.string.pxerrordialog_error_title));
                }
            });

        }

    }

    /**
     * The intent is built from the activity DrawableResolver reports as current. The restart
     * itself goes through this activity. A false success adds navigation action 8 to the drawer
     * intent.
     */
    private void returnToDrawer(boolean  success)
    {
        final PxActivity activity = DrawableResolver.getCurrentActivity();
        Intent intent = new Intent(activity, PxSPatDrawerActivity.class);

        if(!success)
        {
            intent.putExtra("px.mw.android.PxSPatDrawerActivity.EXTRA_ID_NAVIGATION_ACTION", 8);
        }
        this.restartWith(intent);
    }

    /**
     * Busy changes, session changes and screen refreshes are deliberately ignored; this screen has
     * no content to update.
     */
    @Override
    public void onBusyChanged(boolean b) {

    }

    @Override
    protected void onSessionChanged() {

    }

    /**
     * No patient record is required, so this screen can open before the switch completes.
     */
    @Override
    protected boolean needsPatientRecord() {
        return false;
    }
}
