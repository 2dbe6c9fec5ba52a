/*
 * Stored record of when each numbered data stream was last retrieved, keyed by refreshableId. A
 * static map from id to date is built lazily by ensureCache from rows of types 38 and 117 and
 * guarded by lock. register updates both the map and the database. removeRefreshable deletes rows
 * and drops the map so the next read rebuilds it, and getLastRetrieved answers from the map.
 * isValidFor decides which rows count: ids of delayed types must be stored as DetailItem, all
 * others as plain RefreshableRecord.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

public class RefreshableRecord extends AbstractRecord
{
    /**
     * Null means not loaded; clearCache and removeRefreshable reset it to null to force a reload
     * on next use.
     */
    static private HashMap<Integer, DateTime> cache = null;

    static private final Object lock = new Object();

    private DateTime dtLastRetrieve = null;
    private int refreshableId = -1;

    @Override
    public HashMap<String, Object> getAttributes()
    {
        HashMap<String, Object> ret = new HashMap<String, Object>();

        ret.put("RefreshableID", refreshableId);

        return ret;
    }


    @Override
    public SmartList<DataTypeInfo> getChildren()
    {
        SmartList<DataTypeInfo> ret = new SmartList<DataTypeInfo>();

        ret.add(new DataTypeInfo("RefreshableID", 3));
        ret.add(new DataTypeInfo("DtLastRetrieve", 4));

        return ret;
    }


    @Override
    public ChildLink getUniqueIndex()
    {
        ChildLink ret = new ChildLink();

        ret.addKey("RefreshableID");
        return ret;
    }


    @Override
    public void readFrom(DataReader reader) throws Exception
    {
        // Reads the columns in the order getChildren declares them: the id, then the date.
        refreshableId = reader.readInt();
        dtLastRetrieve = reader.readDate();
    }


    public DateTime getLastRetrieve()
    {
        return dtLastRetrieve;
    }


    @Override
    public int getRevision()
    {
        return 38;
    }


    @Override
    public SmartList<ChildLink> getItems()
    {
        return null;
    }


    @Override
    public SmartList<Object> getExtras()
    {
        SmartList<Object> ret = new SmartList<Object>();

        ret.add(refreshableId);
        ret.add(dtLastRetrieve);

        return ret;
    }

    public static SmartList<RefreshableRecord> getRefreshables()
    {
        // Rows of types 38 and 117 are combined into one list; isValidFor later tells which of
        // them apply to each id.
        SmartList<RefreshableRecord> ret = DatabaseService.getInstance().loadAll(38);
        ret.addAll(DatabaseService.getInstance().loadAll(117));

        return ret;
    }


    public int getRefreshableId()
    {
        return refreshableId;
    }


    public RefreshableRecord() {

    }


    public RefreshableRecord(int refreshableId, DateTime retrievalDate) {

        this.refreshableId = refreshableId;
        dtLastRetrieve = retrievalDate;

    }


    public static boolean register(int id, DateTime retrievalDate)
    {
        // Id 64 is never cached or stored; registering it reports success straight away.
        if (id == 64)
            return true;

        synchronized (lock)
        {
            ensureCache();
            cache.put(id, retrievalDate);
        }

        // For id 5 in the patient app, the date is also kept in FileStore2.
        if (id == 5 && AppState.isPatientApp())
            FileStore2.getInstance().saveLastChecked(retrievalDate);

        // Delayed types are saved as DetailItem so isValidFor accepts them when the cache is
        // rebuilt; a plain record for such an id would be ignored.
        RefreshableRecord record = isDelayedType(id)
            ? new DetailItem(id, retrievalDate)
            : new RefreshableRecord(id, retrievalDate);

        return DatabaseService.getInstance().saveStorable(record);
    }

    public static void clearCache()
    {
        synchronized (lock)
        {
            cache = null;
        }
    }

    public static void removeRefreshable(int id)
    {
        synchronized (lock)
        {
            // Id 4 stands for the template group, so the call recurses once for each of five
            // Template type ids. Holding lock again is allowed because Java monitors are
            // reentrant.
            if (id == 4)
            {
                removeRefreshable(Template.getTypeId(Template.TYPE_QUESTIONNAIRE));
                removeRefreshable(Template.getTypeId(Template.TYPE_TEMPLATE));
                removeRefreshable(Template.getTypeId(Template.TYPE_VIEW));
                removeRefreshable(Template.getTypeId(Template.TYPE_PROTOCOL));
                removeRefreshable(Template.getTypeId(Template.TYPE_URL));
            }
            else
            {
                ArrayList<RefreshableRecord> items = getRefreshables();
                int sz = items.size();
                for (int i = 0; i < sz; ++i)
                {
                    RefreshableRecord item = items.get(i);
                    if (item.getRefreshableId() == id && isValidFor(item))
                    {
                        DatabaseService.getInstance().deleteStorable(item);
                        // Dropping the cache makes the next lookup reload from the database, so
                        // the deleted date no longer appears.
                        cache = null;
                    }
                }
            }
        }
    }

    public static DateTime getLastRetrieved(int id)
    {
        synchronized (lock)
        {
            ensureCache();

            DateTime ret = cache.get(id);
            // An id never registered yields DateTime.nullDate() rather than null.
            if (ret == null)
                return DateTime.nullDate();

            // Shift the date back when the timezone offset has changed since it was stored
            TimeZone tz = Calendar.getInstance().getTimeZone();
            long now = DateTime.now().getMillis();
            long then = ret.getMillis();

            // Both offsets come from the default time zone. When they are equal the date is
            // returned unchanged; otherwise a shifted copy is returned and the cached date is kept.
            if (tz.getOffset(then) != tz.getOffset(now))
                ret = DateTime.add(ret, -2, Calendar.HOUR_OF_DAY);


            return ret;
        }
    }

    private static void ensureCache()
    {
        synchronized (lock)
        {
            if (cache == null)
            {
                // The map is filled completely before being assigned, so cache is never a
                // half-built map. If two valid rows share an id, the later one in load order wins.
                HashMap<Integer, DateTime> newCache = new HashMap<Integer, DateTime>();

                SmartList<RefreshableRecord> data = getRefreshables();
                int sz = data.size();
                for (int i = 0; i < sz; ++i)
                {
                    RefreshableRecord record = data.get(i);
                    if (isValidFor(record))
                    {
                        int id = record.getRefreshableId();
                        DateTime retrieved = record.getLastRetrieve();

                        newCache.put(id, retrieved);
                    }
                }
                cache = newCache;
            }
        }
    }


    public static boolean isValidFor(RefreshableRecord record)
    {
        // A plain RefreshableRecord stored for a delayed id is rejected, as is a DetailItem for a
        // non-delayed id.
        if (isDelayedType(record.getRefreshableId()))
            return record instanceof DetailItem;
        return !(record instanceof DetailItem);
    }


    public static boolean isDelayedType(int type)
    {
        if (type == 49)
            return false;

        // Any id whose remainder modulo 1000 is 4, such as 4 or 2004, is looked up as entity 4.
        // Other ids are looked up as themselves, and id 49 is never delayed.
        int modulo = type % 1000;
        int streamType = modulo == 4 ? 4 : type;


        DatabaseEntry table = DatabaseEntry.getForEntity(streamType);
        // An id with no table entry is not delayed; otherwise it is delayed when the table's type
        // is 4.
        if (table == null)
            return false;
        return table.getType() == 4;
    }


}
