/*
 * Describes one local database by type, name suffix and label, and maps entity ids to databases.
 * getEntityIdsFor fixes which entity ids each type holds. For types 2 and 4, an extra block of ids
 * goes to exactly one of them, depending on a flag in device settings. That flag is computed once
 * from whether the type 2 database lacks a key. loadEntities lazily fills the entity list and id
 * set under a lock, and the static lookups scan every database DatabaseService returns.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Represents a database within the application directory.
 */
public class DatabaseEntry {
    /**
     * Selects both the directory name in getDisplayName and the entity id set. It is -1 until the
     * constructor sets it.
     */
    private int databaseType = -1;
    private String suffix = null;
    /**
     * Null until loadEntities first runs. It is then filled once, together with entityIds, and
     * reused.
     */
    private SmartList<DatabaseTableTask> cachedEntities = null;
    private String label = null;
    /**
     * Guards the one-time fill of cachedEntities and entityIds.
     */
    private Object lock = new Object();
    private String databaseTag = null;
    private ExtendedHashSet<Integer> entityIds = null;


    public DatabaseEntry(int databaseType, String suffix, String label) {
        super();
        this.databaseType = databaseType;
        this.suffix = suffix;
        this.label = label;
    }

    /**
     * Returns true when the type 2 database has no key for the key name from
     * getEncryptionKeyName(93). A null entry, or an entry of another type, is first replaced by
     * the type 2 database.
     */
    private static boolean needsLogin(DatabaseEntry entry) {
        if (entry == null || !(entry.getType() == 2)) {
            entry = DatabaseEntry.getByType(2);
        }

        String logonMasterKey = DatabaseService.getInstance().getEncryptionKeyName(93);
        if (!(DatabaseService.getInstance().hasKeyFor(entry, logonMasterKey))) {
            return true;
        }

        return false;
    }

    /**
     * Display names in DatabaseService order. A database of an unknown type contributes a null
     * name.
     */
    public static SmartList<String> getAllNames() {
        ArrayList<DatabaseEntry> entries = DatabaseService.getInstance().getDatabases();
        SmartList<String> result = new SmartList<String>();
        int entriesSize = entries.size();
        for (int i = 0; i < entriesSize; i++) {
            result.add((entries.get(i)).getDisplayName());
        }
        return result;
    }

    /**
     * Returns the first database whose entity set contains the id. It logs and returns null when
     * no databases exist yet or none holds the id. Each containsEntity call loads that database's
     * entities if they are not yet loaded.
     */
    public static DatabaseEntry getForEntity(int entityId) {
        if (!(DatabaseService.getInstance().hasDatabases())) {
            AppLogger.logInfo("Trying to get DB for entity " + String.valueOf(entityId) + " but no databases are initted yet.");
            return null;
        }
        ArrayList<DatabaseEntry> databases = DatabaseService.getInstance().getDatabases();
        int databasesSize = databases.size();
        for (int i = 0; i < databasesSize; i++) {
            DatabaseEntry database = (databases.get(i));
            if (database.containsEntity(entityId)) {
                return database;
            }
        }

        AppLogger.reportMessage("No database found for entity ID " + String.valueOf(entityId) + ", databasesSize=" + String.valueOf(databasesSize));
        return null;
    }

    /**
     * Linear search that returns the first database with this type, or null.
     */
    public static DatabaseEntry getByType(int type) {
        ArrayList<DatabaseEntry> databases = DatabaseService.getInstance().getDatabases();
        int databasesSize = databases.size();
        for (int i = 0; i < databasesSize; i++) {
            DatabaseEntry database = (databases.get(i));
            if (database.getType() == type) {
                return database;
            }
        }

        return null;
    }

    /**
     * Throws NullPointerException when no database holds the id, because getForEntity then returns
     * null.
     */
    public static int getTypeForEntity(int entityId) {
        return DatabaseEntry.getForEntity(entityId).getType();
    }

