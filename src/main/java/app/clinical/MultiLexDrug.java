/*
 * Drug record keyed by three ids: prodId, formId and packId. A shared static cache holds fetched
 * drugs in a list and in a nested index keyed by those three ids, and every access to it is
 * guarded by LOCK. findCached and fromKey check the index first. On a miss they call
 * loadFromDatabase, which queries by the three key columns and adds any hit to the cache. Column
 * descriptors, positional reading and value export all use one fixed column order. equals and
 * hashCode compare either the three-part key or, for root drugs, the full name.
 */
package app.clinical;

import java.util.HashMap;
import java.util.List;

public class MultiLexDrug extends AbstractRecord implements LabelledCode, RootNodeSource, LookupConstants {
    /**
     * The sort key is only the length of the full name, so "Aspirin 300mg" gives 13 and any two
     * names of the same length get the same key.
     */
    public static final SortKeyComparator<MultiLexDrug> FULL_NAME_LENGTH = new SortKeyComparator<MultiLexDrug>() {

        @Override
        public Integer primaryKey(MultiLexDrug drug) {
            return Integer.valueOf(drug.getFullName().length());
        }

    };
    /**
     * Monitor for both static collections below; every read, insert and replacement of cache and
     * cacheByKey in this class happens while holding it.
     */
    private static Object LOCK = new Object();
    /**
     * Every drug passed to cacheDrug, in arrival order, including any whose index entry was later
     * replaced by a drug with the same key.
     */
    private static SmartList<MultiLexDrug> cache = new SmartList<>();
    /**
     * Three-level index prodId to formId to packId to drug, filled by cacheDrug and read by
     * findCached.
     */
    private static HashMap<Long, HashMap<Integer, HashMap<Integer, MultiLexDrug>>> cacheByKey = new MultiValueMap<>();
    /**
     * -1 marks a key part as unset; loadFromDatabase refuses to query when any of the three parts
     * is still -1.
     */
    private long prodId = -1;
    private int formId = -1;
    private int packId = -1;
    private String rootName = "";
    private String fullName = "";
    private String packDescription = "";
    private String companyName = "";
    private String form = "";
    private String strength = "";
    private String orderNo = "";
    private String legalText = "";
    private boolean nhsFlag = false;
    private String mpdText = "";
    private String freqText = "";
    private String supplyUnits = "";
    private float suggestedSupply = -1;
    private int suggestedPeriod = -1;
    private boolean controlledDrug = false;
    private boolean persAdmin = false;
    private boolean csm = false;
    private float packSize = -1;
    private boolean isNursePrescribable = false;
    private boolean isExtendedNursePrescribable = false;
    private int numberOfCharges = -1;
    private String pcddId = "";
    private boolean highRisk = false;
    private int productType = -1;
    private boolean oxygen = false;
    private boolean freeOfCharge = false;
    private boolean instalmentDispensed = false;
    private int clinicalSetId = -1;
    private boolean hasReplacements = false;
    private int pickListOrder = -1;
    private int pickListOrder2 = -1;
    private String dmdUnitOfMeasure = "";
    private String dmdUnitOfMeasureDesc = "";
    private float multiLexToDmdUnitRatio = -1;
    private boolean orderableMedication = false;
    private String doseUnits = "";
    private int prescribeBrandOrGeneric = -1;
    private boolean generic = false;
    private int productStatus = -1;
    private int writingStyle = -1;
    private int genericProductId = -1;
    /**
     * Distinct from prodId: read with readTime, returned by getLimit, and the value isFlagged
     * looks for in the preference list.
     */
    private long productId = -1;
    private boolean pickListDisplay = false;
    private String inCluster = "";
    /**
     * When true, equals and hashCode use fullName instead of the three-part key.
     */
    private boolean rootDrug = false;
    /**
     * Filled lazily by loadFormCodes; null means not loaded yet.
     */
    private short[] formCodes = null;

    /**
     * Ids from -99 up to 0 count as invalid, so the default -1 and 0 fail while 1 or -100 pass;
     * isEmpty is the negation of this.
     */
    private boolean hasValidId() {
        long id = this.prodId;
        if (id <= 0 && id > -100) {
            return false;
        }
        return true;
    }

    /**
     * resetCache takes LOCK again while it is already held here; Java monitors are re-entrant, so
     * the nesting does not block.
     */
    public static void clearCache() {
        synchronized (LOCK) {
            resetCache();
        }
    }

