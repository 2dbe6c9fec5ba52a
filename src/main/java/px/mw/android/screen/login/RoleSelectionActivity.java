/*
 * Lets a signed-in user pick a staff role from organisations handed over by key through
 * AppContextHelper, then authenticates that role and moves on. StaffRole.splitByLocalDatabase
 * splits the roles into two sections, each under its own header. The list is rebuilt whenever the
 * show-all checkbox changes. Choosing a role runs LogonManager2.resolveLogin as a slow task. On
 * DO_NOT_RESET_STATE, an unsaved-data warning and then an unsaved-patient message may appear
 * before proceedAfterSelection picks the next screen. When exactly one role exists and PIN setup
 * is unavailable, that role is authenticated without waiting for a choice.
 */
package px.mw.android.screen.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.OfflineAwareActivity;
import px.mw.android.screen.util.DirtyOldDataActivity;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.screen.widget.PxRecyclerView;
import px.mw.android.util.AppContextHelper;

import app.clinical.AppLogger;
import app.clinical.AppState;
import app.clinical.CallbackAction;
import app.clinical.Callable;
import app.clinical.DataConnectComponent;
import app.clinical.FilterChangeListener;
import app.clinical.LogonManager2;
import app.clinical.Logger;
import app.clinical.Organisation;
import app.clinical.Pair;
import app.clinical.Patient;
import app.clinical.Preference2;
import app.clinical.PinLogon;
import app.clinical.SecureTextBuffer;
import app.clinical.SessionManager;
import app.clinical.SmartList;
import app.clinical.StaffRole;
import app.clinical.StateResetMode;

public class RoleSelectionActivity extends OfflineAwareActivity implements FilterChangeListener {
    private SmartList<Organisation> organisations = null;
    private boolean canSetupPin = false; // Whether PIN logon can be set up with the supplied credentials
    private boolean showAll = false; // Whether "show all" is checked

    private SmartList<RoleListItem> buildRoleItems() {
        SmartList<RoleListItem> ret = new SmartList<>();
        // The first list fills the primary section and the second the secondary one. Both headers
        // are added even when a list is empty, so the result always has at least two items.
        Pair<SmartList<StaffRole>, SmartList<StaffRole>> selectableRoles = StaffRole.splitByLocalDatabase(organisations, showAll);
        ret.add(RoleListItem.createHeader(true));
        for(int i = 0; i < selectableRoles.getFirst().size(); ++i) {
            ret.add(RoleListItem.createRole(selectableRoles.getFirst().get(i), true));
        }
        ret.add(RoleListItem.createHeader(false));
        for(int i = 0; i < selectableRoles.getSecond().size(); ++i) {
            ret.add(RoleListItem.createRole(selectableRoles.getSecond().get(i), false));
        }
        return ret;
    }

    private void proceedAfterSelection() {
        // With cached data present the user goes to DirtyOldDataActivity in a new, cleared task;
        // otherwise the logon flow is shown. Either way this screen closes.
        if(AppState.hasCachedData()) {
            startActivityNewTaskClearTop(DirtyOldDataActivity.class);
        } else {
            LogonManager2.showLogonWithMessage();
        }
        finish();
    }

    private void reloadRoleList() {
        SmartList<RoleListItem> roleItems = buildRoleItems();
        showRoleList(roleItems);
    }

    private void showRoleList(SmartList<RoleListItem> roleItems) {
        RecyclerView roleListRecyclerView = (RecyclerView) findView(R.id.pxsroleselectionactivity_list);
        // A new adapter is built on every reload, so a checkbox change replaces the whole list
        // rather than updating rows.
        roleListRecyclerView.setHasFixedSize(true);
        RoleSelectionAdapter adapter = new RoleSelectionAdapter(this, roleItems, organisations);
        roleListRecyclerView.setAdapter(adapter);
    }

