/*
 * Provides a manual test screen whose buttons and menu items trigger one-off checks of app
 * features. Button actions arrive in onReceived as string ids, dispatched by string comparison;
 * unknown ids are logged as warnings. The branches re-notify the background patient, open screens,
 * run report and job tests, start an OpenID sign-in or set errors on views. Checkbox changes reach
 * onFilterChanged once onFragmentActivityCreated has registered this fragment as their data
 * listener. The getters and setters hold date, time, checkbox and code state, and setSelectedCode
 * logs each change.
 */
package px.mw.android.pat.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CheckBox;

import androidx.annotation.Nullable;
import androidx.work.ListenableWorker;

import java.util.ArrayList;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.jobService.PxJob;
import px.mw.android.jobService.PxJobScheduler;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.PxBaseFragment;
import px.mw.android.screen.TestActivity;
import px.mw.android.screen.login.PxSLockoutActivity;
import px.mw.android.screen.widget.PxButton;
import px.mw.android.screen.widget.PxCheckBox;
import px.mw.android.util.OpenIdLoginHelper;

import app.clinical.AbstractEventLink;
import app.clinical.AppLogger;
import app.clinical.BackgroundTaskFragment;
import app.clinical.BackgroundTasks;
import app.clinical.CacheReferencedReportsJob;
import app.clinical.Callable;
import app.clinical.CoderTestScreen;
import app.clinical.Consumer;
import app.clinical.DataConnectComponent;
import app.clinical.DatabaseService;
import app.clinical.DateSelection;
import app.clinical.DateTime;
import app.clinical.Dialogs;
import app.clinical.FilterChangeListener;
import app.clinical.Logger;
import app.clinical.Marker;
import app.clinical.Patient;
import app.clinical.Provider;
import app.clinical.ReadCode;
import app.clinical.Report;
import app.clinical.ReportService;
import app.clinical.SecureTextBuffer;
import app.clinical.Session;
import app.clinical.TestReportsScreen;
import app.clinical.ThreadUtils;
import app.clinical.ValueListener;

/**
 * Manual testing fragment.
 */
public final class TestFragment extends PxBaseFragment implements Marker, ValueListener,FilterChangeListener {

	/**
	 * onActivityResult checks this code to pick out the sign-in result started by startOpenIdTest.
	 */
	private static final int REQUEST_CODE_SIGN_IN = 1234;
	private DateTime date = DateTime.now();
	private DateTime time = DateTime.currentTime();
	private boolean cb1Checked = false, cb2Checked = false;
	private ReadCode selectedCode = null;

	/**
	 * TESTING: Re-retrieve patient.
	 */
	private void retrieveTestPatient() {
		Session.notifyHandler(Session.getBackgroundPatient(), "Testing");
	}

	private void openRunSqlScreen() {
		startActivityKeepingBackStack(PxSPatRunSqlActivity.class);
	}

	/**
	 * Runs in two stages. The provider first runs a cache job limited to fixed keys. The consumer
	 * then runs every report against the background patient with a fresh DateSelection, logging
	 * progress such as "Testing report 3 of 20", and shows a dialog when the loop ends.
	 */
	private void runAllReportTests(){
		BackgroundTasks.execute(new Provider() {
			@Override
			public Object get() {
				CacheReferencedReportsJob cacheJob = new CacheReferencedReportsJob();
				cacheJob.setFixedKeysOnly(true);
				cacheJob.runAndRecordResult();
				return null;
			}
		}, new Consumer() {
			@Override
			public void accept(Object ignored) {
				Patient patient = Session.getBackgroundPatient();
				DateSelection ds = new DateSelection();
				ArrayList<Report> allReports = Report.getAllReports();
				for (int i = 0; i < allReports.size(); i++) {
					Report report = allReports.get(i);
					Logger.log("Testing report " + (i + 1) + " of " + allReports.size() + " : " + report.getTitle());
					ReportService.runReport(patient, report, ds, false, false);
				}
				Dialogs.showLegacyDirect("All reports tested.");
			}
		}, "Test All Reports");
	}

	private void runEndedJobTest() {
		// Reschedules a job with id 5 every 15 minutes (1000 × 60 × 15 = 900000 ms) that needs
		// neither network nor a battery check. Its body logs a warning and reports failure.
		PxJobScheduler.getInstance().reschedule(new PxJob() {
			@Override
			protected ListenableWorker.Result runJob() {
				Logger.logWarning("Actually ran");
				return ListenableWorker.Result.failure();
			}

			@Override
			public int getJobId() {
				return 5;
			}

			@Override
			public long getIntervalMillis() {
				return 1000 * 60 * 15;
			}

			@Override
			public boolean isBatteryNotLowRequired() {
				return false;
			}

			@Override
			public boolean isNetworkRequired() {
				return false;
			}
		}, false);
	}
	
	private void startOpenIdTest() {
		OpenIdLoginHelper.startLoginFromFragment(this, REQUEST_CODE_SIGN_IN);
	}

	private void runReportsTest(){
		new TestReportsScreen().performAction();
	}

	@Override
	public void onFilterChanged(DataConnectComponent filter) {
		// Handles only PxCheckBox sources and ignores other filters. Checking the box sets a test
		// error; unchecking clears it by passing null.
		if (filter instanceof PxCheckBox) {
			CheckBox box = (PxCheckBox)filter;
			if (box.isChecked())
				box.setError("Testing error");
			else box.setError(null);
		}
	}

