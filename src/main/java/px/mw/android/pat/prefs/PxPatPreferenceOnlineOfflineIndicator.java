package px.mw.android.pat.prefs;

import android.content.Context;
import android.os.Parcelable;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.prefs.PxPreferenceCallback;

import tpp.AppState;

/**
 * This class allows for displaying to the user if the application is online or offline
 */
public final class PxPatPreferenceOnlineOfflineIndicator extends PxSimpleAndroidInformationPreference implements PxPreferenceCallback {

	/**
	 * Construction and initialisation
	 * @param context		the activity context for working with Android
	 * @param args			to be used for string formatting for the text of this preference control
	 */
	public PxPatPreferenceOnlineOfflineIndicator(Context context, Object... args) {
		// The title reflects the connection state at construction time. refresh computes it again.
		super(context, getStatusStringId(), args);
	}
	
	/**
	 * Refresh the status string
	 */
	@Override
	public void refresh() {
		int statusStringId = getStatusStringId();
		// The status is looked up again on every refresh, so the text follows the current
		// connection.
		e(statusStringId);
	}

	/**
	 * @return the resource string id for the status of the app online/offline
	 */
	private static int getStatusStringId() {
		final int statusStringId;
		// An online connection takes priority over any connection status value.
		if(AppState.getConnection().isOnline())
		{
			statusStringId = R.string.pxspatsettingsactivity_diagnostics_online;
		}
		else {
			int status = AppState.getConnectionStatus();
			
			// Status 15 has its own offline text. Every other offline status shares the generic
			// one.
			if(status == 15)
			{
				statusStringId = R.string.pxspatsettingsactivity_diagnostics_offline_wifi;
			}
			else
			{
				statusStringId = R.string.pxspatsettingsactivity_diagnostics_offline;
			}
		}
		return statusStringId;
	}

	
	/**
	 * There is no state to restore for this preference, so this is left unimplemented
	 */
	@Override
	public void restoreState(Parcelable parcelable) {}


	/**
	 * There is no state to save for this preference, so this is left unimplemented
	 * @return null
	 */
	@Override
	public Parcelable saveState() { return null;}
	
}
