package px.mw.android.pat.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationResult;

import java.util.List;

import px.mw.android.pat.screen.prefs.PxPatPreferenceEnableLocationTracking;

import tpp.AppState;
import tpp.DrawableResolver;
import tpp.EventDateTime;
import tpp.EventQueue;
import tpp.GpsFixEvent;
import tpp.Log;
import tpp.ObjectUtils;
import tpp.PersistentStore;
import tpp.ServiceManager;

/**
 * Receiver that both registers for location updates and receives them. Instances are created on
 * demand, so any state kept across calls must be static.
 */
public class PxLocationTracker extends BroadcastReceiver {
	/**
	 * Set by startTrackingWithFix and cleared once a fix is queued or the start fails. It is
	 * static, so it lasts across receiver instances in one process only.
	 */
	private static boolean firstFixPending = false;

    /**
     * Field bits passed when creating the event date/time
     */
    private static final byte UNUSED_EVENTDATETIME_BITS = 0;

	/**
	 * The implementation is chosen at each start. stopTracking removes both kinds of registration
	 * because which one was started is not recorded.
	 */
	private static PxLocationTracker createTracker() {
		// Check for presence of google play services. If available then we use this.
		// If not available then use default android location management.
		if(isPlayServicesAvailable(DrawableResolver.getInstance())) {
			Log.info("Using google play services for location tracking.");
			return new PxPlayServicesLocationTracker();
		}
		else {
			Log.info("Using android location API for location tracking.");
			return new PxLocationTracker();
		}
	}

	private static boolean isPlayServicesAvailable(Context context) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

