/*
 * Builds an OfferRecordAccess request carrying a username, date of birth and relationship type as
 * attributes, and acts as its own response handler for the OfferRecordAccessReply tag. The reply's
 * content is not read: readXml does nothing and isValid accepts any tags.
 */
package app.clinical;

public final class OfferRecordAccessMessage extends XmlMessage implements ResponseHandler
{
    private String username = null;
    private DateTime dateOfBirth = null;
    private String relationshipType = null;

    public OfferRecordAccessMessage(String username, DateTime dateOfBirth, String relationshipType)
    {
        this.username = username;
        this.dateOfBirth = dateOfBirth;
        this.relationshipType = relationshipType;
    }

    @Override
    public XmlTag buildXml()
    {
        XmlTag outTag = new XmlTag("OfferRecordAccess");
        outTag.setAttribute("Username", username);
        outTag.setDateTimeAttr("DateOfBirth", dateOfBirth);
        outTag.setAttribute("relationshipType", relationshipType);

        return outTag;
    }

    @Override
    public void readXml(XmlTag readerTag) throws BookingException
    {
    }

    @Override
    public ResponseHandler getViewModel()
    {
        return this;
    }

    @Override
    public String getTagName()
    {
        return "OfferRecordAccessReply";
    }

    @Override
    public boolean isValid(XmlTag theTags)
    {
        return true;
    }

    @Override
    public boolean isNew()
    {
        return false;
    }
}
