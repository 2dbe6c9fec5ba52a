package app.clinical;

public class UniqueRecordSaver extends AbstractSqlStore {

    public UniqueRecordSaver(int entityType) {
        super(entityType);
    }

    // Saves the record under the new unique id, then deletes the copy stored under the old one.
    @Override
    public boolean matchesField(Storable entity, String uniqueId) {

        // Backup
        BaseEntity tobesaved = (BaseEntity) entity;
        // The copy is taken before the id changes, so the delete targets the record stored under
        // the old id.
        BaseEntity clone = (BaseEntity) tobesaved.copyEntity();

        tobesaved.setUniqueId(uniqueId);

        if (saveRecord(tobesaved, tobesaved.getExtras(),
                tobesaved.getChildren()) == false) {
            // If the save fails, nothing is deleted and the old record stays.
            return false;
        }
        return DatabaseService.getInstance().deleteStorable(clone);
    }

}