    private void checkUnsavedData() {
        // Item 20 is read as a boolean that defaults to true. Once dialogDismissedImpl has stored
        // false, this skips the dialog and goes straight to the patient check.
        if(AppState.getItemFlag(20L, true)) {
            ViewUtils.showDialogWithButtons(
                    DIALOG_UNSAVED_DATA_WARNING,
                    R.string.pxerrordialog_info_title,
                    R.string.pxsroleselectionactivity_android_unsaved_data_warning,
                    R.string.pxerrordialog_dont_show_again,
                    R.string.pxerrordialog_ok
            );
        } else {
            checkPatientNotSaved();
        }
    }

    private void checkPatientNotSaved() {
        // When present, item 21 holds a patient uid as its string value.
        Preference2 p = AppState.findItemByType(21L);
        if(p == null) {
            proceedAfterSelection();
            return;
        }

        Patient lastEditingPatient = Patient.loadByUid(p.getString());
        // A uid that no longer loads a patient is dropped, and the flow continues without any
        // message.
        if(lastEditingPatient == null) {
            AppState.removeItem(p);
            proceedAfterSelection();
            return;
        }

        // proceedAfterSelection is not called here. It runs when this message is dismissed,
        // through the DIALOG_PATIENT_NOT_SAVED branch of dialogDismissedImpl.
        ViewUtils.showErrorMessage(
                getString(R.string.pxsroleselectionactivity_patient_not_saved, lastEditingPatient.getCorrespondenceName()),
                DIALOG_PATIENT_NOT_SAVED
        );
        // The item is removed straight away, so a later pass through this method will not show the
        // message again for the same uid.
        AppState.removeItem(p);
    }

    @Override
    public void onFilterChanged(DataConnectComponent dci) {
        // Only the show-all checkbox is registered in onCreateImpl, so any other component is
        // reported.
        if(dci.equals(findView(R.id.pxsroleselectionactivity_checkbox_showall))) {
            reloadRoleList();
        } else {
            AppLogger.reportMessage("Unexpected dci " + dci);
        }
    }

    @Override
    public boolean dialogDismissedImpl(String tag, int button) {
        if(tag.equals(DIALOG_UNSAVED_DATA_WARNING)) {
            // Only the positive button turns the warning off. With either button the flow moves on
            // to the patient check.
            if(button == AlertDialog.BUTTON_POSITIVE) {
                Preference2 p = AppState.findOrCreateItem(20L);
                p.setBoolean(false);
                AppState.saveItem(p);
            }
            checkPatientNotSaved();
            return true;
        }
        if(tag.equals(DIALOG_PATIENT_NOT_SAVED)) {
            proceedAfterSelection();
            return true;
        }
        return super.dialogDismissedImpl(tag, button);
    }

    public boolean getShowAll() {return showAll;}
    public void setShowAll(boolean flag) {showAll = flag;}

    public void authenticateRole(final StaffRole role, final Organisation organisation) {
        // If validateMobileWorking returns false, nothing is started and the user stays on this
        // screen.
        if(!organisation.validateMobileWorking()) {return;}
        // The task's result is handled in taskCompletedImpl under TASK_ROLE_SELECT.
        BaseActivity.runSlowTaskIfNotAlreadyRunning(
                new CallbackAction(
                        getString(R.string.pxsroleselectionactivity_authenticating),
                        new Callable() {
                            @Override
                            public Object run() {
                                AppLogger.logInfo("role = " + role.getUniqueId());
                                return LogonManager2.resolveLogin(role, organisation);
                            }
                        }
                ),
                getFragmentManager(),
                TASK_ROLE_SELECT
        );
    }

