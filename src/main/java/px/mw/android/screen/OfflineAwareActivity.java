/*
 * Activity base that registers for API and database updates for its whole lifetime. It builds an
 * action bar that shows connection state, an offline-too-long notice, a rooted-device warning and,
 * in coder mode on a dev environment, a test screen entry. Menu items 6, 1 and 7 are added in
 * onCreateOptionsMenu and then shown or hidden in onPrepareOptionsMenu; both methods return early
 * under the same database and patient-app checks. onOptionsItemSelected is final, so subclasses
 * add items through handleExtraMenuItem. A static helper also routes to the starting screen chosen
 * from the user profile and the card driver.
 */
package px.mw.android.screen;

import android.view.Menu;
import android.view.MenuItem;

import px.and.utils.RootChecker;
import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.util.DebugEventLog;

import app.clinical.AppLogger;
import app.clinical.ApiClient;
import app.clinical.AppState;
import app.clinical.ColorUtil;
import app.clinical.ContactLogScreen;
import app.clinical.DatabaseService;
import app.clinical.LogonManager2;
import app.clinical.DateTime;
import app.clinical.Logger;
import app.clinical.Screen;
import app.clinical.ScreenRouter;
import app.clinical.StringHelper;
import px.mw.android.screen.util.ViewUtils;

public abstract class OfflineAwareActivity extends BaseActivity {
	
	/**
	 * Opens the contact log screen if the user profile requires it. Otherwise starts
	 * the card driver's launch screen or activity.
	 *
	 * @param resetBackStack set to true to clear the Activity back stack when loading the app screen
	 */
	public static void startAppScreen(boolean resetBackStack) {
		// The contact log takes precedence over the card driver's launch class.
		if(AppState.getUserProfile().isVendorExtendedSupport()) {
			ContactLogScreen.open();
			return;
		}
		Class launchActivity = LogonManager2.getCardDriver().getKeyClass();
		// A Screen class is built through its no-argument constructor and pushed onto the router;
		// any other class is started as an activity.
		if (Screen.class.isAssignableFrom(launchActivity)) {
			Screen newScreen = null;
			try {
				newScreen = (Screen) launchActivity.newInstance();
			} catch (IllegalAccessException ex) {
				Logger.logError(ex);
			} catch (InstantiationException ex) {
				Logger.logError(ex);
			}
			// If construction fails, both the exception and a warning naming the class are logged,
			// and no screen is opened.
			if (newScreen != null) {
				ScreenRouter.push(newScreen);
			} else {
				Logger.logWarning("Unable to construct a " + launchActivity);
			}
		} else {
			if (resetBackStack) {
				PxApplication.getCurrentActivity().startActivityNewTaskClearTop(launchActivity);
			} else {
				PxApplication.getCurrentActivity().startActivityReusingExisingInstanceWindingBackStack(launchActivity);
			}
		}
	}

	private void showOfflineTooLongNotice() {
		// The message shows the date of the item found by this type, followed by the general
		// offline-too-long text.
		DateTime referenceDate = AppState.findItemByType(12L).getDate();
		String result = String.format(getString(R.string.offline_too_long_last_online_with_date), referenceDate.toString()) + StringHelper.SEPARATOR;
        result += getString(R.string.offline_too_long_message);
        ViewUtils.showMessageText(result);
	}

	@Override
	public String getStringText(int stringId) {
		return getText(stringId).toString();
	}

	@Override
	protected void onCreateBuildSpecific() {
		ApiClient.registerObserver(this);
		// Each listener added here is removed in onDestroy with the same ids, so a change to one
		// list must be made in the other as well.
		DatabaseService.getInstance().addEntityListener(this, 0);
		DatabaseService.getInstance().addEntityListener(this, 37);
		DatabaseService.getInstance().addEntityListener(this, 11);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// When database 2 is absent or this is the patient app, no menu items are added.
		if (!DatabaseService.getInstance().hasDatabaseId(2)) {
			return true;
        }
		if (AppState.isPatientApp()) {
			return true;
		}
        // Id 6 starts hidden; onPrepareOptionsMenu shows it when ApiClient reports a review due.
        MenuItem menuItem = menu.add(Menu.NONE,
        	6,
			Menu.NONE,
        	R.string.offline_too_long_notification);
        menuItem.setIcon(R.drawable.statusbar_stopwatch_light);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menuItem.setVisible(false);
        // Id 1 is the connection status item, whose icon and visibility are set in
        // onPrepareOptionsMenu.
        menuItem = menu.add(Menu.NONE, 
        	1, 
			Menu.NONE,
			R.string.offline);
        menuItem.setIcon(R.drawable.ic_cloud_online_white);
        
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Id 7 is the rooted warning, shown only when RootChecker reports a rooted device.
		menuItem = menu.add(Menu.NONE,
			7,
			Menu.NONE,
			R.string.rooted);
		menuItem.setIcon(R.drawable.statusbar_error);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		if (AppState.isCoderMode() && AppState.isDevEnvironment()) {
			// Added without an id; onOptionsItemSelected recognises it by its title text.
			menu.add(R.string.action_test_activity);
		}
        
        return true;
    }

