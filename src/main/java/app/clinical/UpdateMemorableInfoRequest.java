/*
 * Builds an UpdateMemorableInformation XML request from the memorable information text and a
 * numeric type given at construction, and hands the same text to MemorableInformationReplyHandler
 * for the reply.
 */
package app.clinical;

/**
 * Sends updated memorable information.
 */
public class UpdateMemorableInfoRequest extends XmlMessage implements LookupConstants
{
    private String memorableInfo = null;
    private int infoType = 0;

    public UpdateMemorableInfoRequest(String memorableInfo, int infoType)
    {
        this.memorableInfo = memorableInfo;
        this.infoType = infoType;
    }

    @Override
    public ReplyMessage getViewModel()
    {
        return new MemorableInformationReplyHandler(memorableInfo);
    }

    @Override
    public XmlTag buildXml()
    {
        XmlTag tag = new XmlTag("UpdateMemorableInformation");
        // The text goes as an attribute and the type as an integer value on the same tag.
        tag.setAttribute("MemorableInformation", memorableInfo);
        tag.setInt("Type", infoType);
        return tag;
    }

    @Override
    public boolean isNew()
    {
        return false;
    }
}
