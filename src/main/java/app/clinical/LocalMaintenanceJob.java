package app.clinical;

/**
 * A queue item of type 119. Nothing in this version queues one; an item reloaded from the
 * database has no work left and is finished, which removes it.
 */
public final class LocalMaintenanceJob extends BaseJob {

    @Override
    public int run() {
        return 0;
    }

    @Override
    public String getDescription() {
        return "Local maintenance";
    }

    @Override
    public int getJobType() {
        return 119;
    }
}
