/*
 * Refresh job for table 98 of recall types, fed by an EntityRequest for type 98 with linkLog on.
 * Its job type is 288.
 */
package app.clinical;

/**
 * Download recall types from the server.
 */
public final class RecallTypeDownloadJob
    extends IndexedRefreshTable<CallRecallType> {

    @Override
    public EntityRequest getDataSource() {
        boolean linkLog = true;
        return new EntityRequest(98, linkLog);
    }

    @Override
    public boolean shouldRun() {
        int mode = AppState.getEnvironmentMode();
        // The job runs only in environment mode 3; any other mode skips it.
        return (mode == 3);
    }

    @Override
    public String getProgressMessage() {
        return Localizer.translateSimple("Downloading recall types");
    }

    @Override
    public int getJobType() {
        return 288;
    }

    @Override
    public int getTableId() {
        return 98;
    }

}
