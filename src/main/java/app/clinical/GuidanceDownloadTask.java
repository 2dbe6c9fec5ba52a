/*
 * A job that saves its DataFileRef through ResourceCache and needs the network only when ObsMode
 * is enabled.
 */
package app.clinical;

public final class GuidanceDownloadTask extends BaseJob {
    private final DataFileRef context;

    /**
     * Leaves the context null.
     */
    public GuidanceDownloadTask() {
        this(null);
    }

    /**
     * Status 0 when saveResource succeeds and 1 when it fails.
     */
    @Override
    public int getStatus() {
        return ResourceCache.saveResource(this.context) ? 0 : 1;
    }

    @Override
    public boolean requiresNetwork() {
        return ObsMode.isObsEnabled();
    }

    @Override
    public String getMessage() {
        return Localizer.translateSimple("Downloading escalation guidance");
    }

    public GuidanceDownloadTask(DataFileRef context) {
        this.context = context;
    }

    @Override
    public int getTaskId() {
        return 270;
    }
}
