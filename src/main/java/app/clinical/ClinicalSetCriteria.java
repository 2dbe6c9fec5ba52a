/*
 * Describes one stored row of clinical set criteria: a set id, an age band, a sex, a patient
 * condition, a message and a type. The column list from getChildren, the values from getExtras and
 * the unique index all cover the same seven columns in the same order, so a column added to one
 * must be added to the others at the matching position. getAttributes exposes only four of those
 * fields as a map.
 */
package app.clinical;

import java.util.HashMap;

public class ClinicalSetCriteria extends AbstractRecord
{
    /**
     * Numeric fields start at -1 and the message at null, and getExtras returns these defaults for
     * any field that has not been assigned.
     */
    private int    clinicalSetId      = -1;
    private float  ageMin        = -1;
    private float  ageMax        = -1;
    private int    sexId         = -1;
    private int    patientConditionId = -1;
    private String messageText   = null;
    private int    type          = -1;

    // Table Methods ==============================================================================

    @Override
    public int getRevision()
    {
        return 16;
    }

    @Override
    public HashMap<String, Object> getAttributes()
    {
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("ClinicalSetId",     clinicalSetId);
        attributes.put("Type",              type);
        attributes.put("PatientConditionId", patientConditionId);
        attributes.put("MessageText",       messageText);

        return attributes;
    }

    @Override
    public SmartList<DataTypeInfo> getChildren()
    {
        SmartList<DataTypeInfo> result = new SmartList<DataTypeInfo>();
        result.add(new DataTypeInfo("ClinicalSetId",       3));
        result.add(new DataTypeInfo("AgeMin",        5));
        result.add(new DataTypeInfo("AgeMax",        5));
        result.add(new DataTypeInfo("SexId",         3));
        result.add(new DataTypeInfo("PatientConditionId", 3));
        // MessageText is the only column given a length, 100, and two extra flags; every other
        // column passes only a type code.
        result.add(new DataTypeInfo("MessageText",   0, 100L, false, false));
        result.add(new DataTypeInfo("Type",          3));
        return result;
    }

    @Override
    public IndexSpec getUniqueIndex()
    {
        IndexSpec index = new IndexSpec();
        // Every column is part of the unique index, so two rows clash only when all seven values,
        // the message included, are equal.
        index.addColumn("ClinicalSetId");
        index.addColumn("AgeMin");
        index.addColumn("AgeMax");
        index.addColumn("SexId");
        index.addColumn("PatientConditionId");
        index.addColumn("MessageText");
        index.addColumn("Type");
        return index;
    }

    @Override
    public SmartList<Object> getExtras()
    {
        SmartList<Object> values = new SmartList<Object>();
        // Values are added in the same order as the columns in getChildren, so each value lines up
        // with its column by position.
        values.add(Integer.valueOf(clinicalSetId));
        values.add(Float.valueOf(ageMin));
        values.add(Float.valueOf(ageMax));
        values.add(Integer.valueOf(sexId));
        values.add(Integer.valueOf(patientConditionId));
        values.add(messageText);
        values.add(Integer.valueOf(type));
        return values;
    }

    @Override
    public void readFrom(DataReader reader) throws Exception
    {
    }

    @Override
    public SmartList<IndexSpec> getItems()
    {
        return null;
    }
}
