/*
 * Stores name suffix entries, each a prefix number, a suffix id string and a sequence number, in
 * the database service under entity number 93. The same number is used for lookup, listing and
 * clearing. replaceAll builds entries from XML tags, clears that stored set, and hands the new
 * list to replaceEntities; getKeysJoined reads the set back and joins each entry's key. Prefix and
 * SuffixUniqueId form both the unique index and the lookup criteria, while the sequence number is
 * only carried along as a value.
 */
package app.clinical;

import java.util.HashMap;

public class NameSuffix extends AbstractRecord implements LookupConstants {

    /**
     * Maps an entry to its key, so getKeysJoined can turn a list of suffixes into a list of
     * strings.
     */
    private static final KeyExtractor<String, NameSuffix> KEY_FUNCTION = new KeyExtractor<String, NameSuffix>() {

        @Override
        public String keyOf(NameSuffix e) {
            return e.getKey();
        }

    };

    /**
     * -1 and an empty string mark an entry whose values have not been set.
     */
    private long seqNo = -1;
    private String suffixUniqueId = "";
    private int prefix = -1;

    public NameSuffix() {

    }

    public static NameSuffix findByPrefixAndSuffix(int prefix, String suffix) {
        HashMap<String, Object> criteria = new MultiValueMap<String, Object>();
        criteria.put("Prefix", prefix);
        criteria.put("SuffixUniqueId", suffix);
        DatabaseService dbs = DatabaseService.getInstance();
        // Takes the first entry matching both criteria. The cast relies on entity number 93
        // holding only NameSuffix objects.
        return (NameSuffix) dbs.findEntitiesMatching(93, criteria).first();
    }

    public static void replaceAll(SmartList<XmlTag> suffixTags) {
        SmartList<NameSuffix> allSuffixes = new SmartList<NameSuffix>();
        for (int i = 0; i < suffixTags.size(); ++i) {
            XmlTag suffixTag = suffixTags.get(i);
            int prefix = suffixTag.getInt("Prefix");
            // When a tag has no SuffixUniqueId attribute, this fixed default string is stored
            // instead.
            String suffixUniqueId = suffixTag.getAttribute("SuffixUniqueId", "ffffffffffffffff");
            long seqNo = suffixTag.getLong("SeqNo");

            NameSuffix suffix = new NameSuffix();
            suffix.setPrefix(prefix);
            suffix.setSuffixUniqueId(suffixUniqueId);
            suffix.setSeqNo(seqNo);
            allSuffixes.add(suffix);
        }
        // The stored set is cleared first and then filled from the tags through replaceEntities.
        clearCache();
        DatabaseService dbs = DatabaseService.getInstance();
        dbs.replaceEntities(allSuffixes);
    }

    public static void clearCache() {
        DatabaseService dbService = DatabaseService.getInstance();
        dbService.clearEntities(93);
    }

    // Returns the keys joined in the form <Key>;<Key>;...;<Key>
    public static final String getKeysJoined() {
        SmartList<NameSuffix> suffixes = getCachedSuffixes();
        SmartList<String> mappedKeys = SmartList.mapSized(suffixes, KEY_FUNCTION);
        return SmartList.join(mappedKeys, ";");
    }

    private static SmartList<NameSuffix> getCachedSuffixes() {
        DatabaseService dbService = DatabaseService.getInstance();
        return dbService.listEntities(93);
    }

    /**
     * Builds prefix, underscore, suffix id, colon, sequence number; for example, prefix 3, id "ab"
     * and sequence 7 give "3_ab:7".
     */
    public String getKey() {
        StringBuilder stringBuilder = StringBuilders.newBuilder();
        stringBuilder.append(prefix);
        stringBuilder.append("_");
        stringBuilder.append(suffixUniqueId);
        stringBuilder.append(":");
        stringBuilder.append(seqNo);
        return StringBuilders.toStringAndWipe(stringBuilder);
    }

    @Override
    public HashMap<String, Object> getAttributes() {
        HashMap<String, Object> attrs = new MultiValueMap<String, Object>();
        attrs.put("Prefix", prefix);
        attrs.put("SuffixUniqueId", suffixUniqueId);
        return attrs;
    }

    @Override
    public void readFrom(DataReader reader) throws Exception {
        prefix = reader.readInt();
        suffixUniqueId = reader.readString();
        // The order of reads (prefix, suffix id, sequence number) matches getChildren and
        // getExtras. The sequence number is read as a time value.
        seqNo = reader.readTime();
    }

    @Override
    public SmartList<DataTypeInfo> getChildren() {
        // The third column is named "SequenceNumber", while the XML tags read by replaceAll call
        // the same value "SeqNo".
        SmartList<DataTypeInfo> fields = SmartList.of(new DataTypeInfo[]{
            new DataTypeInfo("Prefix", 3),
            new DataTypeInfo("SuffixUniqueId", 0, 16L, false, false),
            new DataTypeInfo("SequenceNumber", 6)});
        return fields;
    }

    @Override
    public SmartList<Object> getExtras() {
        SmartList<Object> extras = new SmartList<Object>();
        extras.addInt(prefix);
        extras.add(suffixUniqueId);
        extras.addLong(seqNo);
        return extras;
    }

    @Override
    public IndexSpec getUniqueIndex() {
        // The index covers the same two columns that findByPrefixAndSuffix uses as criteria.
        IndexSpec result = new IndexSpec();
        result.addColumn("Prefix");
        result.addColumn("SuffixUniqueId");
        return result;
    }

    @Override
    public SmartList<IndexSpec> getItems() {
        return null;
    }

    public long getSeqNo() {
        return seqNo;
    }

    public void setPrefix(int prefix) {
        this.prefix = prefix;
    }

    public void setSuffixUniqueId(String suffixUniqueId) {
        this.suffixUniqueId = suffixUniqueId;
    }

    public void setSeqNo(long seqNo) {
        this.seqNo = seqNo;
    }

    @Override
    public int getRevision() {
        // This is the same number, 93, that the static methods pass to the database service.
        return 93;
    }
}
