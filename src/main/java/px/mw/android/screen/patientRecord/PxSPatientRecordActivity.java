/*
 * Hosts the patient record screen without a navigation drawer. Setup picks the starting fragment
 * from an intent extra or falls back to the PatientRecordScreen default. It registers with the
 * EventBus using the value 4 until onDestroy, and fills the patient details fragment from the
 * current PatientSession. Closing goes through onCloseRequested, which asks before discarding
 * unsaved changes, then through closePatient, which saves and clears the loading state in a
 * callback. Menu items show warnings, test-patient status and card membership writing;
 * confirmation and discard dialogs return through onDialogButtonClicked. The back button is
 * blocked.
 */
package px.mw.android.screen.patientRecord;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.PxBaseActivity;
import px.mw.android.screen.PxScreen;
import px.mw.android.screen.PxSearchableFragment;
import px.mw.android.screen.patientRecord.template.PxTemplateRetrieveFragment;
import px.mw.android.util.BundleStore;
import px.mw.android.util.PxAppUtil;
import px.mw.android.util.PxLogger;

import tpp.ActionCallbacks;
import tpp.AttrReader;
import tpp.CardMembership;
import tpp.CardWriter;
import tpp.DataEvent;
import tpp.EventBus;
import tpp.ItemList;
import tpp.Notification;
import tpp.ObjectUtils;
import tpp.PatientRecordScreen;
import tpp.PatientSession;
import tpp.ProgressIndicator;
import tpp.ReferenceData;
import tpp.TaskType;

public class PxSPatientRecordActivity extends PxBaseActivity implements ActionCallbacks {

  ///////////////////////////////////////////////////////////
  /// 
  ///   PxBaseActivity implementation
  /// 
  ///////////////////////////////////////////////////////////
  @Override
  public int getLayoutResourceId() {
    return R.layout.pxspatientrecordactivity;
  }

  @Override
  protected int getScreenContainerId() {
    return R.id.pxspatientrecordactivity_screen;
  }

  @Override
  protected int getLinearLayoutId() {
    return R.id.pxspatientrecordactvitiy_linearlayout;
  }

  @Override
  public boolean hasNavigationDrawer() {
    return false;
  }
  
  @Override
  protected PxScreen createScreen() {
    return new PatientRecordScreen();
  }

  @Override
  protected boolean shouldPersistState() {
    return true;
  }

