package app.clinical;

/**
 * Reply from the server useful details about our last request for documentation template version ids.
 */
public final class TemplateVersionIdsReply
        implements ResponseHandler
{

    private SmartList<String> uniqueIds = null;

    public SmartList<String> getUniqueIds()
    {
        // This is null until readXml has run.
        return this.uniqueIds;
    }

    @Override
    public void readXml(final XmlTag xml)
    {
        String uids = xml.getAttributeValue("UniqueIds");
        // The comma-separated UniqueIds attribute is split into one entry per id.
        this.uniqueIds = StringUtils.split(uids, ",");
    }

    @Override
    public String getTagName()
    {
        return "RetrieveLatestTemplateVersionUniqueIdsReply";
    }

    @Override
    public boolean isValid(XmlTag xmlTag)
    {
        return true;
    }
}
