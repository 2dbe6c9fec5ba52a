package app.clinical;

/**
 * A queue item of type 251. Nothing in this version queues one; an item reloaded from the
 * database has no work left and is finished, which removes it.
 */
public final class ServerDownloadTask extends DownloadTask {

    @Override
    public int execute() {
        return 0;
    }

    @Override
    public int getJobType() {
        return 251;
    }
}
