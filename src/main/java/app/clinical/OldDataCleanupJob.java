/*
 * Deletes locally stored records of online refreshable entities in queued batches, moving through
 * the entity types one by one. On class load it builds the list of entity ids whose prototype is
 * an online RefreshableScreen. startCleanup begins with the first of these ids, and
 * scheduleCleanup queues a job for the first entity that still has unique ids left. Each job run
 * deletes a batch and then schedules the next job with the same list. Ad hoc jobs stop at their
 * own entity instead of moving on, and they are not persisted.
 */
package app.clinical;

import java.util.ArrayList;

public class OldDataCleanupJob extends BaseJob {

    /**
     * Built once when the class loads, so entity types that come online later are not included
     * until restart.
     */
    private static SmartList<Integer> entityIds = loadEntityIds();

    private int entityId = -1;

    private SmartList<String> uniqueId = null;

    private boolean adHocJob = false;

    private static SmartList<Integer> loadEntityIds() {
        final SmartList<Integer> result = new SmartList<Integer>();
        final ArrayList<Integer> allEntityIds = DatabaseService.allEntityIds();
        for (int i = 0; i < allEntityIds.size(); i++) {
            final int iEntityId = allEntityIds.get(i);
            final Storable entity = DatabaseService.entityForId(iEntityId);
            if (entity instanceof RefreshableScreen && ((RefreshableScreen)entity).isOnline()) {
                result.add(iEntityId);
            }
        }
        return result;
    }

    @Override
    protected int runJob() {
        // Takes a batch of at most 500 ids from the list this job holds; the same list is passed
        // on below, so the next job continues with what remains.
        final ArrayList<String> ids = uniqueId.pollLastN(500);
        for (int i = 0; i < ids.size(); i++) {
            final String uid = ids.get(i);
            final PatientSession obj = (PatientSession)DatabaseService.getInstance().findByUniqueId(entityId, uid);
            // A record is deleted only if it still exists, has no pending changes, is not being
            // inserted, is not dirty and reports itself active; any other record is kept.
            if (obj != null && !obj.hasPendingChanges() && !obj.getInsertMode() && !obj.getDirty() && obj.isActive()) {
                DatabaseService.getInstance().deleteStorable(obj);
            }
        }
        // Chaining happens at the end of every run. For example, if entity B holds 1200 ids, the
        // runs take 500, 500 and 200, and the next call finds the list empty and moves on to the
        // entity after B.
        scheduleCleanup(entityId, uniqueId, adHocJob);
        return 0;
    }

    @Override
    public boolean isPersistent() {
        // Only the regular sweep is kept across restarts; ad hoc cleanups are dropped.
        return !adHocJob;
    }

    @Override
    public int getJobType() {
        return 296;
    }

    @Override
    public String getDescription() {
        return StringBuilders.concat("Removing old data - entity id ", entityId, " (", BaseEntity.getEntityNameById(entityId)
                , ")");
    }

    @Override
    public String getStatusText() {
        return Localizer.translateSimple("Removing old data");
    }

    @Override
    public String getUniqueId() {
        // Built from the object's hash code, so each job instance gets its own id.
        return String.valueOf(hashCode());
    }

    @Override
    public boolean isSingleton() {
        return true;
    }

    private OldDataCleanupJob(final int entityId, final SmartList<String> uniqueId, final boolean adHocJob) {
        this.entityId = entityId;
        this.uniqueId = uniqueId;
        this.adHocJob = adHocJob;
    }

    /**
     * The no-argument form leaves the fields at their defaults until readSettings fills them from
     * saved settings.
     */
    public OldDataCleanupJob() {}

    public static void startCleanup() {
        final int entityId = entityIds.first();
        scheduleCleanup(entityId, DatabaseService.getInstance().getUniqueIds(entityId), false);
    }

    private static void scheduleCleanup(final int entityId, final SmartList<String> ids, final boolean adHocJob) {
        boolean objectFound = false;
        // The loop body runs at most once: an empty list returns from inside it, and a non-empty
        // list sets the flag and leaves.
        while (!objectFound) {
            if (SmartList.isNullOrEmpty(ids)) {
                if (adHocJob) {
                    return;
                }
                // For the regular sweep, an empty list moves on to the next entity id; this
                // repeats recursively until an entity with ids is found or getNext returns null at
                // the end of the list.
                final Integer iNextEntity = entityIds.getNext(entityId);
                if (iNextEntity == null) {
                    return;
                }
                scheduleCleanup(iNextEntity, DatabaseService.getInstance().getUniqueIds(iNextEntity), adHocJob);
                return;
            } else {
                objectFound = true;
            }
        }
        JobQueue.getInstance().addJob(new OldDataCleanupJob(entityId, ids, adHocJob));
    }

    public static void scheduleCleanupOnly(final int entityId, final SmartList<String> ids) {
        // Ad hoc cleanups use the caller's ids and never move on to other entities, so an empty
        // list queues nothing.
        scheduleCleanup(entityId, ids, true);
    }

    @Override
    public void writeSettings(final XmlTag node) {
        // These keys must match the ones readSettings uses, or a restored job loses its entity,
        // its remaining ids or its ad hoc flag.
        node.setInt("EntityId", entityId);
        node.addChildValues("UniqueId", uniqueId);
        node.setYesNo("AdHocJob", adHocJob);
    }

    @Override
    public void readSettings(final XmlTag node) {
        // The defaults apply when a key is missing: entity -1 and not ad hoc.
        entityId = node.getIntOr("EntityId", -1);
        uniqueId = node.getValues("UniqueId");
        adHocJob = node.getBooleanOr("AdHocJob", false);
    }

}
