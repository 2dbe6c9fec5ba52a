package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * AccessRight holds whether a right, identified by its id, is granted.
 * <p>
 * Installations can hide buttons/actions based on the value of this flag for the current role.
 *
 */
public class AccessRight extends AbstractRecord {
	/**
	 * null means the cache is not loaded yet. All reads and writes of this field happen while
	 * holding cacheLock.
	 */
	private static HashMap<Integer, Boolean> rightsCache;
	private static final Object cacheLock = new Object();

	private int rightId = -1;
	private boolean granted = false;

	/**
	 * Create a new AccessRight instance
	 */
	public AccessRight() {
		super();
	}

	public static int getRightIdByName(String rightName) {
		// Unknown names are logged and return -1. That id matches no entry in getRightNames.
		for (KeyValueItem<String, Integer> right : getRightNames()) {
			if (right.getKey().equals(rightName)) {
				return right.getValue();
			}
		}
		AppLogger.logInfo("Unexpected right name: [" + rightName + "]");
		return -1;
	}

	private static void ensureCacheLoaded() {
		synchronized (cacheLock) {
			// lookupGranted already holds cacheLock when it calls this method, and reloadCache
			// takes the lock again. This works only because Java monitors are reentrant.
			if (rightsCache == null) {
				// Loading... make sure to use lock, which is reentrant.
				reloadCache();
			}
		}
	}

	public static boolean saveRights(HashMap<Integer, Boolean> diskRights) {
		SmartList<AccessRight> rights = new SmartList<AccessRight>();

		for (Integer id : diskRights.keySet()) {
			// A null value in the map throws here when it is unboxed.
			boolean enabled = diskRights.get(id);
			rights.add(new AccessRight(id, enabled));
		}
		boolean saved = DatabaseService.getInstance().saveRecords(rights);
		// The cache is reloaded even when the save fails, so it always reflects what the database
		// currently holds.
		reloadCache();
		return saved;
	}

	private static void reloadCache() {
		synchronized (cacheLock) {
			HashMap<Integer, Boolean> newCache = new HashMap<Integer, Boolean>();
			ArrayList<AccessRight> rights = DatabaseService.getInstance().loadRecords(AccessRight.REV);
			for (int i = 0; i < rights.size(); i++) {
				AccessRight right = rights.get(i);
				int rightId = right.getRightId();
				boolean granted = right.isGranted();
				// If two records share a rightId, the one loaded last wins.
				newCache.put(rightId, granted);
			}
			// The new map replaces the old one only after it is complete.
			rightsCache = newCache;
		}
	}

	private static boolean lookupGranted(int rightId) {
		synchronized (cacheLock) {
			ensureCacheLoaded();
			Boolean granted = rightsCache.get(rightId);
			// A right with no stored record counts as not granted.
			if (granted == null) {
				return false;
			}
			return granted;
		}
	}

	public static boolean canRegisterPatients() {
		// These ids must match the ids in getRightNames: 8 for RegisterPatients, 1 for
		// RetrievePatientRecords and 2 for SavePatientRecords.
		return lookupGranted(8);
	}

	public static boolean canRetrievePatientRecords() {
		return lookupGranted(1);
	}

	public static boolean canSavePatientRecords() {
		return lookupGranted(2);
	}

	/**
	 * Force the cache to be cleared next time it gets read.
	 */
	public static void clearCache() {
		synchronized (cacheLock) {
			rightsCache = null;
		}
	}

	public static void logAccessRights() {
		// This reads the database directly, so it can differ from the cached values until the next
		// reload.
		ArrayList<AccessRight> rightsFromDb = DatabaseService.getInstance().loadRecords(REV);
		AppLogger.logInfo("From Database:");
		for (AccessRight right : rightsFromDb) {
			AppLogger.logPlain("AccessRight [" + right.getRightId() + "] Value [" + right.isGranted() + "]");
		}
	}