	@Override
	protected boolean activityRequiresRoleDbToBeInited() {
		return false;
	}

	@Override
	protected void onDestroy() {
		// Mirrors onCreateBuildSpecific, so the activity stops receiving notifications once it is
		// destroyed.
		ApiClient.removeObserver(this);
		DatabaseService.getInstance().removeEntityListener(this, 0);
		DatabaseService.getInstance().removeEntityListener(this, 37);
		DatabaseService.getInstance().removeEntityListener(this, 11);
		super.onDestroy();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem menuItem) {
		DebugEventLog.logMenuItem(menuItem);
		// The title is used to match items that have no fixed id.
		String menuItemText = BaseActivity.getMenuItemTitle(menuItem);

        // Fixed ids are checked first, then titles, then subclass handling, then the base class;
        // returning false leaves the item for a fragment to handle.
        if (menuItem.getItemId() == 1) {
			showOnlineOfflineStatus();
		} else if (menuItem.getItemId() == 6) {
			showOfflineTooLongNotice();
		} else if (menuItem.getItemId() == 7) {
			ViewUtils.showLongToast(getString(R.string.rooted_warning));
		} else if (menuItemText.equals(getStringText(R.string.action_test_activity))) {
			startActivityReusingExisingInstanceWindingBackStack(TestActivity.class);
		} else if (menuItemText.equals(getStringText(R.string.pxspatjournalactivity_search))) {
			//This should be handled by fragment, ignore;
			return false;
		} else if (handleExtraMenuItem(menuItem)) {
			//Do nothing
        } else if (super.onOptionsItemSelected(menuItem)) {
			return true;
		} else {
			AppLogger.logInfo("Unhandled menu item '" + menuItemText + "', id " + menuItem.getItemId() + ". This may be handled by a child fragment.");
			return false;
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!DatabaseService.getInstance().hasDatabaseId(2)) {
			return true;
        }
		// With suppressed device settings only the base preparation runs, and this activity's
		// items keep their previous visibility.
		if (AppState.getDeviceSettings().isSuppressed()) {
			return super.onPrepareOptionsMenu(menu);
		}
		if (AppState.isPatientApp()) {
			return true;
		}
		// findItem relies on onCreateOptionsMenu having added ids 6, 1 and 7, which it does only
		// after the same database and patient-app checks.
		MenuItem offlineTooLongItem = menu.findItem(6);
		offlineTooLongItem.setVisible(ApiClient.isReviewDue());

		MenuItem item = menu.findItem(1);
		item.setIcon(R.drawable.ic_offline_indicator_wifi);
		// A non-zero permanent offline status shows a red icon; otherwise a white icon appears
		// while the API is not online and ready; once it is online and ready, the item is hidden.
		if (AppState.getPermanentOfflineStatus() != 0) {
			item.getIcon().setTint(ColorUtil.RED);
			item.setVisible(true);
		} else if (!(ApiClient.isOnlineAndReady())) {
			item.getIcon().setTint(ColorUtil.WHITE);
			item.setVisible(true);
		} else {
			item.setVisible(false);
		}

		MenuItem rootedItem = menu.findItem(7);
		// The root check is repeated on every menu preparation, and coder mode is passed into it.
		boolean isDeviceRooted = RootChecker.isRooted(this,  AppState.isCoderMode());
		rootedItem.setVisible(isDeviceRooted);

        // The base result is ignored and true is returned, so the menu is always shown.
        super.onPrepareOptionsMenu(menu);
        return true;
    }

	@Override
	public void savePatient(boolean closePatient) {
		Logger.logWarning("Not implemented for the Clinical app.");
	}

	/**
	 * Hook for subclasses: returning true marks the item as handled, which makes
	 * onOptionsItemSelected return true as well.
	 */
	public boolean handleExtraMenuItem(MenuItem item) {
		return false;
	}
}
