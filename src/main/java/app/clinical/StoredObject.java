/*
 * Stores one serialized payload for each object type and version number, and reads it back into
 * that type's payload class. save writes one record, loadObject fetches one by type and version,
 * getLatestData fetches the version equal to countVersions, and deleteAll removes versions from
 * countVersions down to 1, so versions are expected to run from 1 up to that cached count. On
 * save, getExtras serializes the payload into the binary column; on load, readFrom reads the type
 * and version and then decodes the rest.
 */
package app.clinical;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Versioned binary payloads keyed by object type and version, with the serialized data in the
 * "Externalizable" column. Type 0 holds a ResponseList, type 1 a SerializableKuList and type 2 an
 * SerializableCodeRelationList.
 */
public class StoredObject extends AbstractRecord
{
    private Integer objectType    = null;
    private Integer objectVersion = null;
    private BinarySerializable data          = null;

    /**
     * objectType must already be set, because createData picks the payload class from it; the
     * reader's stream is wrapped in a 5 * 1024 * 1024 byte buffer.
     */
    private void readData(DataReader reader) throws Exception
    {
        InputStream stream = reader.openStream();
        BufferedInputStream buf = new BufferedInputStream(stream, 5 * 1024 * 1024);
        DataInputStream input = new DataInputStream(buf);
        data = createData();
        data.read(input);
    }

    /**
     * Queries table 41, the same number that getRevision returns, passing the type and version as
     * text values, and returns the first result cast to StoredObject.
     */
    public static StoredObject loadObject(long objectType, int objectVersion)
    {
        HashMap<String, String> valueMap = new HashMap<String, String>();
        valueMap.put("ObjectType",    objectType + "");
        valueMap.put("ObjectVersion", objectVersion + "");

        DatabaseService db = DatabaseService.getInstance();
        SmartList<AbstractRecord> results = db.queryEntities(41, valueMap);

        return (StoredObject)results.first();
    }

    /**
     * The cached count is taken as the number of the newest version, so a count of 3 loads version
     * 3; a count of 0 or less, or a missing record, gives null.
     */
    public static BinarySerializable getLatestData(long objectType)
    {
        int version = countVersions(objectType);
        if (version <= 0)
        {
            return null;
        }

        StoredObject record = loadObject(objectType, version);
        if (record != null)
        {
            return record.getData();
        }

        return null;
    }

    /**
     * Builds records from the key rows only, reading the type at position 0 and the version at
     * position 1; the payload is not loaded, so getData on these records returns null.
     */
    public static SmartList<StoredObject> loadAll()
    {
        DatabaseService db = DatabaseService.getInstance();
        ArrayList rowList = db.getKeyRows(41);

        int count = rowList.size();
        SmartList<StoredObject> result = new SmartList<StoredObject>(count);
        for (int i = 0; i < count; i++)
        {
            SmartList<Object> row = (SmartList<Object>) rowList.get(i);
            int objectType    = ((Integer)row.get(0)).intValue();
            int objectVersion = ((Integer)row.get(1)).intValue();

            StoredObject storedObject = new StoredObject();
            storedObject.setObjectType(objectType);
            storedObject.setObjectVersion(objectVersion);
            result.add(storedObject);
        }

        return result;
    }

