/*
 * Event filter for sensitivity and allergy entries, with an optional SensitivityAllergyType read
 * from and written to XML. Through matchesRecord, type 0 keeps entries whose value type is 1 and
 * type 2 keeps value type 0. Type 1 instead prunes the prepared list in applyTypeFilter. With no
 * type, only the base filter applies.
 */
package app.clinical;

public class SensitivityAllergies extends EventFilter<BooleanEventField>
{
    private Long sensitivityType = null;

    @Override
    public void loadFields(XmlTag src)
    {
        super.loadFields(src);
        sensitivityType = src.getLongObject("SensitivityAllergyType");
    }


    @Override
    public void saveFields(XmlTag dst)
    {
        super.saveFields(dst);
        dst.setLongIfPresent("SensitivityAllergyType", sensitivityType);
    }


    @Override
    protected boolean matchesRecord(BooleanEventField entry, Patient target)
    {
        if (!super.matchesRecord(entry, target))
            return false;

        if (!matchesType(entry))
            return false;

        return true;
    }


    private boolean matchesType(BooleanEventField entry)
    {
        boolean ret = true;
        // Null, or any type other than 0 or 2, leaves every entry matching here.
        if (sensitivityType != null)
            if (sensitivityType == 0L || sensitivityType == 2L)
            {

                short type = entry.getValueType();

                if (sensitivityType == 0L)
                    ret = type == 1;
                else if (sensitivityType == 2L)
                    ret = type == 0;
                else
                {
                    AppLogger.reportMessage("Unexpected type " + sensitivityType);
                    return true;
                }
            }

        return ret;
    }


    @Override
    public String getTagName()
    {
        return "SensitivitiesAllergies";
    }


    @Override
    protected void prepareEntries(SmartList<BooleanEventField> list)
    {
        super.prepareEntries(list);

        applyTypeFilter(list);
    }


    private void applyTypeFilter(SmartList<BooleanEventField> list)
    {
        if (sensitivityType != null && sensitivityType == 1L)
        {
            // Walking from the end lets entries be removed by index without skipping the next one.
            for (int i = list.size() - 1; i >= 0; i--)
                if (!list.get(i).isSelectable())
                    list.remove(i);

            // Drop true entries, keeping the first one found only if nothing else remains
            BooleanEventField latest = null;
            // Because this walk is backwards, the true entry kept is the last one in list order.
            // So [false, trueA, trueB] ends as [false], while [trueA, trueB] ends as [trueB].
            for (int i = list.size() - 1; i >= 0; i--)
            {
                BooleanEventField item = list.get(i);
                if (item.isTrueValue())
                {
                    list.remove(i);
                    if (latest == null)
                        latest = item;
                }
            }
            if (DatabaseItem2.isNullOrEmpty(list) && latest != null)
                list.add(latest);
        }
    }


    @Override
    public boolean hasCustomFilter()
    {
        // && binds tighter than ||, so types 0 and 1 count as custom outright, and type 2 only
        // when isFilterAll or isFilterOne is true.
        return sensitivityType != null
            && ( sensitivityType == 0L || sensitivityType == 1L || sensitivityType == 2L
                && (isFilterAll() || isFilterOne()));
    }


}