    /**
     * Returns null without querying when any key part is -1, or when the lookup finds nothing. A
     * found drug is added to the cache, so the next findCached for that key is answered from
     * memory.
     */
    private static MultiLexDrug loadFromDatabase(long prodId, int formId, int packId) {
        MultiLexDrug drug = null;
        if (prodId != -1 && formId != -1 && packId != -1) {
            // Same column names as getAttributes and getUniqueIndex.
            HashMap<String, Object> keys = new HashMap<>();
            keys.put("ProdId", new Long(prodId));
            keys.put("FormId", new Integer(formId));
            keys.put("PackId", new Integer(packId));
            SmartList results = DatabaseService.getInstance().findByKeys(8, keys);
            if (results != null) {
                // Duplicate rows are only logged; the first row returned is the one used and
                // cached.
                if (results.size() > 1) {
                    AppLogger.reportMessage("More than one multilex drug for prodid: " + prodId + ", formid: " + formId + ", packid: " + packId + ", number = " + results.size());
                }
                drug = (MultiLexDrug) results.first();
            }
            if (drug != null) {
                // When reached from findCached, LOCK is already held and this re-entrant acquire
                // just nests.
                synchronized (LOCK) {
                    if (cache != null) {
                        cacheDrug(cache, cacheByKey, drug);
                    }
                }
            }
        }
        return drug;
    }

    /**
     * An index hit returns without touching the database. A missing level (product, form or pack)
     * falls through to loadFromDatabase. Misses are not recorded, so a key absent from the
     * database is queried again on every call. The whole lookup, including any database query,
     * runs while LOCK is held, so other cache callers wait for it.
     */
    public static MultiLexDrug findCached(long prodId, int formId, int packId) {
        synchronized (LOCK) {
            HashMap hashMap = (HashMap) cacheByKey.get(Long.valueOf(prodId));
            MultiLexDrug multiLexDrug = null;
            // The assignment inside the condition swaps hashMap for the form-level map, so the
            // packId lookup runs only when both the product and form levels exist.
            if (!(hashMap == null || (hashMap = (HashMap) hashMap.get(Integer.valueOf(formId))) == null)) {
                multiLexDrug = (MultiLexDrug) hashMap.get(Integer.valueOf(packId));
            }
            if (multiLexDrug == null) {
                multiLexDrug = loadFromDatabase(prodId, formId, packId);
            }
            return multiLexDrug;
        }
    }

    /**
     * A key beginning "-1;-1;-1;" is what getIdentifier produces for a drug whose key parts are
     * still at their defaults. Such keys return null without a lookup. Any other key is split into
     * its three parts by the MedicationBase parsers and passed to findCached.
     */
    public static MultiLexDrug fromKey(String key) {
        if (key.startsWith("-1;-1;-1;")) {
            return null;
        }
        return findCached(MedicationBase.parseCode(key), MedicationBase.parseStrength(key), MedicationBase.parseUnit(key));
    }

    /**
     * Loads at most once per instance, keyed by getSourceId; if loadActionIds returns null, the
     * load is attempted again on the next call.
     */
    private void loadFormCodes() {
        if (this.formCodes == null) {
            this.formCodes = ProductAction.loadActionIds(getSourceId());
        }
    }

    /**
     * Strings are interned before the drug becomes visible through either collection. A later
     * duplicate key replaces the earlier index entry, but both stay in the list.
     */
    private static void cacheDrug(SmartList<MultiLexDrug> drugs, HashMap<Long, HashMap<Integer, HashMap<Integer, MultiLexDrug>>> index, MultiLexDrug drug) {
        drug.internStrings();
        drugs.add(drug);
        // getTotal, getCount and getOffset return prodId, formId and packId, so the casts back to
        // int restore the original int values.
        long prodId = drug.getTotal();
        int formId = (int) drug.getCount();
        int packId = (int) drug.getOffset();
        // Missing inner maps are created on first use, so the first drug seen for prodId 1234
        // creates both its form map and its pack map.
        HashMap<Integer, HashMap<Integer, MultiLexDrug>> byForm = index.get(Long.valueOf(prodId));
        if (byForm == null) {
            byForm = new HashMap<>();
            index.put(Long.valueOf(prodId), byForm);
        }
        HashMap<Integer, MultiLexDrug> byPack = byForm.get(Integer.valueOf(formId));
        if (byPack == null) {
            byPack = new HashMap<>();
            byForm.put(Integer.valueOf(formId), byPack);
        }
        byPack.put(Integer.valueOf(packId), drug);
    }

