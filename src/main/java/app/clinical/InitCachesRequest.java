/*
 * Builds the InitCaches request from a map of touch times keyed by cache index and reads the
 * server's answer. writeFields adds one InitCache child per key, carrying the index and its touch
 * time. readXml stores the reply's Refreshes tag, InitCacheResults and SequenceNumber children and
 * the DtTouch attribute. The getters return null until readXml has run.
 */
package app.clinical;

public class InitCachesRequest extends MessageRequestBase
{

    private XmlTag refreshes = null;
    private SmartList<XmlTag> initCacheResults = null;
    private SmartList<XmlTag> sequenceNumbers = null;
    private DateTime dtTouch = null;
    /**
     * Stored as passed in; writeFields reads it only when the request is written, so later changes
     * to the map are sent too.
     */
    private MultiValueMap<Integer, DateTime> touchCache = null;

    /**
     * Call InitCaches service
     * @param mapCache touch times by cache index
     */
    public InitCachesRequest(MultiValueMap<Integer, DateTime> mapCache)
    {
        touchCache = mapCache;
    }
    
    @Override
    protected void writeFields(final XmlTag xml)
    {
        SmartList<Integer> lstTcIndex = touchCache.keyList();
        int tcIndex, i;
        for (i = 0; i < lstTcIndex.size(); i++)
        {
            tcIndex = lstTcIndex.intAt(i);
            // Sends whichever single DateTime getByIntKey returns for the index.
            DateTime dtTouchIndex = touchCache.getByIntKey(tcIndex);
            final XmlTag xmTag = new XmlTag("InitCache");
            xmTag.setInt("TcIndex", tcIndex);
            xmTag.setDateTimeAttr("DtTouch", dtTouchIndex);
            xml.addChildTag(xmTag);
        }
    }

    /**
     * @return the touch time
     */
    public DateTime getDtTouch()
    {
        return dtTouch;
    }

    public SmartList<XmlTag> getSequenceNumbers()
    {
        return sequenceNumbers;
    }

    public XmlTag getRefreshes()
    {
        return refreshes;
    }

    public SmartList<XmlTag> getInitCacheResults()
    {
        return initCacheResults;
    }

    @Override
    public void readXml(final XmlTag xml)
    {
        this.refreshes = xml.getSingleChildNamed("Refreshes");
        this.initCacheResults = xml.getChildrenNamed("InitCacheResults");
        this.sequenceNumbers = xml.getChildrenNamed("SequenceNumber");
        // Read with the legacy date-time parser, unlike the setDateTimeAttr used when writing.
        this.dtTouch = xml.getDateTimeAttrLegacy("DtTouch");
    }

    @Override
    public String getTagName()
    {
        return "InitCaches";
    }

    @Override
    public boolean isValid(XmlTag xmlTag)
    {
        return true;
    }

    @Override
    public boolean isChanged()
    {
        return false;
    }

    @Override
    public boolean isDirty()
    {
        // Always dirty and never changed, whatever the reply contained.
        return true;
    }
}
