/*
 * Upload job that sends the stored memorable information and its type to the server and turns the
 * response into a result of 0 or 1. Both fields are written to and read back from XML, so a saved
 * job can be reloaded and run later.
 */
package app.clinical;

public class MemorableInformationJob extends UploadTask implements LookupConstants
    {
    private String memorableInformation = null;
    private int type = 0;

    @Override
    public int execute()
        {
        ServerResponse response = ApiClient.send(new UpdateMemorableInfoRequest(memorableInformation, type));

        int status = response.getStatus();
        // Status 5 returns 0, the same as success; any other non-zero status returns 1 without
        // reading a payload.
        if (status == 5)
            {
            return 0;
            }
        else if (status != 0)
            {
            return 1;
            }
        else
            {
            MemorableInformationReplyHandler reply = (MemorableInformationReplyHandler) response.getPayload();
            // With status 0 the payload is a reply that can still report failure.
            if (reply.isFailed())
                return 1;
            }

        return 0;
        }

    @Override
    public int getTaskId()
        {
        return 117;
        }

    @Override
    public void loadFields(XmlTag fields)
        {
        this.memorableInformation = fields.getAttributeValue("MemorableInformation");
        this.type = fields.getInt("Type");
        }

    @Override
    public void saveFields(XmlTag fields)
        {
        fields.setAttribute("MemorableInformation", memorableInformation);
        fields.setInt("Type", type);
        }

    @Override
    public String getUniqueId()
        {
        return "JOB_TYPE_UPDATE_MEMORABLE_INFORMATION";
        }

    @Override
    public String getProgressMessage()
        {
        return Localizer.translateSimple("Saving memorable information");
        }

    @Override
    public String getTitle()
        {
        return "Updating memorable information";
        }


}
