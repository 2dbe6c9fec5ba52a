package app.clinical;

/**
 * Reply message to a save binary data request.
 */
public class SaveBinaryDataReply implements ResponseHandler
{
    /**
     * The status stays -1 until readXml has run.
     */
    private int status = -1;
    private String expectedId = null;
    
    /**
     * Constructor of success binary data save response message.
     * @param expectedId Expected Id from server
     */
    public SaveBinaryDataReply(final String expectedId)
    {
        this.expectedId = expectedId;
    }
    
    /**
     * Getter for status.
     * @return status value
     */
    public int getStatus()
    {   
        return this.status;
    }

    /**
     * Checks that the id received matches the id on the client.
     */
    @Override
    public boolean isValid(XmlTag p0)
    {
        String receivedId = p0.getAttributeValue("UniqueId");
        boolean isValid = true;
        // The reply is rejected when UniqueId is missing, empty or different from the expected id,
        // and both ids are logged.
        if (StringUtils.isEmpty(receivedId) || !receivedId.equals(this.expectedId))
        {
            isValid = false;
        }
        if (isValid == false)
        {
            AppLogger.logInfo("ID received from server [" + receivedId + 
                "] is different to ID on client [" + this.expectedId + "]");
        }

        return isValid;
    }

    /**
     * Populates the status field in case of success binary data save response.
     */
    @Override
    public void readXml(XmlTag p0) throws BookingException
    {
       this.status = p0.getInt("Status");
    }

    /**
     * Getter for tagname.
     */
    @Override
    public String getTagName()
    {
        return "SaveBinaryDataReply";
    }
}