    @Override
    public void onBackPressed() {
        // Back does not call super. It logs the session out instead of returning to the previous
        // screen.
        SessionManager.logout();
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        String orgKey = null;
        SecureTextBuffer credentials = null;
        // On first creation the intent supplies the organisations key and the credentials. After
        // recreation the bundle supplies the key and both flags, and credentials stay null.
        if(savedInstanceState == null) {
            Intent intent = getIntent();
            orgKey = intent.getStringExtra(INTENT_ORGS);

            credentials = (SecureTextBuffer) AppContextHelper.getIntentValue(INTENT_CREDENTIALS, intent);
            canSetupPin = PinLogon.isPinLogonAvailable(credentials);
        } else {
            orgKey = savedInstanceState.getString(BUNDLE_ORGS);
            showAll = savedInstanceState.getBoolean(BUNDLE_SHOW_ALL);
            canSetupPin = savedInstanceState.getBoolean(BUNDLE_CAN_SETUP_PIN);
        }
        // The key is used to take the organisations out of the AppContextHelper store.
        // onSaveInstanceState stores them again and saves the key it gets back.
        organisations = (SmartList<Organisation>) AppContextHelper.removeObject(orgKey);
        Logger.log("retrieved organisations with key [" + orgKey + "]: " + (organisations != null ? SmartList.join(organisations, ",") : "null"));
        // A null list is only logged, and the screen still builds its list from it.
        if(organisations == null) {
            Logger.logWarning("null organisations, savedInstanceState = [" + savedInstanceState + "]");
        }
        SmartList<RoleListItem> roleItems = buildRoleItems();

        // buildRoleItems always adds two headers, so a size of 3 means exactly one role, as in
        // [header, role, header] or [header, header, role]. The loop finds that role as the only
        // item with a non-null role. When canSetupPin is true, the role is not picked
        // automatically.
        if(!canSetupPin && roleItems.size() == 3) {
            for(int i = 0; i < roleItems.size(); ++i) {
                StaffRole role = roleItems.get(i).getRole();
                if(role != null) {
                    authenticateRole(role, Organisation.findByOdsId(role.getOrgId(), organisations));
                    break;
                }
            }
        }

        showRoleList(roleItems);
        PxRecyclerView roleListRecyclerView = (PxRecyclerView) findView(R.id.pxsroleselectionactivity_list);
        roleListRecyclerView.setEmptyView((PxTextView) findView(R.id.pxsroleselectionactivity_empty_textview_roles));
        addDataChangeListener(R.id.pxsroleselectionactivity_checkbox_showall, this);

        // PIN logon details are stored only on first creation, because credentials are not
        // restored from a bundle.
        if(credentials != null) {
            PinLogon.storePinLogon(credentials);
        }
    }

    @Override
    protected void onDestroy() {
        removeDataChangeListener(R.id.pxsroleselectionactivity_checkbox_showall, this);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The organisations are kept in the AppContextHelper store rather than in the bundle. Only
        // the returned key is saved, and onCreateImpl uses it to take them out again.
        String key = AppContextHelper.storeObject(organisations);
        outState.putString(BUNDLE_ORGS, key);
        outState.putBoolean(BUNDLE_SHOW_ALL, showAll);
        outState.putBoolean(BUNDLE_CAN_SETUP_PIN, canSetupPin);
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxsroleselectionactivity;
    }

    @Override
    public boolean shouldShowUpdateDialog() {
        return false;
    }

    @Override
    public boolean taskCompletedImpl(Object result, String tag) {
        if(tag.equals(TASK_ROLE_SELECT)) {
            // Any mode other than DO_NOT_RESET_STATE leads to no further navigation from here, yet
            // the tag is still reported as handled.
            StateResetMode mode = (StateResetMode) result;
            if(mode == StateResetMode.DO_NOT_RESET_STATE) {
                checkUnsavedData();
            }
            return true;
        }
        return false;
    }

    private static final String DIALOG_UNSAVED_DATA_WARNING = "px.mw.android.role_selection.unsaved_data_warning";
    private static final String DIALOG_PATIENT_NOT_SAVED = "px.mw.android.role_selection.patient_not_saved";
    private static final String INTENT_ORGS = "px.mw.android.role_selection.intent_orgs";
    private static final String BUNDLE_ORGS = "px.mw.android.role_selection.bundle_orgs";
    private static final String BUNDLE_SHOW_ALL = "px.mw.android.role_selection.show_all";
    private static final String BUNDLE_CAN_SETUP_PIN = "px.mw.android.role_selection.can_setup_pin_authentication";
    private static final String INTENT_CREDENTIALS = "px.mw.android.role_selection.intent_credentials";
    private static final String TASK_ROLE_SELECT = "px.mw.android.auth_role_select";
}