    /**
     * Returns a LocationManager from the given context.
     *
     * @param context
     *            the context to use to get the LocationManager
     * @return the location manager for the context
     */
    private LocationManager getLocationManager(Context context) {
        return (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Request updates from the location manager for the given context.
     *
     * @param context
     *            the context to use.
     */
	@SuppressLint("MissingPermission")
    protected void requestUpdates(Context context) {
    	// Fine accuracy, with a minimum distance of 0, so only the interval limits how often
    	// updates arrive.
    	Criteria criteria = createCriteria();
        // This intent must be equal to the one built in removeUpdates, or removal would not find
        // this registration.
        PendingIntent pendingIntent = createPendingIntent(context);
        getLocationManager(context)
                .requestLocationUpdates(
						getUpdateInterval(),
                        LOCATION_UPDATE_DISTANCE_MINIMUM,
                        criteria, pendingIntent);
	}

    /**
     * Remove updates from the location manager for the given context.
     * 
     * @param context
     *            the context to use.
     */
    protected void removeUpdates(Context context) {
        // This is an equal PendingIntent (same target, action and request code), so it removes the
        // registration made by requestUpdates.
        PendingIntent pendingIntent = createPendingIntent(context);
        getLocationManager(context).removeUpdates(pendingIntent);
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		// Location registrations do not survive a reboot or an app update, so tracking is
		// registered again here.
		if (action.equals(Intent.ACTION_BOOT_COMPLETED) ||
				action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
			// The stored staff id is used because no user may be logged in at boot.
			startForUser(context, PersistentStore.getInstance().getStaffId());
		}
		else if(action.equals(ACTION_PROCESS_LOCATION)) {
			handleLocationIntent(intent);
		}
		else {
			Log.error("Unexpected action: " + action);
		}
	}

	/**
	 * Handle a received location intent, which may be GooglePlayService
	 * LocationResults or native location.
	 */
	private void handleLocationIntent(Intent intent) {
		// Play Services results are checked first; otherwise the native LocationManager extra is
		// used. An intent with neither is ignored.
		if(LocationResult.hasResult(intent)) {
			LocationResult result = LocationResult.extractResult(intent);
			List<Location> locations = result.getLocations();
			// A batch may hold several locations. Only the first one processed can take the
			// first-fix mark.
			for(int i = 0; i < locations.size(); i++) {
				Location location = locations.get(i);
				Log.info("New location: " + location.toString());
				processLocation(intent, location);
			}
		}
		else {
			if(intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
				Location location = (Location)intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
				Log.info("New location: " + location.toString());
				processLocation(intent, location);
			}
		}
	}

	/**
	 * Process a newly received location.
	 */
	private void processLocation(Intent intent, Location location) {
		long timeMillis = location.getTime();
		double latitude = location.getLatitude();
		double longitude = location.getLongitude();
		// Accuracy is truncated to whole metres, e.g. 12.7 becomes 12.
		int accuracy = (int)location.getAccuracy();

        EventDateTime eventDateTime = EventDateTime.create(UNUSED_EVENTDATETIME_BITS, timeMillis);

		// If the service manager isn't available yet, store the location
		// so that it can be sent later.
		if(ServiceManager.getInstance() == null) {
			PersistentStore.getInstance().storeLocation(eventDateTime, latitude, longitude, accuracy);
		}
		else {
			GpsFixEvent gpsFix = GpsFixEvent
					.create(latitude, longitude, accuracy, eventDateTime);

			//Check if this is the first GPS fix since tracking was started, and if so set
			//appropriate flag
			if (firstFixPending) {
				gpsFix.markFirstFix();
				firstFixPending = false;
			}

            // Queue the event
            EventQueue.add(gpsFix, true);
		}
	}

	/**
	 * This action represents receipt of a new location update and should be processed.
	 * The intent should contain a location object as an extra as Location or LocationResult
	 */
	public static final String ACTION_PROCESS_LOCATION = "PxLocationTracker.ACTION_PROCESS_LOCATION";

    /**
     * Create a pending intent for use by the location manager.
     *
     * @param context
     *            the context to use
     * @return the pending intent
     */
    protected PendingIntent createPendingIntent(Context context) {
        // The target is always this class, even for the Play Services subclass. Request code 0
        // with FLAG_UPDATE_CURRENT reuses a single PendingIntent, so there is one registration.
        Intent intent = new Intent(context, PxLocationTracker.class);
        intent.setAction(ACTION_PROCESS_LOCATION);
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Create a criteria for the location manager requests.
     * 
     * @return the criteria.
     */
    private Criteria createCriteria() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        return criteria;
    }

    /**
     * Get the update interval to use for location requests.
     * 
     * @return the interval in milliseconds
     */
	protected long getUpdateInterval() {
	    // This is read only when updates are requested. A change to the setting takes effect after
	    // restartTracking.
	    if (AppState.isFrequentLocationUpdatesEnabled()){
	       return LOCATION_UPDATE_INTERVAL_FREQUENT;
	    } else {
	       return LOCATION_UPDATE_INTERVAL;
	    }
	}

	/**
	 * Stop any existing updates and then request updates. This is a convenience
	 * method for when the interval needs to be changed.
	 * 
	 * @return true iff tracking was started
	 */
	public static boolean restartTracking() {
		// The old registration is removed first, so the new interval replaces it instead of adding
		// a second request.
		stopTracking();
		return startForCurrentUser();
	}

	/**
	 * Request location updates for the current user, if any, if the preference
	 * has been set and if we have permission to do so.
	 * 
	 * @return true iff tracking was started
	 */
	private static boolean startForCurrentUser() {
		String staffId = AppState.getCurrentUser().getStaffId();
		return startForUser(DrawableResolver.getInstance(),
				staffId);
	}

	/**
	 * Request location updates for a given staff member, if the preference has
	 * been set and if we have permission to do so.
	 *
	 * @param context
	 *            Android context.
	 * @param staffId
	 *            the staff member id
	 * @return true iff tracking was started
	 */
	public static boolean startForUser(Context context, String staffId) {
		// The checks run in order: staff id, then preference, then permission. Any failure returns
		// false without touching an existing registration.
		if (ObjectUtils.isEmpty(staffId)) {
			Log.info("Not starting location tracking as I don't have a staff member");
			return false;
		}

		if (!PxPatPreferenceEnableLocationTracking.isLocationTrackingEnabled(
				context, staffId)) {
			Log.info("Not starting location tracking as the preference isn't enabled for staff member "
							+ staffId);
			return false;
		}
		// Only fine location permission is checked.
		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Log.info("Not starting location tracking as I don't have permission");
			return false;
		}
		PxLocationTracker tracker = createTracker();
		tracker.requestUpdates(context);
		return true;
	}

    /**
     * Stop updates for the current location.
     */
    public static void stopTracking() {
        // The native registration is always removed. The Play Services one is also removed when
        // that service is available.
        Context context = DrawableResolver.getInstance();
    	new PxLocationTracker().removeUpdates(context);
        if(isPlayServicesAvailable(context)) {
        	Log.info("Stopping GooglePlayServices location tracking");
        	new PxPlayServicesLocationTracker().removeUpdates(context);
        }
    }

	/**
	 * Restart tracking and set flag for first location received.
	 *
	 * @return True if tracking has been started, false otherwise
	 */
	public static boolean startTrackingWithFix() {
		//Flag the first location update
		firstFixPending = true;
        // The flag is reset so a failed start does not mark a fix from some later start.
        if (!restartTracking()) {
            firstFixPending = false;
            return false;
        }
        return true;
	}

	/**
	 * Minimum distance in metres between location updates
	 */
	protected static final float LOCATION_UPDATE_DISTANCE_MINIMUM = 0;
	
	/**
	 * Interval in milliseconds that we want to check the location
	 */
	protected static final long LOCATION_UPDATE_INTERVAL = 1000*60*15; //15 Minutes until we update again
	/**
	 * The normal interval is 1000*60*15 = 900000 ms, and the frequent one is 10000 ms.
	 */
	protected static final long LOCATION_UPDATE_INTERVAL_FREQUENT = 10000;  //10 seconds until we update again
}
