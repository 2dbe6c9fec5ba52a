package app.clinical;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;

/**
 * A clinical entity kept in the local database. Its row holds the unique id, the search string
 * (the search fields joined with ";"), the dirty flag, the times it was cached and last used, and
 * the record from getData as Base64 text of the binary XML form. A large record goes to the file
 * store and the row keeps a marker in its place.
 */
public abstract class BaseEntity extends ClinicalEntity implements Storable
{
    private DateTime dtCached = null;
    private DateTime dtLastActivity = null;
    private boolean deleted = false;

    public static String getEntityNameById(int entityId)
    {
        return DatabaseService.getInstance().getEntityTableName(entityId);
    }

    /** The texts other entities are found by; see DatabaseService.loadEntitiesByTerm. */
    public abstract SmartList<String> getSearchFields();

    /** The request that fetches this entity's content, or null. */
    public abstract RecordSource getQuery();

    /** Loads the entity from the record getData wrote. */
    public void applyData(XmlTag data)
    {
        processXml(data);
    }

    /** The record kept in the database. */
    public XmlTag getData()
    {
        return toSendRecord();
    }

    public XmlTag getXml()
    {
        return toSendRecord();
    }

    public boolean isLoaded()
    {
        return true;
    }

    public DateTime getDtCached()
    {
        return dtCached;
    }

    public void setDtCached(DateTime dtCached)
    {
        this.dtCached = dtCached;
    }

    public DateTime getDtLastActivity()
    {
        return dtLastActivity;
    }

    public void setDtLastActivity(DateTime dtLastActivity)
    {
        this.dtLastActivity = dtLastActivity;
    }

    /**
     * The record from getData as Base64 text, as the Data column holds it.
     */
    public String serializeData()
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XmlTag.writeTag(getData(), out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static XmlTag deserializeData(String data) throws IOException
    {
        return XmlTag.readTag(new ByteArrayInputStream(Base64.getDecoder().decode(data)));
    }

    /**
     * The text the SearchString column holds: the search fields joined with ";".
     */
    public String getSearchString()
    {
        SmartList<String> fields = getSearchFields();
        return fields == null ? "" : SmartList.join(fields, ";");
    }

    @Override
    public HashMap<String, Object> getAttributes()
    {
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("UniqueId", getUniqueId());
        return attributes;
    }

    @Override
    public SmartList<DataTypeInfo> getChildren()
    {
        SmartList<DataTypeInfo> columns = new SmartList<DataTypeInfo>();
        columns.add(new DataTypeInfo("UniqueId", 0));
        columns.add(new DataTypeInfo("SearchString", 0));
        columns.add(new DataTypeInfo("Dirty", 1));
        columns.add(new DataTypeInfo("DtCached", 6));
        columns.add(new DataTypeInfo("DtLastActivity", 6));
        columns.add(new DataTypeInfo("Data", 7));
        return columns;
    }

    /**
     * An entity saved for the first time is cached now; one never used counts as used when it
     * was cached.
     */
    @Override
    public SmartList<Object> getExtras()
    {
        if (getDtCached() == null)
        {
            setDtCached(DateTime.now());
        }
        DateTime lastActivity = getDtLastActivity() == null ? getDtCached() : getDtLastActivity();
        DatabaseAccess store = (DatabaseAccess) DatabaseService.getInstance();

        SmartList<Object> values = new SmartList<Object>();
        values.add(getUniqueId());
        values.add(getSearchString());
        values.add(getDirty());
        values.add(getDtCached().getMillis());
        values.add(lastActivity.getMillis());
        values.add(store.writeEntity(getRevision(), getUniqueId(), serializeData()));
        return values;
    }

    @Override
    public IndexSpec getUniqueIndex()
    {
        IndexSpec index = new IndexSpec();
        index.addColumn("UniqueId");
        return index;
    }

    @Override
    public SmartList<? extends IndexSpec> getItems()
    {
        return null;
    }

    @Override
    public SmartList<DataTypeInfo> getSubEntities()
    {
        SmartList<DataTypeInfo> keys = new SmartList<DataTypeInfo>();
        keys.add(getChildren().first());
        return keys;
    }

    @Override
    public SmartList<String> getTags()
    {
        return SmartList.singleton("UniqueId");
    }

    @Override
    public String getLabel()
    {
        SmartList<DataTypeInfo> columns = getChildren();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.size(); i++)
        {
            sb.append(i > 0 ? ", " : "").append(columns.get(i).getName());
        }
        return sb.toString();
    }

    @Override
    public boolean isNew()
    {
        return DataTypeInfo.hasDataTypeEight(getChildren());
    }

    @Override
    public boolean isDeleted()
    {
        return deleted;
    }

    @Override
    public void setDeletedFlag(boolean deleted)
    {
        this.deleted = deleted;
    }

    /**
     * Rows whose record cannot be read, or that the filter rejects, are left out.
     */
    @Override
    public SmartList<? extends Storable> reload(DataReader reader, RecordFilter filter) throws Exception
    {
        DatabaseAccess store = (DatabaseAccess) DatabaseService.getInstance();
        SmartList<BaseEntity> entities = new SmartList<BaseEntity>();
        while (reader.next())
        {
            String uniqueId = reader.readString();
            reader.readString();
            reader.readBoolean();
            long cached = reader.readTime();
            long lastActivity = reader.readTime();
            String data = store.readEntity(getRevision(), uniqueId, reader.readString());
            if (data == null)
            {
                AppLogger.reportMessage("No record for entity " + getRevision() + " " + uniqueId);
                continue;
            }

            XmlTag record;
            try
            {
                record = deserializeData(data);
            }
            catch (IOException | IllegalArgumentException e)
            {
                AppLogger.reportMessage("Unreadable record for entity " + getRevision() + " " + uniqueId);
                continue;
            }
            if (filter != null)
            {
                record = filter.filter(record);
                if (record == null)
                {
                    continue;
                }
            }

            BaseEntity entity = (BaseEntity) DatabaseService.entityForId(getRevision());
            entity.applyData(record);
            // The row's key is the entity's id; not every applyData reads it from the record.
            entity.setUniqueId(uniqueId);
            entity.setDtCached(DateTime.ofMillis(cached));
            entity.setDtLastActivity(DateTime.ofMillis(lastActivity));
            entities.add(entity);
        }
        return entities;
    }
}