    /**
     * Returns an array of entity IDs stored in the database of this type.
     * @param type the database type to use
     * @return the entity IDs for entities stored in that database.
     */
    public static int[] getEntityIdsForType(int type) {
        // Passes no database, so if the flag is not yet cached, needsLogin looks up the type 2
        // database itself.
        return DatabaseEntry.getEntityIdsFor(null, type);
    }

    /**
     * Returns the fixed id array for the type, or reports and returns null for any other type. For
     * types 2 and 4, the shared extra block is appended to exactly one of them.
     */
    public static int[] getEntityIdsFor(DatabaseEntry database, int type) {
        int[] entityIds = null;
        if (type == 2) {
            entityIds = new int[]{0, 1, 3, 5, 11, 33, 34, 37, 38, 36, 39, 50, 51, 56, 54, 59, 55, 58, 60, 63, 66, 67, 87, 113};
        } else if (type == 1) {
            entityIds = new int[]{7, 10, 8, 15, 31, 32, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 40, 41, 53, 109, 110, 111};
        } else if (type == 0) {
            entityIds = new int[]{12, 13, 2, 42, 48, 97};
        } else if (type == 3) {
            entityIds = new int[]{47, 52, 65, 88, 64, 14};
        } else if (type == 4) {
            entityIds = new int[]{117, 118, 119};
        } else {
            AppLogger.reportMessage("Unexpected dbType " + String.valueOf(type));
            return null;
        }

        if (type == 2 || type == 4) {
            // Computed through needsLogin only while the setting is null. It is then stored, so
            // later calls reuse it.
            Boolean unlockedBy = AppState.getDeviceSettings().getExtraFlag();
            if (unlockedBy == null) {
                unlockedBy = DatabaseEntry.needsLogin(database);
                AppState.getDeviceSettings().setExtraFlag(unlockedBy);
            }
            // Example: with the flag true, type 4 gives needUnlock true, so type 4 gets the extra
            // ids and type 2 does not. With the flag false, type 2 gets them instead.
            boolean needUnlock = type == 4;
            if (unlockedBy.booleanValue() == needUnlock) {
                // Starts from the fixed ids and appends the shared block in this order.
                SmartList<Integer> wideEntityIds = SmartList.ofInts(entityIds);
                wideEntityIds.addInt(103);
                wideEntityIds.addInt(105);
                wideEntityIds.addInt(9);
                wideEntityIds.addInt(101);
                wideEntityIds.addInt(102);
                wideEntityIds.addInt(83);
                wideEntityIds.addInt(75);
                wideEntityIds.addInt(99);
                wideEntityIds.addInt(100);
                wideEntityIds.addInt(115);
                wideEntityIds.addInt(82);
                wideEntityIds.addInt(106);
                wideEntityIds.addInt(81);
                wideEntityIds.addInt(80);
                wideEntityIds.addInt(86);
                wideEntityIds.addInt(57);
                wideEntityIds.addInt(107);
                wideEntityIds.addInt(62);
                wideEntityIds.addInt(74);
                wideEntityIds.addInt(96);
                wideEntityIds.addInt(77);
                wideEntityIds.addInt(6);
                wideEntityIds.addInt(98);
                wideEntityIds.addInt(93);
                wideEntityIds.addInt(89);
                wideEntityIds.addInt(91);
                wideEntityIds.addInt(92);
                wideEntityIds.addInt(90);
                wideEntityIds.addInt(73);
                wideEntityIds.addInt(69);
                wideEntityIds.addInt(70);
                wideEntityIds.addInt(71);
                wideEntityIds.addInt(79);
                wideEntityIds.addInt(108);
                wideEntityIds.addInt(68);
                wideEntityIds.addInt(104);
                wideEntityIds.addInt(76);
                wideEntityIds.addInt(114);
                wideEntityIds.addInt(94);
                wideEntityIds.addInt(95);
                wideEntityIds.addInt(4);
                wideEntityIds.addInt(44);
                wideEntityIds.addInt(45);
                wideEntityIds.addInt(61);
                wideEntityIds.addInt(84);
                wideEntityIds.addInt(85);
                wideEntityIds.addInt(72);
                entityIds = wideEntityIds.toIntArray();
            }
        }

        return entityIds;
    }

