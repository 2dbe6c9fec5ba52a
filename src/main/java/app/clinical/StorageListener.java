package app.clinical;

/**
 * StorableCache's listener on the types it holds: the entities saved or deleted are put into (or
 * dropped from) the cached map of their type, which StorableCache.updateItems does. Every list the
 * database hands on is of one type, that of its first entity.
 */
public final class StorageListener implements StorableListener {

    @Override
    public void storablesUpdated(SmartList<? extends Storable> updated) {
        SmartList<BaseEntity> entities = new SmartList<BaseEntity>();
        for (int i = 0; i < updated.size(); i++) {
            if (updated.get(i) instanceof BaseEntity) {
                entities.add((BaseEntity) updated.get(i));
            }
        }
        if (!entities.isEmpty()) {
            StorableCache.updateItems(entities.first().getRevision(), entities);
        }
    }

    @Override
    public boolean mustNotifyOnUiThread() {
        return false;
    }
}
