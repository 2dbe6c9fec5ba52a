/*
 * Holds one Read code row (code, description, tag, type byte and flag bits) and keeps process-wide
 * caches for looking codes up and walking their parent and child links. Lookups go through
 * resolveCodes, which serves codes from a shared map guarded by cacheLock and loads the rest in
 * one keyed query; findByCode and parseCodeList build on it and never return null, using missing
 * placeholders instead. Hierarchy links are fetched lazily by loadRelations, optionally
 * transitively, and getSelfAndAncestors and isDescendantOf rely on that walk. Equality, ordering
 * and hashing use the code string alone, and write, read and readFrom must keep one field order.
 */
package app.clinical;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ReadCode extends AbstractRecord implements Comparable, BinarySerializable, LabelledCode, Named, LookupConstants {
    /**
     * Created together with codeMap in ensureMaps; getDescription checks whether it is non-null to
     * decide if the cached lookup path can be used.
     */
    private static SmartList<ReadCode> fallbackList;
    /**
     * getDescription goes straight to findByCode when this is non-null; resetCaches sets it back
     * to null.
     */
    private static SmartList<ReadCode> codeList;
    /**
     * Shared code-to-record cache filled by resolveCodes, including placeholders for codes the
     * database did not return; created lazily by ensureMaps and dropped by resetCaches.
     */
    private static ConcurrentHashMap<String, ReadCode> codeMap;
    /**
     * All relation rows, loaded once by loadHierarchies under hierarchyLock.
     */
    private static SerializableCodeRelationList hierarchies;
    /**
     * Outer lock: resolveCodes, ensureMaps and resetCaches hold it, and resetCaches takes the
     * other three locks only while holding it.
     */
    private static Object cacheLock;
    private static Object lookupLock;
    private static Object hierarchyLock;
    private static Object flagLock;
    private static AtomicBoolean lookupLoaded;
    private static AtomicBoolean hierarchyLoaded;
    private static AtomicBoolean clusterLoaded;
    public static final SortKeyComparator<ReadCode> TERM_MAPPER;
    public static final KeyExtractor<String, ReadCode> TERM_EXTRACTOR;
    public static final KeyExtractor<String, ReadCode> CODE_EXTRACTOR;
    /**
     * collectRelated uses these to step from a code to the next level: its live parent list, or a
     * copy of its child list.
     */
    private static final KeyExtractor<SmartList<ReadCode>, ReadCode> PARENT_EXTRACTOR;
    private static final KeyExtractor<SmartList<ReadCode>, ReadCode> CHILD_EXTRACTOR;
    private String code;
    private String description;
    private String tag;
    /**
     * Stored and serialized as one signed byte; stays -1 until read from storage.
     */
    private byte type;
    /**
     * Bit set read by hasFlag: bit 2 by isPrimary, 4 by allowsCustomText, 8 by isDeprecated and 16
     * by isSecondary.
     */
    private int flags;
    /**
     * Null until loadRelations attaches a list; any non-null list, even an empty one, makes
     * loadRelations skip this code for that direction.
     */
    private SmartList<ReadCode> parents;
    private SmartList<ReadCode> children;
    private boolean missing;
    /**
     * Set by markRelationsLoaded after a transitive loadRelations pass: childrenLoaded after a
     * parent-direction pass (b true), parentsLoaded after a child-direction pass. collectRelated
     * skips codes whose flag is already set.
     */
    private boolean childrenLoaded;
    private boolean parentsLoaded;
    
    public ReadCode() {
        this.code = null;
        this.description = null;
        this.tag = null;
        this.type = -1;
        this.flags = 0;
        this.parents = null;
        this.children = null;
        this.missing = false;
        this.childrenLoaded = false;
        this.parentsLoaded = false;
    }
    
    /**
     * Builds a placeholder that is not stored. Its description embeds the code, or is empty when
     * the code is null or empty. The empty relation lists count as loaded, so hierarchy walks stop
     * here without a database query. Its flags stay 0, so isPrimary and the other flag checks
     * return false.
     */
    public static ReadCode createMissing(final String code) {
        final ReadCode readCode = new ReadCode();
        readCode.setMissing(true);
        readCode.setCode(code);
        readCode.setDescription(Localizer.formatObject("<< Missing Read code {0} >>", code));
        readCode.setChildren(new SmartList<ReadCode>(0));
        readCode.setParents(new SmartList<ReadCode>(0));
        if (StringUtils.isNullOrEmpty(code)) {
            readCode.setDescription("");
        }
        return readCode;
    }
    
    private void setChildren(final SmartList<ReadCode> children) {
        this.children = children;
    }
    
    private void setParents(final SmartList<ReadCode> parents) {
        this.parents = parents;
    }
    
    /**
     * b true picks the parent side of a relation row and false the child side, matching the
     * direction that loadRelations is filling.
     */
    private static String hierarchyKey(final CodeRelation codeRelation, final boolean b) {
        if (b) {
            return codeRelation.getParentCode();
        }
        return codeRelation.getChildCode();
    }
    
    /**
     * Joins the codes (getTitle) with ';', the format parseCodeList splits back; codes A and B
     * give "A;B".
     */
    public static String joinCodes(final SmartList<ReadCode> list) {
        final ArrayList titles = new SmartList();
        for (int i = 0; i < list.size(); ++i) {
            titles.add(list.get(i).getTitle());
        }
        return SmartList.join(titles, ";");
    }
    
    /**
     * Takes the codes not yet marked loaded for this direction and flattens their parent lists (b
     * true) or child-list copies into one list: the next level for a transitive loadRelations
     * pass.
     */
    private static SmartList<ReadCode> collectRelated(final Collection<ReadCode> collection, final boolean b) {
        return SmartList.flattenNested(SmartList.mapSized(filterWithoutChildren(collection, b), b ? ReadCode.PARENT_EXTRACTOR : ReadCode.CHILD_EXTRACTOR));
    }
    
    private SmartList<ReadCode> getParents() {
        return this.parents;
    }
    
    /**
     * Keeps the codes whose parent list (b true) or child list (b false) is still null, which are
     * the ones loadRelations must still fetch.
     */
    private static ExtendedHashSet<ReadCode> filterWithoutRelations(final Collection<ReadCode> collection, final boolean b) {
        final ExtendedHashSet<ReadCode> set = new ExtendedHashSet<ReadCode>();
        for (final ReadCode readCode : collection) {
            if (!readCode.hasRelations(b)) {
                set.add(readCode);
            }
        }
        return set;
    }
    
    /**
     * Resolves one code through the shared cache. When nothing comes back, as on the first lookup
     * of an unknown code, a fresh missing placeholder is returned, so the result is never null.
     */
    public static ReadCode findByCode(final String s) {
        final SmartList<String> singleton = SmartList.singleton(s);
        final ReadCode single = resolveCodes(singleton).getSingleOrNull();
        return single == null ? createMissing(s) : single;
    }
    
    /**
     * One keyed query on the Code column, for the same type id that getRevision reports.
     */
    public static SmartList<ReadCode> loadByCodes(final Collection<String> c) {
        return DatabaseService.getInstance().loadByKey(7, c, "Code");
    }
    
    private static ExtendedHashSet<ReadCode> filterWithoutChildren(final Collection<ReadCode> collection, final boolean flag) {
        final ExtendedHashSet<ReadCode> set = new ExtendedHashSet<ReadCode>();
        for (final ReadCode readCode : collection) {
            if (!readCode.hasRelationsLoaded(flag)) {
                set.add(readCode);
            }
        }
        return set;
    }
    
    private static void markRelationsLoaded(final Collection<ReadCode> collection, final boolean b) {
        if (b) {
            final Iterator<ReadCode> iterator = collection.iterator();
            while (iterator.hasNext()) {
                iterator.next().childrenLoaded = true;
            }
        }
        else {
            final Iterator<ReadCode> iterator = collection.iterator();
            while (iterator.hasNext()) {
                iterator.next().parentsLoaded = true;
            }
        }
    }
    
    /**
     * With codeList null, the cache is used only if fallbackList exists, which means ensureMaps
     * has run; otherwise the database is queried directly and the cache is not filled. Because
     * findByCode never returns null, loadFromDatabase is reached only on that uncached path. A
     * missing placeholder covers a code the database lacks.
     */
    public static String getDescription(final String s) {
        ReadCode readCode = null;
        if (ReadCode.codeList == null) {
            ReadCode list = null;
            final boolean cached;
            synchronized (ReadCode.lookupLock) {
                cached = ReadCode.fallbackList != null;
            }
            if (cached) {
                list = findByCode(s);
            }
            readCode = list;
            if (list == null) {
                readCode = loadFromDatabase(s);
            }
            if (readCode == null) {
                readCode = createMissing(s);
            }
        }
        else {
            readCode = findByCode(s);
        }
        return readCode.getDescriptionText();
    }
    
    public static ReadCode findByParts(final String s, final String s2) {
        return findByCode(KeyedText.qualifyIfSet(s, s2));
    }
    
    /**
     * Loads this code's parents transitively, then recurses through each parent, adding it to the
     * set. The set drops duplicates where two paths meet, but each path is still walked.
     */
    private void collectSelfAndAncestors(final HashSet<ReadCode> set) {
        set.add(this);
        loadRelations(SmartList.singleton(this), true, true);
        for (int size = this.parents.size(), i = 0; i < size; ++i) {
            this.parents.get(i).collectSelfAndAncestors(set);
        }
    }
    
    private SmartList<ReadCode> copyChildren() {
        return new SmartList<ReadCode>(this.children);
    }
    
    /**
     * Returns the trimmed code and warns when padding was removed from a non-blank value: "AB12 "
     * becomes "AB12" with a warning, while "  " becomes "" without one.
     */
    private static String trimCode(final String code) {
        final String trim = code.trim();
        if (!trim.equals(code)) {
            if (!StringUtils.isBlank(code)) {
                Logger.logWarning("Untrimmed code string; why have we got a read code with padded spaces? Is this column a CHAR instead of a VARCHAR? Code: [" + code + "]");
            }
            return trim;
        }
        return code;
    }
    
    public static SmartList<String> codesOf(final Collection<ReadCode> collection) {
        return SmartList.mapSized(collection, ReadCode.CODE_EXTRACTOR);
    }
    
    private static SmartList<String> hierarchyStrings(final Collection<CodeRelation> collection, final boolean b) {
        return SmartList.mapSized(collection, b ? CodeRelation.PARENT_KEY : CodeRelation.CHILD_KEY);
    }
    
    public static void clearCaches() {
        resetCaches();
    }
    
    /**
     * Clears the loaded flags and drops codeMap and codeList, so the next lookup rebuilds them
     * from the database. hierarchies stays in memory, but loadHierarchies reloads it because its
     * flag is now false. The flag locks are taken only inside cacheLock, so code needing both
     * should take cacheLock first.
     */
    public static void resetCaches() {
        synchronized (ReadCode.cacheLock) {
            synchronized (ReadCode.hierarchyLock) {
                ReadCode.hierarchyLoaded.set(false);
            }
            synchronized (ReadCode.lookupLock) {
                ReadCode.lookupLoaded.set(false);
            }
            synchronized (ReadCode.flagLock) {
                ReadCode.clusterLoaded.set(false);
            }
            ReadCode.codeMap = null;
            ReadCode.codeList = null;
            Logger.log("Cleared read code caches");
        }
    }
    
    public static SmartList<ReadCode> getAll() {
        return DatabaseService.getInstance().loadAllOfType(7);
    }
    
    /**
     * Double-checked creation: codeMap and fallbackList are created together under cacheLock, only
     * while codeMap is null, so concurrent first callers share one map.
     */
    public static void ensureMaps() {
        if (ReadCode.codeMap == null) {
            synchronized (ReadCode.cacheLock) {
                if (ReadCode.codeMap == null) {
                    ReadCode.codeMap = new ConcurrentHashMap<String, ReadCode>();
                    ReadCode.fallbackList = new SmartList<ReadCode>();
                }
            }
        }
    }
    
    /**
     * Resolves, in one batch, the related codes named in the relation rows (parent codes when b is
     * true) and indexes them by code for buildRelations.
     */
    private static MultiValueMap<String, ReadCode> hierarchyMap(final SmartList<CodeRelation> list, final boolean b) {
        return mapByCode(resolveCodes(hierarchyStrings(list, b)));
    }
    
    private static MultiValueMap<String, ReadCode> mapByCode(final Collection<ReadCode> collection) {
        return MultiValueMap.indexBy(collection, ReadCode.CODE_EXTRACTOR);
    }
    
    /**
     * Under cacheLock, each trimmed code is either served from codeMap or queued; queued codes are
     * loaded in one query and cached by code. A queued code the database did not return is cached
     * as a missing placeholder but left out of this result, so a later call gets the placeholder
     * from the map. With X cached and Y unknown, resolveCodes([X, Y]) returns [X] and caches a
     * placeholder for Y.
     */
    public static SmartList<ReadCode> resolveCodes(final Collection<String> collection) {
        final SmartList<ReadCode> list = new SmartList<ReadCode>();
        synchronized (ReadCode.cacheLock) {
            ensureMaps();
            final HashSet set = new ExtendedHashSet();
            for (final String s : collection) {
                final String trimCode = trimCode(s);
                final ReadCode readCode = ReadCode.codeMap.get(trimCode);
                if (readCode != null) {
                    list.add(readCode);
                }
                else {
                    set.add(trimCode);
                }
            }
            if (set.size() > 0) {
                final ArrayList<ReadCode> all = loadByCodes(set);
                list.addAll(all);
                if (all != null) {
                    for (int i = 0; i < all.size(); ++i) {
                        final ReadCode loadedCode = all.get(i);
                        ReadCode.codeMap.put(loadedCode.getTitle(), loadedCode);
                    }
                }
            }
            // Placeholders go into the map only, not into list.
            for (final Object key : set) {
                final ReadCode cachedCode = ReadCode.codeMap.get(key);
                if (cachedCode == null) {
                    AppLogger.logInfo("Null readCode for code: '" + key + "'");
                    final ReadCode missing = createMissing((String) key);
                    ReadCode.codeMap.put((String) key, missing);
                }
            }
            return list;
        }
    }
    
    /**
     * Builds one related code per relation row, in row order, taking it from the batch map or else
     * from findByCode, which yields a missing placeholder. Null or empty rows give an empty list,
     * so the code still counts as loaded.
     */
    private static SmartList<ReadCode> buildRelations(final MultiValueMap<String, ReadCode> multiValueMap, final SmartList<CodeRelation> list, final boolean b) {
        if (CollectionUtils.isNullOrEmpty(list)) {
            return new SmartList<ReadCode>();
        }
        final int size = list.size();
        final SmartList<ReadCode> relations = new SmartList<ReadCode>(size);
        for (int i = 0; i < size; ++i) {
            final String key = hierarchyKey(list.get(i), b);
            final ReadCode related = multiValueMap.get(key);
            relations.add(related != null ? related : findByCode(key));
        }
        return relations;
    }
    
    /**
     * Keeps resolved codes that have the primary bit set; placeholders have flags 0, so missing
     * codes never appear here.
     */
    public static SmartList<ReadCode> resolvePrimary(final Collection<String> collection) {
        final ArrayList<ReadCode> set = resolveCodes(collection);
        final SmartList<ReadCode> list = new SmartList<ReadCode>();
        for (int i = 0; i < set.size(); ++i) {
            final ReadCode readCode = set.get(i);
            if (readCode.isPrimary()) {
                list.add(readCode);
            }
        }
        return list;
    }
    
    /**
     * Groups relation rows by the code being filled: by child code when collecting parents (b
     * true), by parent code when collecting children.
     */
    private static MultiValueMap<String, SmartList<CodeRelation>> mapRelationLists(final SmartList<CodeRelation> list, final boolean b) {
        return MultiValueMap.groupBy(list, b ? CodeRelation.CHILD_KEY : CodeRelation.PARENT_KEY);
    }
    
    private static SmartList<String> hiddenCodesA() {
        final SmartList<String> list = new SmartList<String>();
        list.add("XaBEN");
        list.add("Xa8Es");
        list.add("XaE4B");
        list.trimToSize();
        return list;
    }
    
    private static SmartList<String> hiddenCodesB() {
        final SmartList<String> list = new SmartList<String>();
        list.add("XaILE");
        list.add("Xa4A6");
        list.add("Ua0HJ");
        list.add("XaJPI");
        list.add("XaEF2");
        list.add("Xa6bm");
        list.trimToSize();
        return list;
    }
    
    /**
     * Each ';'-separated part becomes a record through findByCode, so unknown parts appear as
     * missing placeholders rather than being dropped.
     */
    public static SmartList<ReadCode> parseCodeList(final String s) {
        final SmartList<ReadCode> list = new SmartList<ReadCode>();
        final ArrayList<String> splitList = StringUtils.splitList(s, ";");
        for (int i = 0; i < splitList.size(); ++i) {
            list.add(findByCode(splitList.get(i)));
        }
        return list;
    }
    
    /**
     * With flags 18 (16 + 2), isPrimary and isSecondary are true and isDeprecated is false.
     */
    private boolean hasFlag(final int n) {
        return (n & this.flags) > 0;
    }
    
    public static boolean isNullOrMissing(final ReadCode readCode) {
        return readCode == null || readCode.isMissing();
    }
    
    /**
     * True when s2 names the same code as s or one of s's ancestors, as the instance method
     * computes on the resolved records.
     */
    public static boolean isDescendantOf(final String s, final String s2) {
        return findByCode(s2).isDescendantOf(findByCode(s));
    }
    
    /**
     * True as soon as one list entry is code itself or one of its ancestors; each check may load
     * hierarchy rows.
     */
    public static boolean anyDescendantOf(final String code, final SmartList<String> list) {
        for (int size = list.size(), i = 0; i < size; ++i) {
            if (isDescendantOf(code, list.get(i))) {
                return true;
            }
        }
        return false;
    }
    
    private boolean hasRelations(final boolean b) {
        if (b) {
            return this.parents != null;
        }
        return this.children != null;
    }
    
    /**
     * Child rows are sorted by ORDER_COMPARATOR before the list is built, so children keep that
     * order, while parent lists keep query order. A code with no rows gets an empty list.
     */
    private static void attachRelations(final ReadCode readCode, final MultiValueMap<String, ReadCode> multiValueMap, final MultiValueMap<String, SmartList<CodeRelation>> relationsByCode, final boolean b) {
        final SmartList<CodeRelation> list = relationsByCode.get(readCode.getTitle());
        if (!b && list != null) {
            list.sortBy(CodeRelation.ORDER_COMPARATOR);
        }
        final SmartList<ReadCode> buildRelations = buildRelations(multiValueMap, list, b);
        if (b) {
            readCode.setParents(buildRelations);
        }
        else {
            readCode.setChildren(buildRelations);
        }
    }
    
    private boolean hasRelationsLoaded(final boolean b) {
        if (b) {
            return this.childrenLoaded;
        }
        return this.parentsLoaded;
    }
    
    /**
     * Loads relation rows whose child column (b true) or parent column (b false) matches one of
     * these codes.
     */
    private static SmartList<CodeRelation> fetchRelations(final ExtendedHashSet<ReadCode> set, final boolean b) {
        return DatabaseService.getInstance().loadByKey(10, codesOf(set), b ? "ChildCode" : "ParentCode");
    }
    
    /**
     * Loads all relation rows once under hierarchyLock and then returns that same cached list
     * until resetCaches clears the flag.
     */
    public static SmartList<CodeRelation> loadHierarchies() {
        synchronized (ReadCode.hierarchyLock) {
            if (!ReadCode.hierarchyLoaded.get()) {
                AppLogger.logInfo("About to retrieve all Read code hierarchies");
                ReadCode.hierarchies = (SerializableCodeRelationList) AbstractRecord.loadOrCreate(2);
                ReadCode.hierarchyLoaded.set(true);
                AppLogger.logInfo("Finished retrieving all " + ReadCode.hierarchies.size() + " Read code hierarchies");
            }
            return ReadCode.hierarchies;
        }
    }
    
    /**
     * b picks the direction (true parents, false children) and b2 follows links transitively.
     * Codes whose list is still null get theirs from one batch of relation rows. With b2, the next
     * level is loaded recursively, and each level is marked once its deeper levels finish. For A
     * under B under C, loadRelations([A], true, true) attaches [B] to A, then recurses with [B]
     * and then [C]. C has no parents, so the next call gets an empty list and returns, and C, B
     * and A are marked in turn.
     */
    public static void loadRelations(final Collection<ReadCode> collection, final boolean b, final boolean b2) {
        if (CollectionUtils.isNullOrEmpty(collection)) {
            return;
        }
        final ExtendedHashSet<ReadCode> withoutRelations = filterWithoutRelations(collection, b);
        if (!CollectionUtils.isNullOrEmpty(withoutRelations)) {
            final SmartList<CodeRelation> fetchRelations = fetchRelations(withoutRelations, b);
            final MultiValueMap<String, ReadCode> hierarchyMap = hierarchyMap(fetchRelations, b);
            final MultiValueMap<String, SmartList<CodeRelation>> mapRelationLists = mapRelationLists(fetchRelations, b);
            final Iterator<ReadCode> iterator = withoutRelations.iterator();
            while (iterator.hasNext()) {
                attachRelations(iterator.next(), hierarchyMap, mapRelationLists, b);
            }
        }
        if (b2) {
            loadRelations(collectRelated(collection, b), b, b2);
            markRelationsLoaded(collection, b);
        }
    }
    
    /**
     * Reports duplicate rows for a code but still returns the first; returns null when the query
     * returns null.
     */
    private static ReadCode loadFromDatabase(final String s) {
        final SmartList<ReadCode> byKey = DatabaseService.getInstance().findByKey(7, s, "Code");
        if (byKey != null) {
            if (byKey.size() > 1) {
                AppLogger.reportMessage("More than one readcode for code " + s);
                SmartList.dumpVector(byKey);
            }
            return byKey.first();
        }
        return null;
    }
    
    /**
     * A blank attribute value (the default is "") gives a missing placeholder with an empty code
     * and an empty description.
     */
    public static ReadCode readFromXml(final XmlTag xmlTag, final String s) {
        final String value = xmlTag.getAttribute(s, "");
        if (StringUtils.isBlank(value)) {
            return createMissing("");
        }
        return findByCode(value);
    }
    
    public static String descriptionOf(final ReadCode readCode) {
        if (readCode == null) {
            return "";
        }
        return readCode.getDescriptionText();
    }
    
    public boolean isPrimary() {
        return this.hasFlag(2);
    }
    
    /**
     * May query the database for every level of parents not yet loaded.
     */
    public HashSet<ReadCode> getSelfAndAncestors() {
        final HashSet<ReadCode> set = new HashSet<ReadCode>();
        this.collectSelfAndAncestors(set);
        return set;
    }
    
    public String getCode() {
        return this.code;
    }
    
    public void setCode(final String code) {
        this.code = code;
    }
    
    public boolean isDeprecated() {
        return this.hasFlag(8);
    }
    
    public void setDescription(final String description) {
        this.description = description;
    }
    
    public void setMissing(final boolean missing) {
        this.missing = missing;
    }
    
    @Override
    public HashMap<String, Object> getAttributes() {
        final HashMap<String, Object> hashMap = new HashMap<String, Object>();
        hashMap.put("Code", this.code);
        return hashMap;
    }
    
    @Override
    public String getDisplayName() {
        return this.code;
    }
    
    public String getDescriptionText() {
        return this.description;
    }
    
    public String getCodeAndDescription() {
        return this.code + " - " + this.description;
    }
    
    @Override
    public int getRevision() {
        return 7;
    }
    
    public NumberValidator getReadCodeObject() {
        return NumberValidator.parseCode(this.code);
    }
    
    @Override
    public SmartList<DataTypeInfo> getChildren() {
        final SmartList<DataTypeInfo> list = new SmartList<DataTypeInfo>();
        list.add(new DataTypeInfo("Code", 0, 50L, false, true));
        list.add(new DataTypeInfo("Description", 0, 255L, false, false));
        list.add(new DataTypeInfo("InCluster", 0, 1000L, false, false));
        list.add(new DataTypeInfo("CodeType", 2));
        list.add(new DataTypeInfo("Flags", 3));
        return list;
    }
    
    @Override
    public String getTitle() {
        return this.code;
    }
    
    public boolean isSecondary() {
        return this.hasFlag(16);
    }
    
    public boolean allowsCustomText() {
        return this.hasFlag(4);
    }
    
    @Override
    public int compareTo(final Object o) {
        return this.code.compareTo(((ReadCode)o).getTitle());
    }
    
    /**
     * Equality, hashCode and compareTo all use the code alone, so a missing placeholder equals a
     * stored record with the same code, and sets and maps treat the two as one entry.
     */
    @Override
    public boolean equals(Object text) {
        return text != null && (text == this || (text instanceof ReadCode && this.code.equals(((ReadCode)text).getTitle())));
    }
    
    @Override
    public ChildLink getUniqueIndex() {
        final ChildLink uniqueIndex = new ChildLink();
        uniqueIndex.setField("Code");
        return uniqueIndex;
    }
    
    @Override
    public int hashCode() {
        return this.code.hashCode();
    }
    
    /**
     * Field order must match read and readFrom. type goes out through write(int), which keeps only
     * the low byte, and readByte restores it as signed: -1 is written as 0xFF and read back as -1.
     */
    @Override
    public void write(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeUTF(this.code);
        dataOutputStream.writeUTF(this.description);
        dataOutputStream.writeUTF(this.tag);
        dataOutputStream.write(this.type);
        dataOutputStream.writeInt(this.flags);
    }
    
    /**
     * Returns the description, by way of getAlternateCode.
     */
    @Override
    public String getCodeValue() {
        return this.getAlternateCode();
    }
    
    @Override
    public void read(final DataInputStream dataInputStream) throws IOException {
        this.code = dataInputStream.readUTF();
        this.description = dataInputStream.readUTF();
        this.tag = dataInputStream.readUTF();
        this.type = dataInputStream.readByte();
        this.flags = dataInputStream.readInt();
    }
    
    public boolean isMissing() {
        return this.missing;
    }
    
    @Override
    public void readFrom(final DataReader dataReader) throws Exception {
        this.code = dataReader.readString();
        this.description = dataReader.readString();
        this.tag = dataReader.readString();
        this.type = dataReader.nextByte();
        this.flags = dataReader.readInt();
    }
    
    public boolean isDescendantOf(final ReadCode readCode) {
        return this.equals(readCode) || readCode.getSelfAndAncestors().contains(this);
    }
    
    /**
     * True when the argument is this code or lies under it: this is reached from the argument
     * through parent links, as isDescendantOf (named the other way round) tells.
     */
    public boolean isAncestorOf(final ReadCode readCode) {
        return this.isDescendantOf(readCode);
    }
    
    @Override
    public String getAlternateCode() {
        return this.description;
    }
    
    /**
     * Uses the same field order as write and read.
     */
    @Override
    public SmartList<Object> getExtras() {
        final SmartList<Object> list = new SmartList<Object>();
        list.add(this.code);
        list.add(this.description);
        list.add(this.tag);
        list.add(this.type);
        list.add(this.flags);
        return list;
    }
    
    @Override
    public String getShortCode() {
        return null;
    }
    
    @Override
    public SmartList<ChildLink> getItems() {
        return null;
    }
    
    static {
        // Locks, flags and key extractors are created when the class is initialized, so every
        // static method finds them non-null.
        ReadCode.cacheLock = new Object();
        ReadCode.lookupLock = new Object();
        ReadCode.hierarchyLock = new Object();
        ReadCode.flagLock = new Object();
        ReadCode.lookupLoaded = new AtomicBoolean(false);
        ReadCode.hierarchyLoaded = new AtomicBoolean(false);
        ReadCode.clusterLoaded = new AtomicBoolean(false);
        ReadCode.hierarchies = null;
        hiddenCodesA();
        hiddenCodesB();
        TERM_MAPPER = new SortKeyComparator<ReadCode>() {
            @Override
            public String primaryKey(final ReadCode readCode) {
                return readCode.getDescriptionText();
            }
        };
        CODE_EXTRACTOR = new KeyExtractor<String, ReadCode>() {
            @Override
            public String keyOf(final ReadCode readCode) {
                return readCode.getTitle();
            }
        };
        PARENT_EXTRACTOR = new KeyExtractor<SmartList<ReadCode>, ReadCode>() {
            @Override
            public SmartList<ReadCode> keyOf(final ReadCode readCode) {
                return readCode.getParents();
            }
        };
        CHILD_EXTRACTOR = new KeyExtractor<SmartList<ReadCode>, ReadCode>() {
            @Override
            public SmartList<ReadCode> keyOf(final ReadCode readCode) {
                return readCode.copyChildren();
            }
        };
        TERM_EXTRACTOR = new KeyExtractor<String, ReadCode>() {
            @Override
            public String keyOf(final ReadCode readCode) {
                return readCode.getDescriptionText();
            }
        };
    }
}
