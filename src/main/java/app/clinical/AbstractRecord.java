/*
 * Base for reference-data records that implement Storable. The static loadOrCreate returns the
 * latest stored collection for a revision number, and rebuilds and saves it when nothing or only
 * an empty collection is stored. The instance methods derive their answers from getChildren and
 * getAttributes. reload turns each reader row into a fresh entity for this record's revision,
 * which it fills through the abstract readFrom.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Base class for reference data records that are read from the backend.
 */
public abstract class AbstractRecord implements Storable {
    /**
     * Set only through setDeletedFlag and read back by isDeleted; getDirty ignores it and always
     * returns false.
     */
    private boolean dirty = false;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <E extends BinarySerializable> E loadOrCreate(int revision) {
        // The revision number doubles as the stored object id used for lookup and deletion.
        long id = revision;
        BinarySerializable records = StoredObject.getLatestData(id);
        // A rebuild runs both when nothing is stored and when the stored collection is empty; an
        // empty stored object is deleted first.
        if (CollectionUtils.isNullOrEmpty((Collection) records)) {
            if (records != null) {
                // drop the stored empty object before rebuilding it
                StoredObject.deleteAll(id);
            }

            int recordVersion = -1;
            // Revision 2 rebuilds code relations and 1 rebuilds read codes, both tagged with
            // record version 7. Revision 0 yields null. Any other revision is logged and keeps
            // whatever was loaded, which is null or the empty collection.
            switch (revision) {
                case 2:
                    records = new SerializableCodeRelationList(CodeRelation.loadAll());
                    recordVersion = 7;
                    break;
                case 1:
                    records = new SerializableReadCodeList(ReadCode.getAll());
                    recordVersion = 7;
                    break;
                case 0:
                    records = null;
                    break;
                default:
                    AppLogger.reportMessage("Unrecognised stored object");
                    break;
            }

            // Only a non-empty rebuild is saved, so an empty result is rebuilt again on the next
            // call.
            if (!CollectionUtils.isNullOrEmpty((Collection) records)) {
                StoredObject.save(revision, EntityVersion.getCachedValue(recordVersion), records);
            }
        }
        // Unchecked cast: the caller's E must match the collection type built for this revision,
        // or the failure surfaces at the call site.
        return (E) records;
    }

    @Override
    public boolean isNew() {
        // The record counts as new when DataTypeInfo.hasDataTypeEight reports a match among its
        // children.
        SmartList<DataTypeInfo> details = this.getChildren();
        return DataTypeInfo.hasDataTypeEight(details);
    }

    @Override
    public boolean isDeleted() {
        return this.dirty;
    }

    @Override
    public SmartList<DataTypeInfo> getSubEntities() {
        HashMap<String, Object> attrs = this.getAttributes();
        ArrayList<DataTypeInfo> details = this.getChildren();
        SmartList<DataTypeInfo> subs = new SmartList<DataTypeInfo>();

        // Keeps, in child order, each child whose name is also an attribute key; children without
        // a matching attribute are dropped.
        int c = details.size();
        for (int i = 0; i < c; i++) {
            DataTypeInfo detail = details.get(i);
            if (attrs.containsKey(detail.getName())) {
                subs.add(detail);
            }
        }

        return subs;
    }

    @Override
    public SmartList<String> getTags() {
        // Returns null after logging, so callers must cope with a null tag list.
        AppLogger.reportMessage("No sorting columns specified");
        return null;
    }

    @Override
    public String getLabel() {
        StringBuilder sb = new StringBuilder();
        ArrayList<DataTypeInfo> cols = this.getChildren();
        int c = cols.size();

        // Joins the child names with ", " and no trailing separator, for example A, B and C give
        // "A, B, C"; no children give "".
        for (int i = 0; i < c; i++) {
            DataTypeInfo col = cols.get(i);
            sb.append(col.getName());
            if (i < c - 1) {
                sb.append(", ");
            }
        }

        return sb.toString();
    }

    @Override
    public boolean getDirty() {
        return false;
    }

    @Override
    public void setDeletedFlag(boolean value) {
        this.dirty = value;
    }

    @Override
    public SmartList<? extends Storable> reload(DataReader reader, RecordFilter f) throws Exception {
        // A filter is only logged, never applied; every row the reader yields is returned.
        if (f != null) {
            AppLogger.reportMessage("Tried to retrieve reference data with XML filter. We shouldn't try and do this.");
        }

        SmartList<AbstractRecord> records = new SmartList<AbstractRecord>();
        while (reader.next()) {
            // A new entity for this revision is fetched for every row so that rows never share an
            // instance; readFrom then fills it from the reader's current row.
            AbstractRecord scratch = (AbstractRecord) DatabaseService.entityForId(this.getRevision());
            scratch.readFrom(reader);
            records.add(scratch);
        }
        return records;
    }

    public abstract void readFrom(DataReader reader) throws Exception;

    /**
     * Subclasses may override this; by default every record is complete.
     */
    public boolean isComplete() {
        return true;
    }
}