    /**
     * Replaces each listed string field with the result of StringHelper.canonicalize; fullName is
     * not among them and is kept as read.
     */
    private void internStrings() {
        this.rootName = StringHelper.canonicalize(this.rootName);
        this.packDescription = StringHelper.canonicalize(this.packDescription);
        this.companyName = StringHelper.canonicalize(this.companyName);
        this.form = StringHelper.canonicalize(this.form);
        this.strength = StringHelper.canonicalize(this.strength);
        this.orderNo = StringHelper.canonicalize(this.orderNo);
        this.legalText = StringHelper.canonicalize(this.legalText);
        this.mpdText = StringHelper.canonicalize(this.mpdText);
        this.freqText = StringHelper.canonicalize(this.freqText);
        this.supplyUnits = StringHelper.canonicalize(this.supplyUnits);
        this.pcddId = StringHelper.canonicalize(this.pcddId);
        this.dmdUnitOfMeasure = StringHelper.canonicalize(this.dmdUnitOfMeasure);
        this.dmdUnitOfMeasureDesc = StringHelper.canonicalize(this.dmdUnitOfMeasureDesc);
        this.doseUnits = StringHelper.canonicalize(this.doseUnits);
        this.inCluster = StringHelper.canonicalize(this.inCluster);
    }

    /**
     * Installs new empty collections instead of emptying the old ones; drugs cached before the
     * reset are dropped, and later lookups must go back to the database.
     */
    public static void resetCache() {
        synchronized (LOCK) {
            cache = new SmartList<>();
            cacheByKey = new MultiValueMap<>();
        }
    }

    public String getFullName() {
        return this.fullName;
    }

    public String getRootName() {
        return this.rootName;
    }

    /**
     * Runs the check synchronously through MainThreadRunner.callSync and unwraps the Boolean. It
     * finds the preference item of type 27 and reports whether its string list contains productId
     * written in decimal, so productId 987 matches the entry "987". With no such preference the
     * result is false.
     */
    public boolean isFlagged() {
        return MainThreadRunner.callSync(new ThrowingSupplier<Boolean, RuntimeException>() {
            @Override
            public Boolean compute() throws RuntimeException {
                Preference2 findItemByType = AppState.findItemByType(27L);
                if (findItemByType == null) {
                    return Boolean.FALSE;
                }
                return findItemByType.getStringListValues().contains("" + MultiLexDrug.this.productId);
            }
        }).booleanValue();
    }

    /**
     * The key setters only assign the field and leave the cache index alone, so a cached drug
     * whose key is changed stays filed under its old key.
     */
    public void setFormId(int formId) {
        this.formId = formId;
    }

    /**
     * Same three key columns as getUniqueIndex and loadFromDatabase.
     */
    @Override
    public HashMap<String, Object> getAttributes() {
        HashMap<String, Object> attributes = new HashMap<>();
        attributes.put("ProdId", Long.valueOf(this.prodId));
        attributes.put("FormId", Integer.valueOf(this.formId));
        attributes.put("PackId", Integer.valueOf(this.packId));
        return attributes;
    }

    public void setPackId(int packId) {
        this.packId = packId;
    }

    public void setProdId(long prodId) {
        this.prodId = prodId;
    }

    /**
     * Same string hashCode builds for non-root drugs, for example 1234;5;2.
     */
    public String getCompositeKey() {
        return this.prodId + ";" + this.formId + ";" + this.packId;
    }

    /**
     * An empty drug, one whose prodId is between -99 and 0, also gets its root name appended, for
     * example -1;-1;-1;Aspirin, so two empty drugs with different root names give different
     * identifiers.
     */
    public String getIdentifier() {
        if (isEmpty()) {
            return this.prodId + ";" + this.formId + ";" + this.packId + ";" + this.rootName;
        }
        return this.prodId + ";" + this.formId + ";" + this.packId;
    }

