/*
 * Stored row that pairs an entity id with a version number, backed by a process-wide cache of
 * those pairs. On first use, getCachedValue fills the cache by listing every stored row of this
 * kind and putting them into a map held by the application cache store. It then looks up one
 * entity's version in that map. The column list, read order and extras all follow the same
 * EntityID-then-Version sequence.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EntityVersion extends AbstractRecord {

    /**
     * Guards the one-time build of the shared version map.
     */
    private static Object cacheLock = new Object();

    private int     entityId    = -1;
    private int     version    = -1;

    public int getEntityId  (           )   { return(entityId); }
    public int getVersion  (           )   { return(version); }

    /**
     * Returns -1 when the entity has no cached version.
     */
    public static int getCachedValue(int entity)
    {
        loadCache();
        @SuppressWarnings("unchecked")
        Map<Integer, Integer> entityVersionMap = (Map<Integer, Integer>)AppState.getCacheStore().getMap();
        Integer version = entityVersionMap.get(entity);
        return version == null ? -1 : version;
    }

	private static void loadCache()
	{
		synchronized (cacheLock)
		{
            // The null check sits inside the lock, so concurrent first callers build and store the
            // map only once.
            if(AppState.getCacheStore().getMap() == null)
            {
                HashMap<Integer,Integer> entityVersionMap = new HashMap<Integer, Integer>();
                // 32 matches this class's getRevision, and each listed row is cast to
                // EntityVersion; a duplicate entity id keeps the last version listed.
                ArrayList versionList = DatabaseService.getInstance().listEntities(32);
                for(int i=0, iMax=versionList.size(); i<iMax;i++)
                {
                    EntityVersion entityVersion = (EntityVersion) versionList.get(i);
                    Integer key = Integer.valueOf(entityVersion.getEntityId());
                    Integer value = Integer.valueOf(entityVersion.getVersion());
                    entityVersionMap.put(key, value);
                }
                AppState.getCacheStore().setMap(entityVersionMap);
            }
		}
	}

    @Override
    public int getRevision(){ return(32); }

    @Override
	public SmartList<DataTypeInfo> getChildren() {

	    SmartList<DataTypeInfo> al = new SmartList<DataTypeInfo>();

		al.add(new DataTypeInfo("EntityID", 3));
		al.add(new DataTypeInfo("Version", 3));

    	return(al);
	}

    /**
     * The unique index is keyed on EntityID.
     */
    @Override
    public ChildLink getUniqueIndex(){
		ChildLink tl = new ChildLink();
		tl.addField("EntityID" );
        return(tl);
    }

    @Override  public void     readFrom(final DataReader dataReader) throws Exception {

    	// Fields are read in the same order as the columns declared in getChildren.
    	entityId = dataReader.readInt();
		version = dataReader.readInt();
    }

    @Override
    public HashMap<String,Object>  getAttributes(){

        HashMap<String,Object> attribMap = new HashMap<String,Object>();

        // Only EntityID goes into the attribute map, matching the unique index.
        attribMap.put("EntityID",   entityId);

        return(attribMap);
    }

    @Override
	public SmartList<Object> getExtras() {

	    SmartList<Object> vals = new SmartList<Object>();

		vals.add(entityId);
	    vals.add(version);

	    return(vals);
	}

	@Override
	public SmartList<ChildLink> getItems() {

    	return(null);
	}
}
