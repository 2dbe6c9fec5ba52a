/*
 * Holds an SQL-backed reference table for one entity id that never reports a field match on save.
 */
package app.clinical;

public class LocalReferenceTable extends AbstractSqlStore {

    public LocalReferenceTable(final int entityId) {
        super(entityId);
    }

    @Override
    public boolean matchesField(final Storable entity, final String fieldName) {
        // Every call reports the message and returns false, whatever the entity or field name.
        AppLogger.reportMessage("Cannot save a reference table with a server ID");
        return false;
    }

}
