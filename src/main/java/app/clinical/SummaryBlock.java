package app.clinical;

/**
 * Base for requests that save one stored entity. Subclasses name their parts in several ways: the
 * request element (buildXml, createXml, createRequest), the description shown when the save fails
 * (getPatientId, getDescription, getErrorMessage, getSummaryText) and the entity saved
 * (getCachedItem, getEntity); each name passes on to the next.
 */
public abstract class SummaryBlock extends CachedDataSummary
{
    @Override
    public XmlTag buildXml()
    {
        return createXml();
    }

    public XmlTag createXml()
    {
        return createRequest();
    }

    public XmlTag createRequest()
    {
        return null;
    }

    @Override
    public String getPatientId()
    {
        return getDescription();
    }

    public String getDescription()
    {
        return getErrorMessage();
    }

    public String getErrorMessage()
    {
        return getSummaryText();
    }

    public String getSummaryText()
    {
        return getDebugInfo();
    }

    @Override
    public <E extends BaseEntity> E getCachedItem()
    {
        return getEntity();
    }

    public <E extends BaseEntity> E getEntity()
    {
        return null;
    }
}
