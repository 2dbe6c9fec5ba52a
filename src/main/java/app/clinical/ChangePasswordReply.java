/*
 * Parses a ChangePasswordReply XML element into a status code. It rejects any other tag name, and
 * it rejects an element whose Status value comes back from getInt as Integer.MIN_VALUE, which the
 * code treats as absent.
 */
package app.clinical;

public final class ChangePasswordReply implements ReplyMessage
{
    /**
     * Stays -1 until readXml succeeds.
     */
    private int status = -1;


    public int getStatus()
    {
        return status;
    }


    @Override
    public void readXml(XmlTag tag) throws BookingException
    {
        String tagName = tag.getName();

        if (!tagName.equals("ChangePasswordReply"))
        {
            throw new BookingException("Unexpected tag " + tagName);
        }

        status = tag.getInt("Status");

        boolean missingStatus = status == Integer.MIN_VALUE;

        if (missingStatus)
        {
            throw new BookingException("Missing status");
        }
    }


    @Override
    public String getTagName()
    {
        return "ChangePasswordReply";
    }


    @Override
    public boolean isValid(XmlTag tag)
    {
        return true;
    }
}
