/*
 * Configured list choices, each with a name, type, icon id, available and default flags, and an
 * optional preferred order. Choices are read from and written to XML and held in a static cache
 * keyed by unique id. queryChoices and getChoiceByUniqueId fill that cache in one of two ways: all
 * at once through loadCache, or, when the local database is used, entry by entry and type by type
 * as rows are queried. ensureCached and ensureAllCached remove ids already stored locally and
 * request the rest from the server. The new-caching flag is read from app state once and kept
 * until resetCachingFlag. clearCache replaces the maps and resetLoaded clears the loaded flag;
 * each is called separately.
 */
package app.clinical;

import com.google.j2objc.annotations.AutoreleasePool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class PrunitChoice
extends RefreshableScreen
implements LabelledCode, Comparable, Summarizable
{
	/**
	 * When true, loadCache does nothing, and choices are read per type from the local database and
	 * cached as they are seen.
	 */
	private static boolean useLocalDatabase;
	/**
	 * Null until first read; it then holds the app flag value until resetCachingFlag sets it back
	 * to null.
	 */
	private static Boolean newCachingFlag = null;
	/**
	 * Built on the first getCategoryNames call and reused afterwards.
	 */
	private static SmartList<String> categoryNames;
	/**
	 * True if all the choices are loaded into the cache
	 */
	private static boolean cacheLoaded = false;
	
	/**
	 * Detached from entity type 6 while loadCache rebuilds the map, then attached again.
	 */
	private static StorablesListener storablesListener = new StorablesListener();
	private static HashMap<String, PrunitChoice> cacheByUniqueId = new HashMap<String, PrunitChoice>();
	/**
	 * The PrunitChoice types for which choices are cached.
	 */
	private static HashSet<String> cachedTypes = new HashSet<String>();
	
	/**
	 * Ids already warned about in getChoiceByUniqueId, so each missing id is logged at most once.
	 */
	private static ExtendedHashSet<String> unknownIds = new ExtendedHashSet<String>();
	
    public static void setUseLocalDatabase(boolean newUseLocalDatabase)
    {
    	useLocalDatabase = newUseLocalDatabase;
    }
    
    /**
     * The patient app always counts as enabled, and this path neither reads nor sets the cached
     * flag.
     */
    public static boolean isNewCachingEnabled() {
		if (AppState.isPatientApp()) {
			return true;
		}
		
    	if (newCachingFlag == null) {
    		newCachingFlag = AppState.hasFlag("UseNewMobileWorkingPrunitChoiceCaching");
    	}
    	return newCachingFlag;
	}
	
	public static void clearCache() 
	{
		// Both maps are replaced with new ones, but cacheLoaded is left alone, so loadCache keeps
		// skipping the reload until resetLoaded is called.
		cacheByUniqueId = new HashMap<String, PrunitChoice>();
		cachedTypes = new HashSet<String>();
	}
	
	public static void resetCachingFlag() {
		newCachingFlag = null;
	}
	
	/**
	 * Adds the choice only when queryChoices has already marked its type as fully cached, so an
	 * untracked type is not partly filled.
	 */
	public static void cacheIfTypeTracked(PrunitChoice pc) {
		String type = pc.getType();
		if (cachedTypes.contains(type)) {
			String uniqueId = pc.getUniqueId();
			cacheByUniqueId.put(uniqueId, pc);
		}
	}
    
	@AutoreleasePool
    public static boolean ensureCached(ExtendedHashSet<String> pccUniqueIds) {
    	// Returns true without fetching when new caching is off or the set is empty; otherwise the
    	// result is fetchMissing's.
    	if (!isNewCachingEnabled()) {
    		return true;
    	}
    	if (pccUniqueIds.isEmpty())  {
    		return true;
    	}
    	return fetchMissing(pccUniqueIds);
    }

	/**
	 * Changes the caller's set: ids found locally are removed, and only the missing ones remain.
	 * It returns false only when the local check throws or the server request fails, and it reads
	 * nothing from the response beyond its success status.
	 */
	private static boolean fetchMissing(ExtendedHashSet<String> unknownPcUids) {
		if (!isNewCachingEnabled()) {
			return true;
		}

		if (CollectionUtils.isNullOrEmpty(unknownPcUids)) {
			return true;
		}
		
		// Kept for the log line below; for example, five ids with three stored locally log "Need
		// to get 2/5".
		int initial = unknownPcUids.size();
		try {
			removeCachedIds(unknownPcUids);
		} catch (Exception e) {
			Logger.logError(e);
			Logger.logWarning("Failing retrieval because we couldn't check local storage for what we've got cached.");
			return false;
		}
		
		if (unknownPcUids.isEmpty()) {
			return true;
		}
		
		Logger.log("Need to get " + unknownPcUids.size() + "/" + initial + " PrunitChoices");
		CollectionUtils.logCollectionWithName(unknownPcUids, "of PrunitChoiceUniqueIds");
		
		// The remaining ids are copied into a list for the request, which uses the same entity
		// type 6 as the database calls.
		SmartList<String> uniqueIds = new SmartList<String>(unknownPcUids);
		ServerResponse response = ApiClient.send(
			new UniqueIdsRequest(uniqueIds, 6));
		if (!response.isSuccess()) {
			Logger.logWarning("Failing retrieval because we couldn't get missing PrunitChoices from the server.");
			return false;
		}
		
		return true;
	}

	/**
	 * Only the single default id is checked; the result is fetchMissing's.
	 */
	public static boolean ensureAllCached() {
    	if (!fetchMissing(getDefaultUniqueIds())) {
    		return false;
    	}
    	return true;
    }

	/**
	 * Loads every PrunitChoice from the database into the cache, unless the local database is queried directly.
	 */
	private static void loadCache() {
		// Local-database mode never builds the full cache; it relies on per-type queries and the
		// by-id fallback instead.
		if (useLocalDatabase) {
			return;
		}
		
		// Readers elsewhere lock the same map, so they never see it half rebuilt.
		synchronized (cacheByUniqueId) {
			if (cacheLoaded) 
				return;
			// the listener is removed while the cache is rebuilt
			DatabaseService.getInstance().removeEntityListener(storablesListener, 6);
			// Cleared first, so entries added one by one earlier are replaced by the full database
			// contents.
			cacheByUniqueId.clear();
			ArrayList<PrunitChoice> usages = 
				DatabaseService.getInstance().getAllOfType(6);
			int count = usages.size();
			for (int i = 0; i < count; ++i) {
				PrunitChoice item = usages.get(i);
				String uniqueId = item.getUniqueId();
				cacheByUniqueId.put(uniqueId, item);
			}
			// Set before the listener is re-added, so later calls return at the cacheLoaded check.
			cacheLoaded = true;
			DatabaseService.getInstance().addEntityListener(storablesListener, 6);
		}
	}
	
	public static SmartList<String> getCategoryNames() {
		if (categoryNames == null) {
			categoryNames = buildCategoryNames();
		}
		return categoryNames;
	}
    
	/**
	 * Returns the available options of the given category, i.e. for populating the dropdown boxes
	 */
	@Deprecated
	public static SmartList<PrunitChoice> getChoices(String category)
	{	
		return queryChoices(category, AppState.isOnlineOrBrigid());
	}
	
    /**
     * Returns the available choices whose type equals categoryType, optionally only the defaults,
     * sorted. In local mode an untracked type is read from the database index and every row read
     * is cached. Otherwise the full cache is loaded and its snapshot is scanned. The type is
     * compared again in both paths, so index hits of another type are dropped.
     */
    public static SmartList<PrunitChoice> queryChoices(String categoryType, boolean defaultsOnly)
    {
    	SmartList<PrunitChoice> entities = new SmartList<PrunitChoice>();
    	ArrayList<PrunitChoice> usages;

		String catType = categoryType;
		PrunitChoice entity;
		if (useLocalDatabase && !cachedTypes.contains(catType)) {
			// query the local database by the "type:true" index key
			catType += ":true";
			usages = 
				DatabaseService.getInstance().findByIndex(6, catType);
		} else {  
			loadCache();
			synchronized (cacheByUniqueId) {
				// The values are copied under the lock, so the loop below works on a snapshot.
				usages = new SmartList<PrunitChoice>(cacheByUniqueId.values());
			}
		}
		
		int count = usages.size();
		for (int i = 0; i < count; ++i)
		{
			entity = usages.get(i);
			
			String categoryKey = entity.getType();
			boolean match =
				entity.isAvailableOption() &&
				categoryKey.equals(categoryType);
			
			if (defaultsOnly) {
				match = match && entity.isDefaultOption();
			}
			
			if (match) {
				entities.add(entity);
			}
			// In local mode every row read is cached, including rows that did not match the
			// filter.
			if (useLocalDatabase) {
	            String uniqueId = entity.getUniqueId();
	            cacheByUniqueId.put(uniqueId, entity);
	        }
		}
		
        // The type is marked complete only when no type-228 jobs are queued; while such jobs are
        // pending, later calls query the database again.
        if (useLocalDatabase && hasNoServerRows()) {
            cachedTypes.add(categoryType);
        }
		
        entities.sortCaseInsensitive();
		
		return entities;
    }
    
    /**
     * With allowEmpty, an empty id/name pair comes first, ahead of the real choices.
     */
    public static PairList<String> getChoiceOptions(String catType, boolean allowEmpty) {
    	SmartList<KeyValueItem<String, String>> idNames = getChoiceIdNamePairs(catType);
    	PairList<String> result = new PairList<String>();
		if (allowEmpty) result.add(new KeyValueItem<String, String>("", ""));
		result.addAll(idNames);
		return result;
    }
	
	public String getType() {
		return type;
	}
	
	private String describeFields() {
		StringBuilder s = new StringBuilder();
		appendField(s, "Name", name);
		appendField(s, "Type", type);
		appendField(s, "IconUniqueId", iconUniqueId);
		appendField(s, "AvailableOption", availableOption);
		appendField(s, "DefaultOption", defaultOption);
		appendField(s, "PreferredOrder", preferredOrder);
		return s.toString();
	}
	
    /**
     * A single fixed id; ensureAllCached checks only this one.
     */
    public static ExtendedHashSet<String> getDefaultUniqueIds() {
    	return ExtendedHashSet.of(new String[]{"e110000000000000"});
    }
    
    /**
     * Goes through the deprecated getChoices, so whether only defaults are listed depends on
     * AppState.isOnlineOrBrigid. The pairs are (unique id, name) in the sorted choice order.
     */
    public static SmartList<KeyValueItem<String, String>> getChoiceIdNamePairs(String catType) { 
    	ArrayList<PrunitChoice> choices = getChoices(catType);  
    	SmartList<KeyValueItem<String, String>> result = new SmartList<KeyValueItem<String, String>>();
    	for (int i = 0; i < choices.size(); i++) {
    		PrunitChoice choice = choices.get(i);
            String name = choice.getName();
            String id = choice.getUniqueId();
            result.add(new KeyValueItem<String, String>(id, name));
        }
    	return result;
    }

	public static PrunitChoice getChoiceByUniqueId(String id)
	{
		// A null or empty id, or the fixed id checked next, returns null at once without touching
		// the cache.
		if (StringUtils.isNullOrEmpty(id)) {
			return null;
		}
		
		if (id.equals("ffffffffffffffff")) {
			return null;
		}
		
		loadCache();
		PrunitChoice result;
		synchronized (cacheByUniqueId) {
			result = cacheByUniqueId.get(id);
		}

		if (result == null && useLocalDatabase) {
			// fall back to the local storage
			result = 
				(PrunitChoice)DatabaseService.getInstance().findById(6, id);
			
			// A row found in the database is cached, so the next lookup for that id hits the map.
			if (result != null) {
				synchronized (cacheByUniqueId) {
					cacheByUniqueId.put(id, result);
				}
			}
		}

		// Warns only when new caching is on, the table already has rows and no type-228 jobs are
		// queued; the result stays null either way.
		if (result == null
				&& isNewCachingEnabled()
				&& DatabaseService.getInstance().countRows(6) > 0L
				&& JobQueue.getInstance().getJobsOfType(228).isEmpty()) {
			// warn only once per missing id
			if (unknownIds.add(id)) {
				Logger.logWarning("Tried to get PrunitChoice [" + id
						+ "] - I'm not caching PrunitChoices, I have some on my database, and I don't have it.\nSomething isn't using PxHasReferenceDataI appropriately.");
			}
		}
		
		return result;
	}
	
    public static String getChoiceName(String id)
    {
    	// Gives null whenever getChoiceByUniqueId does, for example for an empty or unknown id.
    	PrunitChoice termLocation = getChoiceByUniqueId(id);

        return termLocation == null ? null : termLocation.getName();
    }
	
	/**
	 * @return true if there are no queued jobs of type 228
	 */
	public static boolean hasNoServerRows() {
		return JobQueue.getInstance().countJobsOfType(228) <= 0;
	}

	/**
	 * Which names appear depends on app state at the first call. The first group is skipped in
	 * environment mode 2, and the second group is added only when online or Brigid. Some entries
	 * are numbers turned into strings, such as "319".
	 */
	private static SmartList<String> buildCategoryNames() {

		SmartList<String> names = new SmartList<String>();
		if (AppState.getEnvironmentMode() != 2) {
			names.add("ActivityType");
            names.add("ActivityWith");
            names.add("CarePlanInstructionResponsibility");
            names.add("CarePlanOutcome");
            names.add("CommunicationType");

			names.add("AppointmentOutcome");
			names.add("HospitalTreatmentCode");
            names.add("ContactCancellationReason");
            names.add("ContactMethod");
            names.add("ContactLocation");
            names.add("ReferralTeamType");
			names.add("AAndEAttendancePatientCategory");
            names.add("Skillset");
			names.add("CarePlanCategory");
			names.add("CarePlanSubCategory");

			names.add("ProgressNoteType");
			names.add("RiskCategory");
			names.add("RiskSubCategory");

			names.add("PatientNoteType");

            names.add(Long.toString(319L));
		}
		
		if (AppState.isOnlineOrBrigid()) {
			names.add("EscalationActionTaken");
			names.add("HospitalConsultantSpecialty");
			names.add("EscalationReasonNoActionRequired");
			names.add("ObservationReasonNotRecorded");
			names.add("ReasonSuggestedNextObsTimeAmended");
			names.add("ReasonScheduledObsStopped");
			names.add(Long.toString(326L));
			names.add(Long.toString(327L));
			names.add(Long.toString(328L));
			names.add(Long.toString(338L));
			names.add(Long.toString(322L));
			names.add(Long.toString(6L));
		}
		
		return names;
	}
    
	private String name = "";
	private String type = "";
	private String iconUniqueId = null;
	private boolean availableOption = false;
	private boolean defaultOption = false;
	private Long preferredOrder = null;
	private int bools = 0;

	/**
	 * Name falls back to empty. Type and icon id go through StringHelper.canonicalize after
	 * reading, and queryChoices compares the canonical type.
	 */
	@Override
	public void readFields(XmlTag tag) {
		name = tag.getAttributeOrEmpty("Name");
		type = tag.getAttributeValue("Type");
		iconUniqueId = tag.getAttributeValue("IconUniqueId");
		availableOption = tag.getBooleanAttr("AvailableOption");
		defaultOption = tag.getBooleanAttr("DefaultOption");
		preferredOrder = tag.getLongObject("PreferredOrder");
		bools = tag.getIntOr("Bools", 0);

		type = StringHelper.canonicalize(type);
		iconUniqueId = StringHelper.canonicalize(iconUniqueId);
	}	
	
	
	@Override
	public void writeFields(XmlTag tag, boolean excludeId) {
		tag.setStringIfNotEmpty("Name", name);
		tag.setAttribute("Type", type);		
		tag.setStringIfNotEmpty("IconUniqueId", iconUniqueId);
		tag.setYesFlag("AvailableOption", availableOption);
		tag.setYesFlag("DefaultOption", defaultOption);
		tag.setLongIfPresent("PreferredOrder", preferredOrder);
		tag.setIntPair("Bools", bools, 0);	
	}
	
	@Override
	public String getDisplayName() {return getUniqueId();}
	@Override
	public SmartList<String> getSearchFields() {
        SmartList<String> result = new SmartList<String>();
        // For example, type ActivityType, available, id abc gives "ActivityType:true:abc".
        result.add(type + ":" + availableOption + ":" + getUniqueId());
        return result;
    }
	@Override
	public void applyData(XmlTag data) {
		processXml(data);
	}
	@Override
	public XmlTag getData() { return toRecord(false);}
	
	@Override
	public String getShortCode() {
		return iconUniqueId;
	}
	
	/**
	 * Orders by preferred order with nulls first: equal orders or two nulls give 0, and a null
	 * sorts before any number. Two numbers give their difference cast to int; for example, 5
	 * against 2 gives 3.
	 */
	@Override
	public int compareTo(Object other) {
		PrunitChoice choice = (PrunitChoice)other;
		
		Long order = choice.getPreferredOrder();
		
		if (ArrayUtils.equalsNullable(preferredOrder, order)) {
			return 0; 
		} else if (preferredOrder == null) {
			return -1;
		} else if (order == null) {
			return 1;
		} else {
			return (int)(preferredOrder - order);
		}
	}
	
	public String getName() {
		return name;
	}
	@Override
	public String getCodeValue() {
		return name.toLowerCase();
	}
	@Override
	public PrunitChoice newEmptyInstance() {
		return new PrunitChoice();
	}
	
	public boolean isAvailableOption() {
		return availableOption;
	}
	
	public boolean isDefaultOption() {
		return defaultOption;
	}
	
	@Override
	public String getAlternateCode() {
		return name;
	}
	
	@Override
	public void scrollTo(int x, int y) {
		super.scrollTo(x, y);
		// When new caching is on, scrolling also removes items of type 47 from app state.
		if (isNewCachingEnabled()) {
			AppState.removeItemByType(47L);
		}
	}
	

	public Long getPreferredOrder() {
		return preferredOrder;
	}

	@Override
	public String toString() {
		return super.toString() + ", " + describeFields();
	}
	
	@Override
	public int getVisibleCount() {
		return 11;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean isOnline() {
		return false;
	}

	@Override
	public boolean isSynchronised() {
		return false;
	}

	@Override
	public String getStatusText() {
		return "ConfiguredList";
	}


	@Override
	public CachedDataSummary getQuery() {
		return null;
	}


	@Override
	public String getPatientUniqueId() {
		return null;
	}


	@Override
	public String getTagName() {
		return "ConfiguredList";
	}


	@Override
	public boolean hasPendingChanges() {
		return true;
	}

	@Override
	public int getRevision() {
		return 6;
	}

	/**
	 * The next loadCache then rebuilds the map from the database.
	 */
	public static void resetLoaded() {
		cacheLoaded = false;
	}
	
	/**
	 * Removes from the given set every id that is already stored locally.
	 */
	@AutoreleasePool
    private static void removeCachedIds(ExtendedHashSet<String> pcUniqueIds)
    throws Exception {
		final String tag = DatabaseEntry.getTagForEntity(6);
		
		{
			StringBuilder s = StringBuilders.newBuilder();
			s.append("SELECT ").append("UniqueId");
			s.append(" FROM ").append(tag);
			s.append(" WHERE ");
			// The IN clause lists every requested id, so a single query returns the ids that have
			// a local row.
			final SmartList<String> uids = new SmartList<String>(pcUniqueIds);
			SmartList.appendInClause(s, uids, "UniqueId");
			
			final String sql = StringBuilders.toStringAndWipe(s);
			
			final int tableId = DatabaseEntry.getForEntity(6).getType();
			DataReader rs = 
				DatabaseService.getInstance().query(sql, tableId);
			// Each returned id is dropped from the caller's set, leaving only ids with no local
			// row.
			while (rs.next()) {
				pcUniqueIds.remove(rs.readString());
			}
		}
	}

}
