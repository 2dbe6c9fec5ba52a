/*
 * Supplies shared behaviour for patient activities: the toolbar banner, the offline and
 * notification menu entries, popup sizing and saving the current patient. onCreateBuildSpecific
 * registers the activity with ApiClient and, when a background patient exists, adds a listener
 * that refreshes the banner; onDestroy undoes both under the same session check. Saving goes
 * through savePatientWithAction, which hands a SavePatientTask to BackgroundTaskFragment. After
 * the save, doPostSaveTasksOnUiThread carries out the chosen PostSaveAction on the UI thread.
 * dialogDismissedImpl and taskCompletedImpl return true only for the tag or command they handle.
 */
package px.mw.android.pat.screen;

import android.graphics.Color;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.ListPopupWindow;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.util.AndroidFileHelper;

import app.clinical.ApiClient;
import app.clinical.AppState;
import app.clinical.AttachmentData;
import app.clinical.BackgroundTaskFragment;
import app.clinical.CompletionCallback;
import app.clinical.DatabaseService;
import app.clinical.FileStore2;
import app.clinical.Logger;
import app.clinical.PatientUpdateListener;
import app.clinical.Session;
import app.clinical.SmartList;
import app.clinical.StringUtils;
import app.clinical.ThreadUtils;

/**
 * Base class for patient specific activities.
 *
 */
public abstract class PatientScreenBase extends BaseActivity {
	/**
	 * Prefix for tags owned by this activity family; the attachment-error tag is built from it.
	 */
	private static final String ACTIVITY_PREFIX = "px.mw.android.PxPatActivity.";
	private static final String DIALOG_TAG_ATTACHMENT_ERROR = ACTIVITY_PREFIX + "_attachment_error";

	/**
	 *  Create the options menu contents.
	 */
	public static void addNotificationsOption(Menu menu){
		// Returns without touching the menu when notifications are disabled, so callers can invoke
		// it unconditionally.
		if (!DatabaseService.getInstance().isNotificationsEnabled())
			return;

		MenuItem notificationItem = menu.add(R.string.pxspathomeactivity_notifications);
		notificationItem.setIcon(R.drawable.statusbar_notification_bell);
		notificationItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		notificationItem.setVisible(true);
	}

	/**
	 * Upper bound on popup width in pixels. createListPopup uses the smaller of this and the
	 * content width.
	 */
	private static final int POP_UP_MENU_WIDTH = 850;
	
	/**
	 * Kept in a field so that onDestroy removes the same instance it added. It refreshes the
	 * banner each time the patient update listener reports completion.
	 */
	private final CompletionCallback backgroundPatientListener = new CompletionCallback() {
		@Override
		public void onCompleted() {
			updateBanner();
		}			
	};
	
	public enum PostSaveAction {
		NOTHING,
		FINISH_ACTIVITY,
		GO_BACK;
	}

