package app.clinical;

/**
 * Uploads the location points stored on the device (entities of type 67) in one
 * LocationDataPoints message; the reply handler deletes them once they are saved.
 */
public final class SaveLocationsTask extends UploadTask {

    @Override
    public int run() {
        SmartList<LocationDataPoint> points = DatabaseService.getInstance().loadAllOfType(67);
        if (points.isEmpty()) {
            return 0;
        }

        LocationDataSummary request = new LocationDataSummary(points);
        request.setName(getJobUniqueId());
        int status = ApiClient.send(request).getStatus();
        // Like the other uploads, only 0, 4 and 5 finish the job.
        if (status != 0 && status != 4 && status != 5) {
            return 1;
        }
        return 0;
    }

    @Override
    public String getDescription() {
        return "Saving locations";
    }

    @Override
    public int getJobType() {
        return 243;
    }
}
