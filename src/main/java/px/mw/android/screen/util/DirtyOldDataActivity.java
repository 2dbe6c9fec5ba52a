/*
 * Screen that offers a choice between continuing offline and continuing online. Each button press
 * arrives in onReceived as a command string and is matched against the localized button labels.
 * Continuing offline goes straight back to logon. Continuing online first needs the permanent
 * offline status to read 5; it then resets the status to 0 and shows logon. Otherwise it shows an
 * error dialog, and dialogDismissedImpl claims that dialog's dismissal by its tag.
 */
package px.mw.android.screen.util;

import android.os.Bundle;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.OfflineAwareActivity;

import app.clinical.AppLogger;
import app.clinical.AppState;
import app.clinical.DialogDismissListener;
import app.clinical.LogonManager2;
import app.clinical.ValueListener;

public class DirtyOldDataActivity extends OfflineAwareActivity implements ValueListener, DialogDismissListener {
	// Leaves permanent offline mode and goes back to logon; shows an error if not in that mode.
	private boolean tryContinueOnline() {
		// Only status 5 lets the user go online; on any other value the status is left untouched
		// and the dialog tagged below is shown.
		if (AppState.getPermanentOfflineStatus() != 5) {
			ViewUtils.showErrorMessage(getString(R.string.pxsdirtyolddataactivity_error), "px.mw.android.pxsdirtyolddataactivity.errordialog");
			return false;
		} else {
			AppState.setPermanentOfflineStatus(0);
			LogonManager2.showLogonWithMessage();
			return true;
		}
	}

	// Handles the continue offline and continue online buttons.
	@Override
	public void onReceived(String command) {
		// Matching is by label text, so a button without an explicit action command still works,
		// because PxButton falls back to its visible text.
		if (command.equals(getString(R.string.pxsdirtyolddataactivity_continueofflinebutton))) {
			LogonManager2.showLogonWithMessage();
			finish();
		} else if (command.equals(getString(R.string.pxsdirtyolddataactivity_continueonlinebutton))) {
			// On failure the activity stays open, so the error dialog stays over this screen.
			if (tryContinueOnline())
				finish();
		} else AppLogger.reportMessage("Unexpected button pressed " + command);
	}

	/**
	 * Returns true only for the tag passed to showErrorMessage in tryContinueOnline, so the two
	 * literals must stay identical; any other tag returns false.
	 */
	@Override
	public boolean dialogDismissedImpl(String dialogTag, int returnedValue) {
		if (dialogTag.equals("px.mw.android.pxsdirtyolddataactivity.errordialog"))
			return true;
		else return false;
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.pxsdirtyolddataactivity;
	}

	@Override
	public void onCreateImpl(Bundle b) {
		((PxTextView) findViewById(R.id.pxsdirtyolddataactivity_unsaveddata)).setText(getString(R.string.pxsdirtyolddataactivity_unsavedpatients, String.valueOf(7)));
	}
}
