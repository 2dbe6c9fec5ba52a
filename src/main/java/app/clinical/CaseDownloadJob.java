package app.clinical;

/**
 * Downloads the out-of-hours cases for the current vehicle. The reply saves them and announces the
 * new ones.
 */
public final class CaseDownloadJob extends DownloadTask {

    @Override
    public int execute() {
        Vehicle vehicle = Vehicle.findCurrent();
        String vehicleUniqueId = vehicle == null ? null : vehicle.getUniqueId();
        ServerResponse response = ApiClient.send(new RetrieveOohCasesRequest(vehicleUniqueId));
        // Offline or needing a re-logon, it is tried again.
        if (isDoneStatus(response)) {
            return 1;
        }
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return AppState.hasCompletedSetup();
    }

    @Override
    public String getProgressMessage() {
        return Localizer.translateSimple("Downloading cases");
    }

    @Override
    public int getJobType() {
        return 244;
    }
}
