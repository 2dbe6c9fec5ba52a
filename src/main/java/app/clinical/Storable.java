package app.clinical;

import java.util.HashMap;

/**
 * An object kept as one row of its entity type's table. It describes the table (its columns,
 * key, indexes and sort columns), gives its own row values and key values, and reads rows back.
 */
public interface Storable extends Revisioned
{
    /** The key columns and their values, which pick out this object's row. */
    HashMap<String, Object> getAttributes();

    /** The columns of the table, in row order. */
    SmartList<DataTypeInfo> getChildren();

    /** This object's values, in the order of getChildren. */
    SmartList<Object> getExtras();

    /** The unique index, or null. */
    IndexSpec getUniqueIndex();

    /** The other indexes, or null. */
    SmartList<? extends IndexSpec> getItems();

    /** The key columns: those of getChildren named in getAttributes. */
    SmartList<DataTypeInfo> getSubEntities();

    /** The sort columns. */
    SmartList<String> getTags();

    /** The column list to select, in row order. */
    String getLabel();

    /** Whether rows hold a binary column, whose values are bound rather than written inline. */
    boolean isNew();

    boolean isDeleted();

    boolean getDirty();

    /** Marks the object as deleted; listeners told of a deletion see it set. */
    void setDeletedFlag(boolean deleted);

    /** Reads every row of the reader into a new object of this type. */
    SmartList<? extends Storable> reload(DataReader reader, RecordFilter filter) throws Exception;
}
