package app.clinical;

import java.util.HashMap;

/**
 * Alert rule record stored at revision 111 with ten columns. getChildren and getExtras list the
 * same columns in the same order, which AbstractSqlStore pairs by position when writing, and
 * getAttributes names the four columns used to match an existing row.
 */
public class ClinicalAlertRule extends AbstractRecord
{
    private int clinicalSetId = -1;
    private int precautionId = -1;
    private int warningId = -1;
    private float ageMin = -1;
    private float ageMax = -1;
    private int sexId = -1;
    private String detailsText = null;
    private int alertType = -1;
    private int ordinal = -1;
    private boolean onlyTriggeredByCodes = false;

    @Override
    public HashMap<String, Object> getAttributes()
    {
        // All four values are boxed ints and never null, so each one always appears in the WHERE
        // clause built from this map.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("ClinicalSetId", clinicalSetId);
        map.put("PrecautionId", precautionId);
        map.put("WarningId", warningId);
        map.put("AlertType", alertType);
        return map;
    }

    @Override
    public SmartList<DataTypeInfo> getChildren()
    {
        // Adding, removing or reordering a column here needs the same change in getExtras, or
        // values land in the wrong columns.
        SmartList<DataTypeInfo> fields = new SmartList<DataTypeInfo>();
        fields.add(new DataTypeInfo("ClinicalSetId", 3));
        fields.add(new DataTypeInfo("PrecautionId", 3));
        fields.add(new DataTypeInfo("WarningId", 3));
        fields.add(new DataTypeInfo("AgeMin", 5));
        fields.add(new DataTypeInfo("AgeMax", 5));
        fields.add(new DataTypeInfo("SexId", 3));
        fields.add(new DataTypeInfo("DetailsText", 0, 100L, false, true));
        fields.add(new DataTypeInfo("AlertType", 3));
        fields.add(new DataTypeInfo("Ordinal", 3));
        fields.add(new DataTypeInfo("OnlyTriggeredByCodes", 1));
        return fields;
    }

    @Override
    public SmartList<Object> getExtras()
    {
        // Values are boxed in column order, so the float ages and the boolean flag reach the store
        // as Float and Boolean.
        SmartList<Object> values = new SmartList<Object>();
        values.add(clinicalSetId);
        values.add(precautionId);
        values.add(warningId);
        values.add(ageMin);
        values.add(ageMax);
        values.add(sexId);
        values.add(detailsText);
        values.add(alertType);
        values.add(ordinal);
        values.add(onlyTriggeredByCodes);
        return values;
    }

    @Override
    public void readFrom(DataReader rs) throws Exception
    {
    }

    @Override
    @SuppressWarnings("unchecked")
    public SmartList<ChildLink> getItems()
    {
        ChildLink linkChild = new ChildLink();
        linkChild.addName("ClinicalSetId");
        linkChild.addName("SexId");
        linkChild.addName("AgeMin");
        linkChild.addName("AgeMax");
        return SmartList.singleton(linkChild);
    }

    @Override
    public ChildLink getUniqueIndex()
    {
        return null;
    }

    @Override
    public int getRevision()
    {
        return 111;
    }
}