	@Override
	public void onReceived(String actionId) {
		// Ids are compared with equals against literal labels, so the first matching branch wins
		// and a null id would throw. "Test" runs an empty method and "Create Index" only logs.
		if (actionId.equals("Re-retrieve patient"))
			retrieveTestPatient();
		else if (actionId.equals("Run SQL"))
			openRunSqlScreen();
		else if (actionId.equals("Test"))
			doNothing();
		else if (actionId.equals("Lock out"))
			startActivityKeepingBackStack(PxSLockoutActivity.class);
		else if (actionId.equals("Create Index"))
			Logger.logWarning("Nothing to see here.");
		else if (actionId.equals("Drop Index")) {
			try {
				// Errors from the statement, such as a missing index on a second press, are caught
				// and logged rather than passed up.
				DatabaseService.getInstance().queryInt("DROP INDEX ReadCodeHierarchy_ChildCode",1);
			}catch(Exception ex) {
				Logger.logError(ex);
			}
		} else if (actionId.equals("Error on parent"))
			((PxButton)findView(R.id.pxspattestfragment_error_button_parent)).setError("Testing error");
		else if (actionId.equals("Error on me"))
			((PxButton)findView(R.id.pxspattestfragment_error_button_me)).setError("Testing error");
		else if (actionId.equals("Test PxEvent")) {
			// Calls isEventReadOnly on each dirty entity of the background patient and logs once
			// per entity. The return values are not kept.
			ArrayList<AbstractEventLink> dirty = Session.getBackgroundPatient().getDirtyEntities();
			for (int i = 0; i < dirty.size(); i++) {
				dirty.get(i).isEventReadOnly();
				Logger.log("test");
			}
		} else if (actionId.equals("Test new screen arch")) {
			CoderTestScreen.showWithCount(5);
		} else if (actionId.equals("Test OpenID")) {
			startOpenIdTest();
		} else if (actionId.equals("Test Ended Job")) {
			runEndedJobTest();
		} else if (actionId.equals("Test Reports")) {
			runReportsTest();
		}else if (actionId.equals("Test All Reports")) {
			runAllReportTests();
		} else Logger.logWarning("Unexpected actionCommand ["+actionId+"]");
	}

	/**
	 * Registers for both error checkboxes so their changes reach onFilterChanged.
	 */
	@Override
	public void onFragmentActivityCreated(Bundle savedInstanceState) {
		((PxCheckBox)findView(R.id.pxspattestfragment_error_checkbox_parent)).addDataListener(this);
		((PxCheckBox)findView(R.id.pxspattestfragment_error_checkbox_me)).addDataListener(this);
	}
	
	@Override
	public void buildOptionsMenu(Menu menu, MenuInflater inflater) {
		// Test2 is added disabled, so the Test2 branch of onMenuItemSelected only logs if the item
		// is ever pressed.
		menu.add("Test1");
		MenuItem disabled = menu.add("Test2");
		menu.add("EAS Test");
		disabled.setEnabled(false);
	}
	
	@Override
	public boolean onMenuItemSelected(MenuItem item) {
		// Test1 sleeps for 5000 ms as a background task and returns true. EAS Test starts its test
		// and then falls through to return false, as every other title does.
		String title = BaseActivity.getMenuItemTitle(item);
		if (title.equals("Test1")) {
			BackgroundTaskFragment.runTask(new Callable() {
				@Override
				public Object run() {
					Logger.log("I'm in the background");
					ThreadUtils.sleep(5000L);
					return null;
				}
			}, "Hey there", "px.mw.android.just_sleep", getPxActivity());
			
			return true;
		} else if (title.equals("Test2")) {
			Logger.logWarning("Shouldn't be able to press Test2!");
			return true;
		} else if (title.equals("EAS Test")) {
			TestActivity.runEasTest();
		}
		
		return false;
	}

	public boolean getCb1Checked() {
		return cb1Checked;
	}

	public boolean getCb2Checked() {
		return cb2Checked;
	}
	
	public DateTime getDate() {
		return date;
	}
	
	@Override
	public int getIconId() {
		return R.drawable.statusbar_utility;
	}
	
	@Override
	public int getLayoutResourceId() {
		return R.layout.pxspattestfragment;
	}

	public ReadCode getSelectedCode() {
		return selectedCode;
	}

	public DateTime getTime() {
		return time;
	}
	
	@Override
	public int getTitleId() {
		return R.string.pxspattestfragment_title;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
		// Only the sign-in request code is handled, and its callback logs the username text from
		// the secure buffer. Other codes log a warning.
		if (requestCode == REQUEST_CODE_SIGN_IN)
			OpenIdLoginHelper.handleAuthResponse(1, data, new Consumer<SecureTextBuffer>() {
				@Override
				public void accept(SecureTextBuffer secureUsername) {
					AppLogger.logInfo("Username from NHS Login: " + secureUsername.getText());
				}
			});
		else Logger.logWarning("Unexpected request code "+requestCode);
	}

	public void setCb1Checked(boolean cb1Checked) {
		this.cb1Checked = cb1Checked;
	}

	public void setCb2Checked(boolean cb2Checked) {
		this.cb2Checked = cb2Checked;
	}

	public void setDate(DateTime date) {
		this.date = date;
	}

	public void setSelectedCode(ReadCode selectedCode) {
		this.selectedCode = selectedCode;
		// Logs the code with its description, or "null" when the selection is cleared.
		Logger.log("Updated selection to " + (selectedCode != null ? selectedCode.getCodeAndDescription() : "null"));
	}

	public void setTime(DateTime time) {
		this.time = time;
	}

	/**
	 * Target of the "Test" action; its body is empty.
	 */
	private void doNothing() {
	}
}