	/**
	 * getRightNames
	 *
	 * @return Returns a list of all right names with their ids.
	 */
	public static SmartList<KeyValueItem<String, Integer>> getRightNames() {
		SmartList<KeyValueItem<String, Integer>> rights = new SmartList<KeyValueItem<String, Integer>>();
		rights.add(new KeyValueItem("RetrievePatientRecords", Integer.valueOf(1)));
		rights.add(new KeyValueItem("SavePatientRecords", Integer.valueOf(2)));
		rights.add(new KeyValueItem("PrescribeSupplementary", Integer.valueOf(3)));
		rights.add(new KeyValueItem("PrescribeCommunity", Integer.valueOf(4)));
		rights.add(new KeyValueItem("PrescribeIndependent", Integer.valueOf(5)));
		rights.add(new KeyValueItem("SeesPatients", Integer.valueOf(6)));
		rights.add(new KeyValueItem("IssueRepeatPrescriptions", Integer.valueOf(7)));
		rights.add(new KeyValueItem("RegisterPatients", Integer.valueOf(8)));
		rights.add(new KeyValueItem("PerformTriage", Integer.valueOf(9)));
		rights.add(new KeyValueItem("AdministerMedication", Integer.valueOf(10)));
		rights.add(new KeyValueItem("HaveVisitsAssigned", Integer.valueOf(11)));
		return rights;
	}

	/**
	 * The same revision is used to load these records and is returned by getRevision.
	 */
	private static final int REV = 34;

	/**
	 * isGranted.
	 *
	 * @return Returns true if the right is granted ('switched on') otherwise returns false
	 */
	public boolean isGranted() {
		return granted;
	}

	/**
	 * @return Returns a map of attributes identifying this record.
	 */
	@Override
	public HashMap<String, Object> getAttributes() {
		HashMap<String, Object> hmap = new HashMap<String, Object>();
		// RightID alone identifies a record, which matches the index built in getUniqueIndex.
		hmap.put("RightID", rightId);
		return hmap;
	}

	/**
	 * @return Returns a list of child element information for the stored fields.
	 */
	@Override
	public SmartList<DataTypeInfo> getChildren() {
		SmartList<DataTypeInfo> items = new SmartList<DataTypeInfo>();
		items.add(new DataTypeInfo("RightID", 3));
		items.add(new DataTypeInfo("Value", 1));
		return items;
	}

	/**
	 * @return Returns null.
	 */
	@Override
	public SmartList<IndexSpec> getItems() {
		return null;
	}

	/**
	 * @return Returns the index spec keyed on the id of the right
	 */
	@Override
	public IndexSpec getUniqueIndex() {
		IndexSpec w = new IndexSpec();
		w.addField("RightID");
		return w;
	}

	/**
	 * Reads the id of the right and whether it is granted.
	 *
	 * @param p - reader to read the values from
	 * @throws Exception if unable to read the data from the data source
	 */
	@Override
	public void readFrom(DataReader p) throws Exception {
		// The read order, id first and then granted, must match the order of getExtras and
		// getChildren.
		rightId = p.readInt();
		granted = p.readBoolean();
	}

	/**
	 * @return Returns the values of this record: the id of the right and whether it is granted
	 */
	@Override
	public SmartList<Object> getExtras() {
		SmartList<Object> items = new SmartList<Object>();
		items.add(rightId);
		items.add(granted);
		return items;
	}

	/**
	 * Returns the revision number used for access right records.
	 *
	 * @return - Integer identifying access right records.
	 */
	@Override
	public int getRevision() {
		return REV;
	}

	/**
	 * Returns the id of the right.
	 *
	 * @return The id of the right.
	 */
	public int getRightId() {
		return rightId;
	}

	/**
	 * Creates a new instance using the provided information.
	 *
	 * @param rightId - The unique id of the right on the system
	 * @param granted - Value, true or false to indicate if the right has been 'switched on'.
	 */
	public AccessRight(int rightId, boolean granted) {
		super();
		this.rightId = rightId;
		this.granted = granted;
	}
}
