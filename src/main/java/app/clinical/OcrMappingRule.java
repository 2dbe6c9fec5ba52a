package app.clinical;

/**
 * A rule that codes text read from a scanned document: when the terms of its title (';'-separated)
 * are found in the text, the read codes its description lists are suggested. The description is
 * XML whose RC children are the codes. Only rules with status 1 are applied. Reference data,
 * entity type 107.
 */
public final class OcrMappingRule extends RefreshableScreen implements EpisodeSource
{
    private static final int TYPE_OCR_MAPPING_RULE = 107;

    private long status = 0;
    private String terms = "";
    private String description = "";
    private boolean active = false;

    public static SmartList<OcrMappingRule> loadAll()
    {
        return DatabaseService.getInstance().getEntitiesByType(TYPE_OCR_MAPPING_RULE);
    }

    public long getStatus()
    {
        return status;
    }

    @Override
    public long getSortTime()
    {
        return status;
    }

    /** The terms to find, separated by ';'. */
    @Override
    public String getDisplayTitle()
    {
        return terms;
    }

    @Override
    public String getDescription()
    {
        return description;
    }

    /** An active rule applies only when all of its terms are found. */
    @Override
    public boolean isActive()
    {
        return active;
    }

    @Override
    public void readFields(XmlTag xml)
    {
        status = xml.getLongOr("Status", 0L);
        terms = xml.getAttributeOrEmpty("Terms");
        description = xml.getAttributeOrEmpty("Description");
        active = xml.getBooleanAttr("Active");
    }

    @Override
    public void writeFields(XmlTag xml, boolean forSave)
    {
        xml.setLong("Status", status);
        xml.setAttribute("Terms", terms);
        xml.setAttribute("Description", description);
        xml.setYesFlag("Active", active);
    }

    @Override
    public SmartList<String> getSearchFields()
    {
        return SmartList.singleton(terms);
    }

    @Override
    public XmlTag getData()
    {
        return toRecord(false);
    }

    @Override
    public int getRevision()
    {
        return TYPE_OCR_MAPPING_RULE;
    }

    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return new OcrMappingRule();
    }

    @Override
    public String getTagName()
    {
        return "OcrMappingRule";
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
    public String getStatusText()
    {
        return getTagName();
    }

    @Override
    public String getPatientUniqueId()
    {
        return null;
    }

    @Override
    public boolean hasPendingChanges()
    {
        return true;
    }
}