    @Override
    public SmartList<DataTypeInfo> getChildren() {
        SmartList<DataTypeInfo> smartList = new SmartList<>();
        smartList.add(new DataTypeInfo("ProdId", 3));
        smartList.add(new DataTypeInfo("FormId", 3));
        smartList.add(new DataTypeInfo("PackId", 3));
        smartList.add(new DataTypeInfo("RootName", 0, 100, false, false));
        smartList.add(new DataTypeInfo("FullName", 0, 1000, false, false));
        smartList.add(new DataTypeInfo("PackDescription", 0, 50, false, false));
        smartList.add(new DataTypeInfo("CompanyName", 0, 100, false, false));
        smartList.add(new DataTypeInfo("Form", 0, 50, false, false));
        smartList.add(new DataTypeInfo("Strength", 0, 75, false, false));
        smartList.add(new DataTypeInfo("OrderNo", 0, 15, false, false));
        smartList.add(new DataTypeInfo("LegalText", 0, 50, false, false));
        smartList.add(new DataTypeInfo("NhsFlag", 1));
        smartList.add(new DataTypeInfo("MpdText", 0, 50, false, false));
        smartList.add(new DataTypeInfo("FreqText", 0, 20, false, false));
        smartList.add(new DataTypeInfo("SupplyUnits", 0, 50, false, false));
        smartList.add(new DataTypeInfo("SuggestedSupply", 5));
        smartList.add(new DataTypeInfo("SuggestedPeriod", 3));
        smartList.add(new DataTypeInfo("ControlledDrug", 1));
        smartList.add(new DataTypeInfo("PersAdmin", 1));
        smartList.add(new DataTypeInfo("Csm", 1));
        smartList.add(new DataTypeInfo("PackSize", 5));
        smartList.add(new DataTypeInfo("IsNursePrescribable", 1));
        smartList.add(new DataTypeInfo("IsExtendedNursePrescribable", 1));
        smartList.add(new DataTypeInfo("NumberOfCharges", 3));
        smartList.add(new DataTypeInfo("PcddId", 0, 50, false, false));
        smartList.add(new DataTypeInfo("HighRisk", 1));
        smartList.add(new DataTypeInfo("ProductType", 3));
        smartList.add(new DataTypeInfo("Oxygen", 1));
        smartList.add(new DataTypeInfo("FreeOfChargeContraception", 1));
        smartList.add(new DataTypeInfo("InstalmentDispensed", 1));
        smartList.add(new DataTypeInfo("ClinicalSetId", 3));
        smartList.add(new DataTypeInfo("HasReplacements", 1));
        smartList.add(new DataTypeInfo("PickListOrder", 3));
        smartList.add(new DataTypeInfo("PickListOrder2", 3));
        smartList.add(new DataTypeInfo("DmdUnitOfMeasure", 0, 20, false, false));
        smartList.add(new DataTypeInfo("DmdUnitOfMeasureDesc", 0, 255, false, false));
        smartList.add(new DataTypeInfo("MultiLexToDmdUnitRatio", 5));
        smartList.add(new DataTypeInfo("OrderableMedication", 1));
        smartList.add(new DataTypeInfo("DoseUnits", 0, 50, false, false));
        smartList.add(new DataTypeInfo("PrescribeBrandOrGeneric", 3));
        smartList.add(new DataTypeInfo("Generic", 1));
        smartList.add(new DataTypeInfo("ProductStatus", 3));
        smartList.add(new DataTypeInfo("WritingStyle", 3));
        smartList.add(new DataTypeInfo("GenericProductId", 3));
        smartList.add(new DataTypeInfo("ProductId", 6));
        smartList.add(new DataTypeInfo("PickListDisplay", 1));
        smartList.add(new DataTypeInfo("InCluster", 0, 1000, false, false));
        return smartList;
    }

    /**
     * getTotal, getCount and getOffset expose prodId, formId and packId, and cacheDrug and equals
     * read the key through them; getLimit returns productId instead.
     */
    @Override
    public long getCount() {
        return (long) this.formId;
    }

    @Override
    public long getLimit() {
        return this.productId;
    }

    @Override
    public long getOffset() {
        return (long) this.packId;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact-class check means an instance of a subclass never equals a MultiLexDrug.
        if (obj == null || MultiLexDrug.class != obj.getClass()) {
            return false;
        }
        MultiLexDrug multiLexDrug = (MultiLexDrug) obj;
        // The comparison mode depends only on this object's rootDrug: a root drug matches any drug
        // with the same fullName, and any other drug matches on prodId, formId and packId.
        if (!this.rootDrug) {
            long total = multiLexDrug.getTotal();
            int count = (int) multiLexDrug.getCount();
            int offset = (int) multiLexDrug.getOffset();
            if (this.prodId != total || this.formId != count || this.packId != offset) {
                return false;
            }
        } else if (!this.fullName.equals(multiLexDrug.getFullName())) {
            return false;
        }
        return true;
    }

