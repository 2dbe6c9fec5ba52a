package app.clinical;

/**
 * A factory that creates records.
 */
public final class RecordFactory {

    /**
     * One factory is shared by every call in this class.
     */
    private static ItemFactory recordFactory = new DocumentSourceFactory();

    /**
     * Creates an empty Record with no label.
     *
     * @return an empty Record with no label.
     */
    public static RecordSink createEmptyRecord() {
        return recordFactory.factory();
    }

    /**
     * Creates an empty Record with the specified label.
     *
     * @param label the record label.
     * @return an empty record with the specified label.
     */
    public static RecordSink createRecord(String label) {
        // The label is set on the freshly created record after construction.
        RecordSink result = createEmptyRecord();
        result.setLabel(label);
        return result;
    }

    /**
     * Creates a Record for the given id.
     *
     * @param extractionMapId the id, or an empty string, or null
     * @return the Record for the given id, or an empty Record if the id is empty/null.
     */
    public static RecordSink createRecordFromId(String extractionMapId) {
        RecordSink result;

        // Blank ids count as empty, so "  " gives an empty record and is never looked up.
        if (StringUtils.isNullOrBlank(extractionMapId)) {
            result = createEmptyRecord();
        } else {
            ItemFactory factory = recordFactory;
            result = factory.lookup(extractionMapId);
        }

        return result;
    }

}