    /**
     * Logs before and after the save, and returns the success flag from the database service.
     */
    public static boolean save(int objectType, int objectVersion, BinarySerializable data)
    {
        StoredObject storedObject = new StoredObject();
        storedObject.setObjectType(objectType);
        storedObject.setObjectVersion(objectVersion);
        storedObject.setData(data);
        AppLogger.logInfo("Saving to object " + objectType + ", " + objectVersion);
        boolean success = DatabaseService.getInstance().saveStorable(storedObject);
        AppLogger.logInfo("Finished saving object " + success + ", " + objectType + ", " + objectVersion);
        return success;
    }
    /**
     * Serializes the payload into a byte array that becomes the third row value, which matches the
     * Externalizable column.
     */
    private void addSerializedData(SmartList<Object> rowValues)
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(5 * 1024 * 1024);
        DataOutputStream output = new DataOutputStream(buf);
        writeTo(output);
        byte[] data = buf.toByteArray();
        rowValues.add(data);
    }

    /**
     * Wraps an IOException from the payload in a RuntimeException, so getExtras needs no checked
     * exception.
     */
    private void writeTo(DataOutputStream stream)
    {
        try
        {
            data.write(stream);
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes one record for each version from the cached count down to 1, so a count of 3 deletes
     * versions 3, 2 and 1; records above the count are not touched.
     */
    public static void deleteAll(long objectType)
    {
        int count = countVersions(objectType);
        while (count > 0)
        {
            StoredObject storedObject = new StoredObject();
            storedObject.setObjectType((int)objectType);
            storedObject.setObjectVersion(count);
            DatabaseService.getInstance().deleteStorable(storedObject);
            count = count - 1;
        }
    }
    /**
     * Maps types 0, 1 and 2 to their payload classes; any other type reports a message and returns
     * null.
     */
    private BinarySerializable createData()
    {
        BinarySerializable data = null;
        if (objectType.intValue() == 0)
        {
            data = new ResponseList();
        }
        else if (objectType.intValue() == 1)
        {
            data = new SerializableReadCodeList();
        }
        else if (objectType.intValue() == 2)
        {
            data = new SerializableCodeRelationList();
        }
        else
        {
            AppLogger.reportMessage("Unexpected objectType " + objectType);
        }

        return data;
    }

    public static int countVersions(long objectType)
    {
        return countVersions(objectType, true);
    }

    /**
     * The report flag is passed on, so an unknown type can be looked up without a message being
     * reported.
     */
    public static int countVersions(long objectType, boolean report)
    {
        int key = getTypeVersionKey(objectType, report);
        return EntityVersion.getCachedValue(key);
    }

    /**
     * Maps each object type to the key of its cached version count: 0 to 40, 1 to 7 and 2 to 10,
     * while any other type gives -1.
     */
    private static int getTypeVersionKey(long objectType, boolean report)
    {
        if (objectType == 0)
        {
            return 40;
        }
        else if (objectType == 1)
        {
            return 7;
        }
        else if (objectType == 2)
        {
            return 10;
        }
        else
        {
            if (report)
            {
                AppLogger.reportMessage("Unexpected objectType " + objectType);
            }
        }

        return -1;
    }

    public void setData(BinarySerializable data)
    {
        this.data = data;
    }

    public void setObjectType(Integer objectType)
    {
        this.objectType = objectType;
    }

    public void setObjectVersion(Integer objectVersion)
    {
        this.objectVersion = objectVersion;
    }

    @Override
    public int getRevision()
    {
        return 41;
    }

    @Override
    public HashMap<String, Object> getAttributes()
    {
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("ObjectType", objectType);
        attributes.put("ObjectVersion", objectVersion);
        return attributes;
    }

    @Override
    public SmartList<DataTypeInfo> getChildren()
    {
        SmartList<DataTypeInfo> result = new SmartList<DataTypeInfo>();
        result.add(new DataTypeInfo("ObjectType", 3));
        result.add(new DataTypeInfo("ObjectVersion", 3));
        // Column order matches getExtras: the type, the version, then the serialized payload.
        result.add(new DataTypeInfo("Externalizable", 8));
        return result;
    }

    @Override
    public IndexSpec getUniqueIndex()
    {
        // The type and version together identify a record, which is how loadObject and deleteAll
        // each address a single one.
        IndexSpec index = new IndexSpec();
        index.addColumn("ObjectType");
        index.addColumn("ObjectVersion");
        return index;
    }

    @Override
    public void readFrom(DataReader reader) throws Exception
    {
        // Reads the type and version first, in column order, so that readData can choose the
        // payload class.
        this.objectType = reader.readInt();
        this.objectVersion = reader.readInt();
        readData(reader);
    }

    @Override
    public SmartList<Object> getExtras()
    {
        SmartList<Object> values = new SmartList<Object>();
        values.add(objectType);
        values.add(objectVersion);

        addSerializedData(values);

        return values;
    }

    public BinarySerializable getData()
    {
        return data;
    }

    public Integer getObjectType()
    {
        return objectType;
    }

    public Integer getObjectVersion()
    {
        return objectVersion;
    }

    @Override
    public SmartList<IndexSpec> getItems()
    {
        return null;
    }
}