    /**
     * Only reads the list and adds nothing. It returns true as soon as any item's code is among
     * this drug's form codes. It returns false when the drug has no form codes or nothing matches.
     * Each item is checked against every form code, so the cost is list size times form-code
     * count.
     */
    @Override
    public boolean addAll(List<? extends ShortCodeProvider> list) {
        loadFormCodes();
        short[] codes = this.formCodes;
        if (codes == null || codes.length == 0) {
            return false;
        }
        for (int i = 0; i < list.size(); i++) {
            short code = list.get(i).getCode();
            for (int index = 0; index < this.formCodes.length; index++) {
                if (this.formCodes[index] == code) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public long getTotal() {
        return this.prodId;
    }

    @Override
    public ChildLink getUniqueIndex() {
        ChildLink childLink = new ChildLink();
        childLink.addField("ProdId");
        childLink.addField("FormId");
        childLink.addField("PackId");
        return childLink;
    }

    @Override
    public String getRoot() {
        return getRootName();
    }

    @Override
    public boolean isEmpty() {
        return !hasValidId();
    }

    /**
     * Hashes the same string that equals compares in each mode, so equal drugs get equal hashes. A
     * non-root key always contains two semicolons, so only a root drug with an empty fullName can
     * reach the log below.
     */
    @Override
    public int hashCode() {
        String key;
        if (this.rootDrug) {
            key = this.fullName;
        } else {
            key = this.prodId + ";" + this.formId + ";" + this.packId;
        }
        if (StringUtils.isEmpty(key)) {
            AppLogger.reportMessage("non unique hashcode being being created from '" + key + "' rootDrug=" + this.rootDrug + " this needs to be looked at");
        }
        return key.hashCode();
    }

    /**
     * String.toLowerCase() here uses the JVM default locale.
     */
    @Override
    public String getCodeValue() {
        return this.fullName.toLowerCase();
    }

    /**
     * Reads every column by position in getChildren order. If a read throws, the fields read
     * before it have already been overwritten. prodId is read as an int and widened to long, and
     * productId comes from readTime.
     */
    @Override
    public void readFrom(DataReader dataReader) throws Exception {
        this.prodId = dataReader.readInt();
        this.formId = dataReader.readInt();
        this.packId = dataReader.readInt();
        this.rootName = dataReader.readString();
        this.fullName = dataReader.readString();
        this.packDescription = dataReader.readString();
        this.companyName = dataReader.readString();
        this.form = dataReader.readString();
        this.strength = dataReader.readString();
        this.orderNo = dataReader.readString();
        this.legalText = dataReader.readString();
        this.nhsFlag = dataReader.readBoolean();
        this.mpdText = dataReader.readString();
        this.freqText = dataReader.readString();
        this.supplyUnits = dataReader.readString();
        this.suggestedSupply = dataReader.readFloat();
        this.suggestedPeriod = dataReader.readInt();
        this.controlledDrug = dataReader.readBoolean();
        this.persAdmin = dataReader.readBoolean();
        this.csm = dataReader.readBoolean();
        this.packSize = dataReader.readFloat();
        this.isNursePrescribable = dataReader.readBoolean();
        this.isExtendedNursePrescribable = dataReader.readBoolean();
        this.numberOfCharges = dataReader.readInt();
        this.pcddId = dataReader.readString();
        this.highRisk = dataReader.readBoolean();
        this.productType = dataReader.readInt();
        this.oxygen = dataReader.readBoolean();
        this.freeOfCharge = dataReader.readBoolean();
        this.instalmentDispensed = dataReader.readBoolean();
        this.clinicalSetId = dataReader.readInt();
        this.hasReplacements = dataReader.readBoolean();
        this.pickListOrder = dataReader.readInt();
        this.pickListOrder2 = dataReader.readInt();
        this.dmdUnitOfMeasure = dataReader.readString();
        this.dmdUnitOfMeasureDesc = dataReader.readString();
        this.multiLexToDmdUnitRatio = dataReader.readFloat();
        this.orderableMedication = dataReader.readBoolean();
        this.doseUnits = dataReader.readString();
        this.prescribeBrandOrGeneric = dataReader.readInt();
        this.generic = dataReader.readBoolean();
        this.productStatus = dataReader.readInt();
        this.writingStyle = dataReader.readInt();
        this.genericProductId = dataReader.readInt();
        this.productId = dataReader.readTime();
        this.pickListDisplay = dataReader.readBoolean();
        this.inCluster = dataReader.readString();
    }

    @Override
    public String getAlternateCode() {
        return this.fullName;
    }

    @Override
    public String getDisplayName() {
        return this.fullName;
    }

    /**
     * Boxed values in the same order as getChildren's columns, with prodId and productId boxed as
     * Long.
     */
    @Override
    public SmartList<Object> getExtras() {
        SmartList<Object> smartList = new SmartList<>();
        smartList.add(Long.valueOf(this.prodId));
        smartList.add(Integer.valueOf(this.formId));
        smartList.add(Integer.valueOf(this.packId));
        smartList.add(this.rootName);
        smartList.add(this.fullName);
        smartList.add(this.packDescription);
        smartList.add(this.companyName);
        smartList.add(this.form);
        smartList.add(this.strength);
        smartList.add(this.orderNo);
        smartList.add(this.legalText);
        smartList.add(Boolean.valueOf(this.nhsFlag));
        smartList.add(this.mpdText);
        smartList.add(this.freqText);
        smartList.add(this.supplyUnits);
        smartList.add(Float.valueOf(this.suggestedSupply));
        smartList.add(Integer.valueOf(this.suggestedPeriod));
        smartList.add(Boolean.valueOf(this.controlledDrug));
        smartList.add(Boolean.valueOf(this.persAdmin));
        smartList.add(Boolean.valueOf(this.csm));
        smartList.add(Float.valueOf(this.packSize));
        smartList.add(Boolean.valueOf(this.isNursePrescribable));
        smartList.add(Boolean.valueOf(this.isExtendedNursePrescribable));
        smartList.add(Integer.valueOf(this.numberOfCharges));
        smartList.add(this.pcddId);
        smartList.add(Boolean.valueOf(this.highRisk));
        smartList.add(Integer.valueOf(this.productType));
        smartList.add(Boolean.valueOf(this.oxygen));
        smartList.add(Boolean.valueOf(this.freeOfCharge));
        smartList.add(Boolean.valueOf(this.instalmentDispensed));
        smartList.add(Integer.valueOf(this.clinicalSetId));
        smartList.add(Boolean.valueOf(this.hasReplacements));
        smartList.add(Integer.valueOf(this.pickListOrder));
        smartList.add(Integer.valueOf(this.pickListOrder2));
        smartList.add(this.dmdUnitOfMeasure);
        smartList.add(this.dmdUnitOfMeasureDesc);
        smartList.add(Float.valueOf(this.multiLexToDmdUnitRatio));
        smartList.add(Boolean.valueOf(this.orderableMedication));
        smartList.add(this.doseUnits);
        smartList.add(Integer.valueOf(this.prescribeBrandOrGeneric));
        smartList.add(Boolean.valueOf(this.generic));
        smartList.add(Integer.valueOf(this.productStatus));
        smartList.add(Integer.valueOf(this.writingStyle));
        smartList.add(Integer.valueOf(this.genericProductId));
        smartList.add(Long.valueOf(this.productId));
        smartList.add(Boolean.valueOf(this.pickListDisplay));
        smartList.add(this.inCluster);
        return smartList;
    }

    /**
     * Returns a single field list holding only FullName, built the same way as the three-field
     * unique index.
     */
    @Override
    public SmartList<ChildLink> getItems() {
        SmartList<ChildLink> smartList = new SmartList<>();
        ChildLink childLink = new ChildLink();
        childLink.addField("FullName");
        smartList.add(childLink);
        return smartList;
    }

    /**
     * Leaves packId out, so all packs of one product and form give the same source id and load the
     * same form codes.
     */
    public long getSourceId() {
        return MedicationBase.combineKeys(this.prodId, this.formId);
    }

    public String getDoseUnits() {
        return this.doseUnits;
    }

    /**
     * Like getCompositeKey, but with the pack part fixed at 0; prodId 1234 and formId 5 give
     * 1234;5;0 for every pack.
     */
    public String getLookupKey() {
        return this.prodId + ";" + this.formId + ";0";
    }

    @Override
    public String getShortCode() {
        return null;
    }

    @Override
    public int getRevision() {
        return 8;
    }
}
