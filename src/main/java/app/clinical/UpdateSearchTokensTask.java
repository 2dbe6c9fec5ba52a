/*
 * Job that fetches searchEntities(12) from DatabaseService and saves them back only when the
 * result is non-empty. It always returns 0, is always enabled and has task id 289.
 */
package app.clinical;

public final class UpdateSearchTokensTask extends BaseJob {
    @Override
    protected int runTask() {
        SmartList entities = DatabaseService.getInstance().searchEntities(12);
        if (!(CollectionUtils.isNullOrEmpty(entities))) {
            DatabaseService.getInstance().saveSearchEntities(entities);
        }
        return 0;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getTitle() {
        return "Update search tokens";
    }

    @Override
    public int getTaskId() {
        return 289;
    }
}
