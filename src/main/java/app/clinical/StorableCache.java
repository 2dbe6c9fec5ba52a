/*
 * Static, lazily filled cache of database entities per entity type, keyed by unique id. initCaches
 * gives seven types (1, 33, 5, 13, 61, 62, 60) an empty map and a false loaded flag, and only
 * these types can be used here. The first getTypeMap call for a type loads all its entities under
 * that map's lock and registers StorageListener; after that, updateItems applies changes to types
 * already loaded. Getters work on copies, and clearCache puts in fresh maps and flags so the next
 * access reloads.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class StorableCache {

	private static ConcurrentHashMap<Integer, HashMap<String, Storable>> cacheByType;
	private static ConcurrentHashMap<Integer, Boolean> loadedTypes;
	private static StorageListener storage;

	static {
		loadedTypes = null;
		cacheByType = null;
		storage = new StorageListener();

		cacheByType = new ConcurrentHashMap<Integer, HashMap<String, Storable>>();
		loadedTypes = new ConcurrentHashMap<Integer, Boolean>();

		initCaches();
	}

	/**
	 * Replaces the map and flag of each type, so every type reloads from the database on next use.
	 */
	public static void clearCache() {
		initCaches();
	}

	/**
	 * The flag is checked under the map's lock, so concurrent first calls load only once. The
	 * listener is removed before reloading and added back afterwards, so it is never registered
	 * twice for a type. Entities that are not BaseEntity are reported and skipped.
	 */
	private static void loadType(Integer type) {
		HashMap<String, Storable> items = cacheByType.get(type);
		synchronized (items) {
			Integer key = type;
			Boolean loaded = loadedTypes.get(key);
			if (loaded.booleanValue()) {
				return;
			}
			DatabaseService.getInstance().removeEntityListener(storage, type.intValue());
			items.clear();
			ArrayList<?> dbItems = DatabaseService.getInstance().getEntitiesOfType(type.intValue());
			int n = dbItems.size();
			for (int i = 0; i < n; i++) {
				Storable item = (Storable) dbItems.get(i);
				if (item instanceof BaseEntity) {
					items.put(((BaseEntity) item).getUniqueId(), item);
				} else {
					AppLogger.reportMessage("Got PxStorableI which is not PxStorable don't know how to deal with this");
				}
			}
			loadedTypes.put(key, Boolean.TRUE);
			DatabaseService.getInstance().addEntityListener(storage, type.intValue());
		}

	}

	/**
	 * Does nothing for a type not yet loaded, since its first load will read current data. Each
	 * item is removed under its current and its original id, then stored again under its current
	 * id unless it is deleted. For example original "a" and current "b" removes "a" and stores
	 * "b", so an id change leaves no stale entry.
	 */
	public static void updateItems(Integer type, SmartList<BaseEntity> newItems) {
		boolean loaded = loadedTypes.get(type).booleanValue();
		HashMap<String, Storable> cached = cacheByType.get(type);

		synchronized (cached) {
			if (!loaded) {
				return;
			}
			int n = newItems.size();
			for (int i = 0; i < n; i++) {
				BaseEntity newItem = newItems.get(i);
				String newId = newItem.getUniqueId();
				String origNewId = newItem.getOriginalUniqueId();
				cached.remove(newId);
				cached.remove(origNewId);
				if (!newItem.isDeleted()) {
					cached.put(newId, newItem);
				}
			}
		}

	}

	/**
	 * Keeps only open tasks from getArs, then sorts them with dtEventComparator.
	 */
	public static SmartList<ClinicalTask> getSortedArs() {
		SmartList<ClinicalTask> acceptedItems = new SmartList<ClinicalTask>();
		ArrayList<ClinicalTask> arItems = getArs();

		for (int i = 0; i < arItems.size(); i++) {
			ClinicalTask current = arItems.get(i);
			if (current.isOpen()) {
				acceptedItems.add(current);
			}
		}
		acceptedItems.sortAndMaybeReverse(ClinicalTask.dtEventComparator, true);
		return acceptedItems;
	}

	public static SmartList<AppointmentEvent> getMjItems() {
		SmartList<AppointmentEvent> mjList = new SmartList<AppointmentEvent>();
		HashMap<String, Storable> mjIds = getTypeMap(33);
		for (String mjId : mjIds.keySet()) {
			Storable st = mjIds.get(mjId);
			mjList.add((AppointmentEvent) st);
		}
		return mjList;
	}

	/**
	 * The copy is taken under the lock, so callers can iterate it without holding the lock.
	 */
	public static HashMap<String, Storable> getTypeMap(Integer type) {
		loadType(type);
		HashMap<String, Storable> items = cacheByType.get(type);

		synchronized (items) {
			return new HashMap<String, Storable>(items);
		}
	}

	public static SmartList<OohCase> getPnItems() {
		HashMap<String, Storable> pnHash = getTypeMap(60);
		Collection<Storable> stor = pnHash.values();
		SmartList<OohCase> pnList = new SmartList(stor);
		SmartList.dumpVector(pnList);
		return pnList;
	}

	public static SmartList<ClinicalTask> getArs() {
		// Type 5 entries, kept only when canBeSentOnline is true.
		SmartList<ClinicalTask> arList = new SmartList<ClinicalTask>();
		HashMap<String, Storable> arHash = getTypeMap(5);

		for (String arId : arHash.keySet()) {
			ClinicalTask ar = (ClinicalTask) arHash.get(arId);
			if (ar.canBeSentOnline()) {
				arList.add(ar);
			}
		}
		return arList;
	}

	public static SmartList<Vehicle> getVrItems() {
		SmartList<Vehicle> vrList = new SmartList<Vehicle>();
		HashMap<String, Storable> vrHash = getTypeMap(61);

		for (String vrId : vrHash.keySet()) {
			Vehicle vrI = (Vehicle) vrHash.get(vrId);
			vrList.add(vrI);
		}
		return vrList;
	}

	public static SmartList<Visit> getWrItems() {
		SmartList<Visit> wrItems = new SmartList<Visit>();
		HashMap<String, Storable> items = getTypeMap(1);
		for (String key : items.keySet()) {
			Visit wr = (Visit) items.get(key);
			wrItems.add(wr);
		}
		return wrItems;
	}

	private static void initCaches() {
		Integer k1 = 1;
		Integer k2 = 33;
		Integer k3 = 5;
		Integer k4 = 13;
		Integer k5 = 61;
		Integer k6 = 62;
		Integer k7 = 60;
		cacheByType.put(k1, new HashMap<String, Storable>());
		cacheByType.put(k2, new HashMap<String, Storable>());
		cacheByType.put(k3, new HashMap<String, Storable>());
		cacheByType.put(k4, new HashMap<String, Storable>());
		cacheByType.put(k5, new HashMap<String, Storable>());
		cacheByType.put(k6, new HashMap<String, Storable>());
		cacheByType.put(k7, new HashMap<String, Storable>());

		Boolean bFalse = Boolean.FALSE;
		loadedTypes.put(k1, bFalse);
		loadedTypes.put(k2, bFalse);
		loadedTypes.put(k3, bFalse);
		loadedTypes.put(k4, bFalse);
		loadedTypes.put(k5, bFalse);
		loadedTypes.put(k6, bFalse);
		loadedTypes.put(k7, bFalse);
	}
}