	/**
	 * NOTHING returns at once without posting anything. Other values are posted to the UI thread,
	 * where FINISH_ACTIVITY calls finish() and GO_BACK calls onBackPressed(), so the caller need
	 * not be on the UI thread.
	 */
	final void doPostSaveTasksOnUiThread(final PostSaveAction action) {
		if (action.equals(PostSaveAction.NOTHING))
			return;
		
		ThreadUtils.postToUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (action.equals(PostSaveAction.FINISH_ACTIVITY))
					finish();
				else if (action.equals(PostSaveAction.GO_BACK))
					onBackPressed();
				else Logger.logWarning("Unexpected PostPatientSaveAction: "+action);
				
			}
		});
	}
	
	/**
	 * Skipped when shouldAddToolbar() is false. The banner shows the session's viewing message and
	 * is hidden only when that message is null; an empty string still leaves it visible.
	 */
	private void updateBanner() {
		if (!shouldAddToolbar())
			return;
		PxTextView banner = (PxTextView)findView(R.id.pxtoolbarlayout_banner);
		
		String viewingMessage = Session.getViewingMessage();
		banner.setText(viewingMessage);
		ViewUtils.setVisibility(banner, viewingMessage != null);
	}
	
	/**
	 * Helper method for creating a pop up menu.
	 */
	public ListPopupWindow createListPopup(int height, View anchor) {
	
		// Both sizes come from the laid-out content view, so calling this before layout gives 0
		// for both. height arrives as a row count and is turned into pixels: 5 rows of 48 px give
		// 240, capped at the content height. Width is the content width capped at 850, so content
		// 1080 px wide yields an 850 px popup.
		View content = findView(R.id.pxtoolbarlayout_content);
		int itemHeight = (int)getResources().getDimension(R.dimen.pxlistitem_hieght);
		int width = content.getWidth();
		
		height = Math.min(height * itemHeight, content.getHeight());
		
		ListPopupWindow popup = new ListPopupWindow(this);
		popup.setAnchorView(anchor);
		
		popup.setHeight(height);
		popup.setWidth(Math.min(POP_UP_MENU_WIDTH, width));
		popup.setDropDownGravity(Gravity.END);
		popup.setModal(true);
		return popup;
	}
	
	/**
	 * Callback methods for the result.
	 */
	@Override
	public boolean dialogDismissedImpl(String dialogTag, int actionCommand) {
		// Marks only the attachment error dialog as handled; any other tag returns false.
		if(dialogTag.equals(DIALOG_TAG_ATTACHMENT_ERROR))
			return true;
		
		return false;
	}
	
	@Override
	protected void onCreateBuildSpecific() {
		// The listener is added only if a background patient exists at creation. onDestroy
		// re-checks the same condition to decide on removal, so the two checks must agree.
		if (Session.getBackgroundPatientRaw() != null){
			PatientUpdateListener.getInstance().addListener(backgroundPatientListener);
			updateBanner();
		}
		// Paired with removeObserver, which onDestroy calls before anything else.
		ApiClient.registerObserver(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pxpatactivity_menu, menu);
		
		// Tint the permanently offline icon red.
		MenuItem offline = menu.findItem(R.id.pxpatactivity_permanentlyoffline);
		offline.getIcon().setTint(Color.RED);
		
		MenuItem notificationItem = menu.findItem(R.id.pxpatactivity_notification);
		// Giving the notification item an action view makes it render the badge layout instead of
		// a plain icon.
		notificationItem.setActionView(R.layout.pximageview_withbadge);
		return true;
	}
	
	@Override
	protected void onDestroy() {
		ApiClient.removeObserver(this);
		
		if (Session.getBackgroundPatientRaw() != null)
			PatientUpdateListener.getInstance().removeListener(backgroundPatientListener);
		
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String menuItemTitle = BaseActivity.getMenuItemTitle(item);
		// Items are matched by title text against the permanently_offline string. Status 0 is the
		// value for which onPrepareOptionsMenu hides the item, so the menu is invalidated to
		// re-run that method. Any other status shows its error message, or nothing when the
		// message is null or empty, and both cases return true.
		if (menuItemTitle.equals(getString(R.string.permanently_offline))) {
			int offlineReason =  AppState.getPermanentOfflineStatus();
			if (offlineReason == 0) 
				invalidateOptionsMenu(); // Update menu.
			else {
				String message = AppState.getErrorMessage(offlineReason);
				if (!StringUtils.isNullOrEmpty(message))
					ViewUtils.showDialogOrDismiss(message, "px.mw.core.message_util.generic_dialog", "");
			}
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem offline = menu.findItem(R.id.pxpatactivity_permanentlyoffline);
		if (offline != null) {
			int currentDeviceStatus =  AppState.getPermanentOfflineStatus();
			// Visible only when the status is non-zero and AppState marks it displayable; status 0
			// hides the item without calling isDisplayableStatus. The null check covers menus that
			// lack this item.
			offline.setVisible(currentDeviceStatus != 0 && AppState.isDisplayableStatus(currentDeviceStatus));
		}

		return true;
	}

	
	@Override
	public void savePatient(boolean shouldFinsishAfterSaved) {
		// true maps to FINISH_ACTIVITY and false to NOTHING; GO_BACK is reachable only by calling
		// savePatientWithAction directly.
		savePatientWithAction(shouldFinsishAfterSaved ? PostSaveAction.FINISH_ACTIVITY : PostSaveAction.NOTHING);

	}
	
	public void savePatientAndFinishActivity() {
		savePatient(true);
	}
	
	public void savePatientWithAction(PostSaveAction action) {
		// The task only starts the session save. The post-save action runs later through
		// PostSaveRunnable.
		BackgroundTaskFragment.runTask(new SavePatientTask(this, action), getString(R.string.pxpatactivity_saving), 
				"SavePatientAndFinishActivity", this);
	}
	
	@Override
	public boolean taskCompletedImpl(Object returnObject, final String actionCommand) {
		// The returned object is cast without a check to a list of attachments, and a null pick
		// from FileStore2 is ignored. Any other command returns false and stays unhandled here.
		if (actionCommand.equals("px.mw.android.download_attachment")) {
			AttachmentData attachment = FileStore2.selectAttachment((SmartList<AttachmentData>)returnObject);
			if (attachment != null) {
				AndroidFileHelper.getFileUri(attachment);
			}
			return true;
		}
		
		return false;
	}

	
}
