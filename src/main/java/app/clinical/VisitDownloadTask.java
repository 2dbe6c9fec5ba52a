/*
 * Update job for visits. It builds a staff-vehicle filter request for the user and the current
 * vehicle, and it is available when AppState.isOnlineOrBrigid() holds.
 */
package app.clinical;

public final class VisitDownloadTask extends AbstractUpdateNotifier {
	public VisitDownloadTask() {
	}

	@Override
	public int getTypeId() {
		return 201;
	}

    @Override
    public int getTableId() {
        return 1;
    }

    public VisitDownloadTask(boolean enabled) {
		setEnabled(enabled);
	}

	@Override
	public EntityRequest createScreen(String userUid) {
		String vehicleUid;
		// When logged out, the vehicle uid is "" instead of the current vehicle's uid.
		if (!AppState.isLoggedIn()) {
			vehicleUid = "";
		} else {
			vehicleUid = Vehicle.currentUniqueId();
		}
		return new StaffVehicleFilter(userUid, vehicleUid);
	}

	@Override
	public String getProgressMessage() {
		return Localizer.translateSimple("Downloading visits");
	}

    @Override
    public boolean isAvailable() {
        return AppState.isOnlineOrBrigid();
    }
}
