package app.clinical;

import java.util.List;

/**
 * One item of a scoring group: the code recorded for it, its order and flags, and the bands
 * (ScoringGroupItemScore) that turn a recorded value into a score. Reference data, entity type
 * 70; its scores are type 71 and are found by this item's unique id.
 */
public final class ScoringGroupItem extends BaseRecord implements RecordItem
{
    private String scoringGroupId = "";
    private String name = "";
    private String description = "";
    private String code = "";
    private long flags = 0;
    private long order = 0;
    private long itemType = 0;
    private boolean required = false;
    private String requiredReportUid = "";
    private ContextValue deleted = new ContextValue();

    public static ScoringGroupItem findByUid(String uniqueId)
    {
        return (ScoringGroupItem) DatabaseService.getInstance().findEntity(70, uniqueId);
    }

    /** The scoring bands of this item. */
    @Override
    public <T extends CodedItem> List<T> getScores()
    {
        SmartList scores = DatabaseService.getInstance().loadEntitiesByTerm(71, getUniqueId());
        return (List<T>) scores;
    }

    /**
     * True when the item applies to the patient's record: it has no required report, or the
     * report's condition is met for the record.
     */
    public boolean matches(RecordQuery query)
    {
        return ScoringGroupItemScore.isReportConditionMet(query, requiredReportUid, "ScoringGroupItem " + getUniqueId());
    }

    @Override
    public boolean matches(ClinicalRecord target)
    {
        return matches((RecordQuery) target);
    }

    /** An item with a type is scored by the range its value falls in. */
    public boolean hasItemType()
    {
        return itemType > 0;
    }

    @Override
    public boolean isActive5()
    {
        return !deleted.hasDate();
    }

    @Override
    public boolean isEnabled()
    {
        return isActive5();
    }

    @Override
    public long getType()
    {
        return itemType;
    }

    @Override
    public String getName()
    {
        return name;
    }

    /** The description, or the item's code described when it has none. */
    @Override
    public String getDescription()
    {
        if (!StringUtils.isBlank(description))
        {
            return description;
        }
        return ScoringGroupItemScore.describeCode(code, requiredReportUid, "ScoringGroupItem: " + getUniqueId());
    }

    @Override
    public String getCode()
    {
        return code;
    }

    @Override
    public boolean isRequired()
    {
        return required;
    }

    @Override
    public long getOrder()
    {
        return order;
    }

    @Override
    public long getFlags()
    {
        return flags;
    }

    public String getScoringGroupId()
    {
        return scoringGroupId;
    }

    public String getRequiredReportUid()
    {
        return requiredReportUid;
    }

    @Override
    public void readFields(XmlTag element)
    {
        scoringGroupId = element.getAttributeOrEmpty("ScoringGroupId");
        name = element.getAttributeOrEmpty("Name");
        description = element.getAttributeOrEmpty("Description");
        code = element.getAttributeOrEmpty("Code");
        flags = element.getLongOr("Flags", 0L);
        order = element.getLongOr("Ordinal", 0L);
        itemType = element.getLongOr("ItemType", 0L);
        required = element.getBooleanAttr("Required");
        requiredReportUid = element.getAttributeOrEmpty("RequiredReportUid");
        deleted.loadDefault(element, "deleted");
    }

    @Override
    public void writeFields(XmlTag element, boolean buffer)
    {
        element.setAttribute("ScoringGroupId", scoringGroupId);
        element.setAttribute("Name", name);
        element.setStringIfNotEmpty("Description", description);
        element.setAttribute("Code", code);
        element.setLong("Flags", flags);
        element.setLong("Ordinal", order);
        element.setLong("ItemType", itemType);
        element.setYesFlag("Required", required);
        element.setStringIfNotEmpty("RequiredReportUid", requiredReportUid);
        deleted.saveWithPrefix(element, "deleted");
    }

    /** Items are found by their scoring group. */
    @Override
    public SmartList<String> getSearchFields()
    {
        return SmartList.singleton(scoringGroupId);
    }

    @Override
    public XmlTag getData()
    {
        return toRecord(false);
    }

    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return new ScoringGroupItem();
    }

    @Override
    public int getRevision()
    {
        return 70;
    }

    @Override
    public String getTagName()
    {
        return "ScoringGroupItem";
    }

    @Override
    public String getStatusText()
    {
        return Localizer.translateSimple("Scoring Group Item");
    }

    @Override
    public boolean isActive()
    {
        return isActive5();
    }

    @Override
    public boolean isSelectable()
    {
        return ObsMode.isObsEnabled();
    }

    @Override
    public boolean hasPendingChanges()
    {
        return !deleted.hasDate();
    }

    @Override
    public boolean isOnline()
    {
        return false;
    }

    @Override
    public boolean isSynchronised()
    {
        return false;
    }

    @Override
    public String getPatientUniqueId()
    {
        return null;
    }

    @Override
    public int getValue()
    {
        return order > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) order;
    }
}
