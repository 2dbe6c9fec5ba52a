/*
 * Acts as both the request and its own reply handler for a server time check: buildXml sends an
 * empty CheckServerTime tag, getViewModel returns this same object, isValid accepts any reply and
 * readXml reads nothing from it.
 */
package app.clinical;

/**
 * Sends a request to check the server time.
 */
public class ServerTimeCheckRequest extends XmlMessage implements ReplyMessage
{
    @Override
    public XmlTag buildXml()
    {
        // The tag name comes from getTagName, so the request and the reply share the one name.
        XmlTag tag = new XmlTag(getTagName());
        return tag;
    }

    @Override
    public boolean isLocked()
    {
        return false;
    }

    @Override
    public ReplyMessage getViewModel()
    {
        return this;
    }

    @Override
    public String getTagName()
    {
        return "CheckServerTime";
    }

    @Override
    public boolean isSaved()
    {
        return false;
    }

    @Override
    public boolean isValid(XmlTag tag)
    {
        return true;
    }

    @Override
    public boolean isNew()
    {
        return false;
    }

    @Override
    public void readXml(XmlTag tag) throws BookingException
    {
        // Nothing read
    }
}
