package app.clinical;

public final class StorableCacheListener implements StorableListener {
    private void invalidateCacheEntry(Storable storable) {
        if (storable instanceof BaseEntity) {
            int revision = storable.getRevision();
            String uid = ((BaseEntity) storable).getUniqueId();
            DatabaseService.getInstance().invalidateEntry(revision, uid);
        }
    }

    @Override
    public void storablesUpdated(SmartList<? extends Storable> entities) {
        for (int i = 0; i < entities.size(); i++) {
            Storable entity = entities.get(i);
            if (entity.isDeleted()) {
                invalidateCacheEntry(entity);
            }
        }
    }

    /**
     * Returns false, so this listener does not ask to be notified on the UI thread.
     */
    @Override
    public boolean mustNotifyOnUiThread() {
        return false;
    }
}