    /**
     * Returns null when no database of that type exists, otherwise that database's tag, which
     * stays null until setTag is called.
     */
    public static String getTagForType(int type) {
        DatabaseEntry database = getByType(type);
        if (database == null) {
            return null;
        }
        return database.getTag();
    }

    /**
     * Searches each database's loaded entities for the id, returning the first match or null.
     */
    public static DatabaseTableTask findEntity(int id) {
        ArrayList<DatabaseEntry> databases = DatabaseService.getInstance().getDatabases();
        int databasesSize = databases.size();
        for (int i = 0; i < databasesSize; i++) {
            DatabaseEntry database = (databases.get(i));
            DatabaseTableTask entity = database.findEntityById(id);
            if (entity != null) {
                return entity;
            }

        }

        return null;
    }

    /**
     * Uses the record's revision number as the entity id to look up.
     */
    public static DatabaseTableTask findEntityFor(Revisioned r) {
        return DatabaseEntry.findEntity(r.getRevision());
    }

    private DatabaseTableTask findEntityById(int id) {
        ArrayList<DatabaseTableTask> tables = loadEntities();
        int tablesSize = tables.size();
        for (int i = 0; i < tablesSize; i++) {
            DatabaseTableTask table = (tables.get(i));
            if (table.getId() == id) {
                return table;
            }

        }

        return null;
    }

    /**
     * Throws NullPointerException if no database holds the id.
     */
    public static String getTagForEntity(int taskId) {
        return DatabaseEntry.findEntity(taskId).getName();
    }

    public boolean containsEntity(int id) {
        // loading the entities also fills the entity ID set
        loadEntities();
        return entityIds.contains(id);
    }

    public String getLabel() {
        return label;
    }

    /**
     * Prefixes the suffix with the directory for the type: 0 user, 1 reference, 2 staff, 3 device,
     * 4 organisation. Any other type is reported and gives null.
     */
    public String getDisplayName() {
        if (databaseType == 0) {
            return DatabaseService.getInstance().getUserDirectoryName() + suffix;
        } else if (databaseType == 1) {
            return DatabaseService.getInstance().getReferenceDirectoryName() + suffix;
        } else if (databaseType == 2) {
            return DatabaseService.getInstance().getStaffDirectory() + suffix;
        } else if (databaseType == 3) {
            return DatabaseService.getInstance().getDeviceDirectory() + suffix;
        } else if (databaseType == 4) {
            return DatabaseService.getInstance().getOrganisationDirectory() + suffix;
        }

        AppLogger.reportMessage("Unknown database type: " + String.valueOf(databaseType));
        return null;
    }

    public int getType() {
        return databaseType;
    }

    public String getTag() {
        return databaseTag;
    }

    /**
     * The whole check-and-fill runs under the lock, and both fields are assigned only after both
     * collections are complete. Once this returns, entityIds is therefore non-null. Each id is
     * resolved through DatabaseService.getEntityById.
     */
    public SmartList<DatabaseTableTask> loadEntities() {
        synchronized (lock) {
            if (cachedEntities == null) {
                SmartList<DatabaseTableTask> newEntities = new SmartList<DatabaseTableTask>();
                ExtendedHashSet<Integer> newEntityIds = new ExtendedHashSet<Integer>();
                // Passes this entry, so when this database is of type 2, needsLogin checks it
                // directly.
                int[] cachedTypes = getEntityIdsFor(this, databaseType);
                for (int e : cachedTypes) {
                    newEntities.add(DatabaseService.getInstance().getEntityById(e));
                    newEntityIds.add(e);
                }
                cachedEntities = newEntities;
                entityIds = newEntityIds;
            }

        }

        return cachedEntities;
    }

    public void setTag(String newTag) {
        databaseTag = newTag;
    }
}
