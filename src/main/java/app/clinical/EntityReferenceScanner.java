/*
 * Finds references held by entities. Each entity gets the scanner through handleResult, and
 * addIgnoredKey and addIgnoredKeys gather keys into ignoredKeys. After the entities are handled,
 * hasPendingEntries drops two sentinel keys and passes the set to PrunitChoice.ensureCached, whose
 * result every scan returns. Scans cover a given list, or every stored entity type whose exemplar
 * is a Patient or RefreshableScreen and also a ResultHandler. ensureReferenceDataScanned runs the
 * storage scan until one succeeds and saves that in a preference.
 */
package app.clinical;

import com.google.j2objc.annotations.AutoreleasePool;

import java.util.ArrayList;

/**
 * Tool for finding the references held by entities
 */
public final class EntityReferenceScanner
{
    /**
     * Each static scan makes a new scanner, so keys never carry over from one scan to the next.
     */
    private ExtendedHashSet<String> ignoredKeys = new ExtendedHashSet<>();

    private boolean hasPendingEntries()
    {
        // The two sentinel keys are removed before the set is passed on, so they never reach
        // ensureCached.
        removeSentinelKeys();
        return PrunitChoice.ensureCached(ignoredKeys);
    }

    // --------------------------------------
    // Static methods
    // --------------------------------------

    public static boolean scanEntity(ResultHandler entity)
    {
        SmartList<ResultHandler> entities = SmartList.singleton(entity);
        return scanEntities(entities);
    }

    @AutoreleasePool
    public static boolean scanEntities(SmartList<? extends ResultHandler> entities)
    {
        EntityReferenceScanner scanner = new EntityReferenceScanner();
        scanner.linkEntities(entities);

        return scanner.hasPendingEntries();
    }

    public static boolean scanEntityList(SmartList<?> objects)
    {
        SmartList<? extends ResultHandler> entities = objects.filterByType(ResultHandler.class);
        // A list with no ResultHandler elements counts as a successful scan, and no scanner is
        // created.
        if (CollectionUtils.isNullOrEmpty(entities))
        {
            return true;
        }

        return scanEntities(entities);
    }

    private static boolean scanStorageForReferences()
    {
        EntityReferenceScanner scanner = new EntityReferenceScanner();
        long start = System.currentTimeMillis();

        SmartList<Integer> entityTypes = DatabaseService.allEntityIds();

        for (int i = 0; i < entityTypes.size(); i++)
        {
            int type = entityTypes.intAt(i);
            Storable exemplar = DatabaseService.entityForId(type);

            // Types that fail either check are skipped entirely, and their stored entities are
            // never loaded.
            boolean requireUnlocking = exemplar instanceof Patient || exemplar instanceof RefreshableScreen;
            if (requireUnlocking && exemplar instanceof ResultHandler)
            {
                scanner.scanEntityType(type);
            }
        }

        long elapsed = System.currentTimeMillis() - start;
        Logger.logAll("Took ", StringUtils.formatDuration(elapsed), " to find entities in storage " +
                "which point at reference data");

        return scanner.hasPendingEntries();
    }

    /**
     * Scans the stored entities once; preference item 47 remembers that the scan succeeded.
     */
    public static boolean ensureReferenceDataScanned()
    {
        // Once the flag is true the storage scan never runs again. A failed scan leaves the flag
        // unset, so the next call tries again.
        Preference2 flag = AppState.findOrCreateItem(47L);
        if (flag.getBoolean())
        {
            return true;
        }

        if (scanStorageForReferences())
        {
            flag.setBoolean(true);
            AppState.saveItem(flag);
            return true;
        }

        return false;
    }

    private void removeSentinelKeys()
    {
        ignoredKeys.remove("ffffffffffffffff");
        ignoredKeys.remove("0000000000000000");
    }

    private void scanEntityType(int type)
    {
        DatabaseService database = DatabaseService.getInstance();
        SmartList<String> entityKeys = database.getIdsForType(type);

        // type 0 is loaded one entity at a time, the others in batches of 50
        int batchSize = type == 0 ? 1 : 50;
        // For example, 120 keys of a non-zero type give batches of 50, 50 and 20, each loaded with
        // one loadEntities call.
        ArrayList batches = SmartList.batches(entityKeys, batchSize);

        for (int i = 0; i < batches.size(); i++)
        {
            SmartList<String> batch = (SmartList<String>) batches.get(i);
            linkEntityBatch(type, batch);
        }
    }

    private void linkEntityBatch(int type, SmartList<String> keys)
    {
        DatabaseService database = DatabaseService.getInstance();
        ArrayList entities = database.loadEntities(type, keys);

        for (int i = 0; i < entities.size(); i++)
        {
            ResultHandler entity = (ResultHandler) entities.get(i);
            // A Patient is handled first and only then gets doUnlink, so its links are still in
            // place while the scanner sees it.
            entity.handleResult(this);

            if (entity instanceof Patient)
            {
                ((Patient) entity).doUnlink();
            }
        }
    }

    // --------------------------------------
    // Entity linking
    // --------------------------------------

    public void linkEntities(SmartList<? extends ResultHandler> entities)
    {
        int nEntities = SmartList.sizeOf(entities);

        for (int i = 0; i < nEntities; i++)
        {
            ResultHandler entity = entities.get(i);
            entity.handleResult(this);
        }
    }

    // --------------------------------------
    // Ignored keys
    // --------------------------------------

    public void addIgnoredKey(String key)
    {
        ignoredKeys.addNonBlank(key);
    }

    public void addIgnoredKeys(SmartList<String> keys)
    {
        ignoredKeys.addAllStrings(keys);
    }
}