  @Override
  public void setupActivity(Bundle savedInstanceState) {
    super.setupActivity(savedInstanceState);

    // A fragment restored with the activity is reused; a new one is created below only when
    // needed.
    PatientRecordFragment fragment = this.getPatientFragment();

    String initialNode = this.getIntent().getStringExtra("px.mw.android.patient_record__activity.NODE_INITIAL");
    // The initial node applies only on a fresh start. After recreation from saved state, the
    // restored fragment is kept instead.
    if (savedInstanceState == null && !ObjectUtils.isEmpty(initialNode)) {
      fragment = (PatientRecordFragment) this.createFragment(initialNode, null, false, false);
    }
    // Falls back to the default PatientRecordScreen fragment when there is neither a restored
    // fragment nor one for the initial node.
    if (fragment == null) {
      fragment = this.createFragment(PatientRecordScreen.class, null, false, false);
    }

    // Paired with the unregister call in onDestroy, which uses the same value 4. Changing one
    // without the other leaves the registrations mismatched.
    EventBus.getInstance().register(this, 4);

    String apiError = this.getIntent().getStringExtra("px.mw.android.patient_record__activity.API_ERROR");
    // Reported only on a fresh start, so the same API error is not shown again when the activity
    // is recreated.
    if (savedInstanceState == null && !ObjectUtils.isEmpty(apiError)) {
      PxAppUtil.reportError(apiError);
    }

    TaskType taskType = PatientSession.current();

    // The cast requires the layout to hold a PxPatientDetailsFragment at this id. showPatient then
    // reads the session's TaskType directly.
    PxPatientDetailsFragment detailsFragment = (PxPatientDetailsFragment)this.getFragmentManager().findFragmentById(R.id.pxspatientrecordactvitiy_patientdetails);
    detailsFragment.showPatient(taskType);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  private PatientRecordFragment getPatientFragment() {
    return (PatientRecordFragment)this.getFragmentManager().findFragmentById(R.id.pxspatientrecordactivity_screen);
  }

  @Override
  public PxSearchableFragment getCurrentSearchableFragment() {
    // Returns null both when no fragment is present and when it is not searchable, since
    // instanceof is false for null.
    return (this.getPatientFragment() instanceof PxSearchableFragment) ? (PxSearchableFragment) this.getPatientFragment() : null;
  }

  @Override
  public boolean onAction(Object value, String id) {
    // Ids are compared ignoring case. Both recognised ids return true, even when the template
    // fragment is not showing; any other id returns false.
    if (id.equalsIgnoreCase("px.mw.android.template_retrieve")) {

      PatientRecordFragment fragment = this.getPatientFragment();
      // The item list reaches the fragment only when the template retrieve screen is current.
      // Otherwise the value is dropped, yet the action still counts as handled.
      if (fragment instanceof PxTemplateRetrieveFragment) {
        ((PxTemplateRetrieveFragment)fragment).setItemList((ItemList)value);
      }

    } else if (id.equalsIgnoreCase("px.mw.android.write_card_membership")) {

      CardWriter.write(this, value);

    } else { return false; }
    return true;
  }

  ///////////////////////////////////////////////////////////
  /// 
  ///   Screen life cycle
  /// 
  ///////////////////////////////////////////////////////////
  public void saveThenLeave() {
    // Final so the second callback notifies about this same task object, captured before the save
    // starts.
    final TaskType taskType = PatientSession.current();
    // Does nothing when no patient is loaded. The save passes true and two callbacks: the first
    // clears the loading state, the second posts a task notification with a null message.
    if (this.hasPatientLoaded()) {
      PatientSession.save(taskType, true, new Runnable() {
        @Override
        public void run() {
          PxSPatientRecordActivity.this.setLoading(false);
          PxSPatientRecordActivity.this.finishLoading();
        }
      }, new Runnable() {
        @Override
        public void run() {
          Notification.notifyTask(taskType, (String)null);
        }
      });
    }
  }

  public void onCloseRequested() {
    TaskType taskType = PatientSession.current();
    // Without a loaded patient the request is ignored, before the unsaved-changes check is
    // reached.
    if (!this.hasPatientLoaded()) { return; }

    if (taskType.hasUnsavedChanges()) {
      // This tag must match the one checked in onDialogButtonClicked, where the positive button
      // leads to closePatient.
      AttrReader.showDialog("px.mw.android.patient_record__activity.dialog_question_discard_patient",
        R.string.pxspatientrecordactivity_error_discard_patient_title,
        R.string.pxspatientrecordactivity_error_discard_patient_question,
        R.string.pxspatientrecordactivity_error_discard_positive,
        R.string.pxspatientrecordactivity_error_discard_negative);
    } else {
      this.closePatient(taskType);
    }
  }

  @Override
  protected void onDestroy() {
    EventBus.getInstance().unregister(this, 4);
    super.onDestroy();
  }

  public void closePatient(TaskType taskType) {
    // Passes false where saveThenLeave passes true. It supplies only the loading-state callback,
    // with no task notification.
    PatientSession.save(taskType, false, new Runnable() {
      @Override
      public void run() {
        PxSPatientRecordActivity.this.setLoading(false);
        PxSPatientRecordActivity.this.finishLoading();
      }
    });
  }

  public void launchApiActivity() {
    // Two checks guard the launch. Reference data must be available, checked with 9000, and at
    // least one installed app must handle the call. Each failure shows a message, hides the
    // progress indicator and returns before launching.
    if (!ReferenceData.isAvailable(9000)) {
      AttrReader.showError(this.getApplicationContext(), this.getString(R.string.pxspatientrecordactivity_error_no_reference_data));
      ProgressIndicator.hide();
      return;
    }

    if (!BundleStore.hasHandler(PxAppUtil.getInstalledApps(), false)) {
      AttrReader.showToast(this.getApplicationContext(), this.getString(R.string.pxspatientrecordactivity_error_no_apps_for_api_call));
      ProgressIndicator.hide();
      return;
    }

    this.launchActivity(PxApiCallActivity.class);
  }

  @Override
  public boolean onDialogButtonClicked(String tag, int buttonId) {
    if (tag.equals("px.mw.android.patient_record__activity.dialog_question_discard_patient")) {
      if (buttonId == DialogInterface.BUTTON_POSITIVE) {
        closePatient(PatientSession.current());
      }
      // A recognised tag returns true whichever button was pressed, so negative answers are
      // consumed here as well.
      return true;
    }
    // The card membership confirm dialog leads to writeCardMembership only on the positive button.
    if(tag.equals("px.mw.android.card_reader_membershippxcardreadermembership.confirmdialog")) {
      if(buttonId == DialogInterface.BUTTON_POSITIVE) {
        this.writeCardMembership();
      }
      return true;
    }

    return false;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Ids 3 and 5 are looked up again in onPrepareOptionsMenu and handleMenuItem. Both items start
    // hidden.
    MenuItem warnings = menu.add(Menu.NONE, 3, 0, R.string.actionbar_warnings);
    warnings.setIcon(R.drawable.statusbar_offlinerecord_light);
    warnings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    warnings.setVisible(false);

    MenuItem testPatient = menu.add(Menu.NONE, 5, 0, R.string.test_patient_notification_name);
    testPatient.setIcon(R.drawable.statusbar_testpatient_light);
    testPatient.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    testPatient.setVisible(false);

    // Added without an id, so handleMenuItem recognises it by comparing its title with the same
    // string resource.
    menu.add(R.string.pxcardreaderutil_write_details_to_membership_card);

    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    TaskType taskType = PatientSession.current();

    // With no current task both items stay hidden. The warnings item shows only when the warnings
    // are non-empty.
    menu.findItem(3).setVisible(taskType != null ? !ObjectUtils.isEmpty(taskType.getWarnings()) : false);
    menu.findItem(5).setVisible(taskType != null ? taskType.isTestPatient() : false);
    super.onPrepareOptionsMenu(menu);
    return true;
  }

  @Override
  public boolean handleMenuItem(MenuItem menuItem) {
    // The title is read for every item, although only the card-writing branch uses it.
    String writeCard = this.getItemTitle(menuItem);

    if (menuItem.getItemId() == 3) {
      TaskType taskType = PatientSession.current();
      if (taskType != null) {
        AttrReader.showToast(this, taskType.getWarnings());
      }
    } else if (menuItem.getItemId() == 5) {
      AttrReader.showToast(this, this.getString(R.string.test_patient_notification_message));
    } else if (writeCard.equals(this.getStringResource(R.string.pxcardreaderutil_write_details_to_membership_card))) {
      CardMembership.start();
    } else {
      return false;
    }
    return true;
  }

  ///////////////////////////////////////////////////////////
  /// 
  ///   Input and interaction
  /// 
  ///////////////////////////////////////////////////////////

  /**
   * Back navigation is not allowed here; a message is shown instead.
   */
  @Override
  public void onBackPressed() {
    PxLogger.log("Back");
    AttrReader.showMessage(this.getString(R.string.pxactivity_backbuttonerror));
  }

  ///////////////////////////////////////////////////////////
  /// 
  ///   Event handling
  /// 
  ///////////////////////////////////////////////////////////

  @Override
  public void onEvents(ItemList<? extends DataEvent> events) {
    // The base class handles the events first. The task refreshes only when a session task exists
    // and its pending changes are not null.
    super.onEvents(events);

    TaskType taskType = PatientSession.current();
    if (taskType == null) { return; }
    if (taskType.getPendingChanges() == null) { return; }

    taskType.refreshState();
  }

  ///////////////////////////////////////////////////////////
  /// 
  ///   Helpers
  /// 
  ///////////////////////////////////////////////////////////
  private void writeCardMembership() {
    // Reads the current task without a null check. It is reached from the positive button of the
    // card membership confirm dialog.
    TaskType taskType = PatientSession.current();
    CardMembership.writeDetails(this, taskType.getName(), taskType.getCardNumber());
  }
}
