package app.clinical;

/**
 * Queued at logon after the task download, which already brings the patient's messages; no
 * message of its own is known, so it finishes at once.
 */
public final class MessageSyncTask extends DownloadTask {

    @Override
    public int execute() {
        return 0;
    }

    @Override
    public String getProgressMessage() {
        return Localizer.translateSimple("Synchronising messages");
    }

    /**
     * Kept in memory only, as it is queued at every logon.
     */
    @Override
    public boolean isPersistent() {
        return false;
    }

    @Override
    public int getJobType() {
        return 237;
    }
}
