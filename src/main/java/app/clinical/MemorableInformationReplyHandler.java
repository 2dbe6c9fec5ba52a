/*
 * Handles the reply to a memorable information update. On status 0 the new value, turned into
 * codes by MiscellaneousRecord.buildTripleCodes, is stored in the info record with id 1. Any other
 * status leaves that record unchanged and saves a notification for the user instead. The new value
 * is kept from construction until readXml runs, and isFailed reports whether status 2 was seen.
 */
package app.clinical;

public class MemorableInformationReplyHandler
    implements ReplyMessage
{
    //==============================================================================================
    // STATE
    //==============================================================================================
    private String newInformation = null;

    private boolean failed = false;

    //==============================================================================================
    // CONSTRUCTOR
    //==============================================================================================
    public MemorableInformationReplyHandler(String newMemorable)
    {
        super();

        this.newInformation = newMemorable;
    }

    //==============================================================================================
    // ACCESSORS
    //==============================================================================================
    public boolean isFailed()
    {
        return failed;
    }

    //==============================================================================================
    // INHERITED
    //==============================================================================================
    @Override
    public void readXml(XmlTag reply)
        throws BookingException
    {
        final int code = reply.getInt("Status");

        // Status 0 means the server accepted the change.
        if (code == 0)
        {
            String tripleCodes = MiscellaneousRecord.buildTripleCodes(newInformation);
            // This was ok, so update the database authority
            MiscellaneousRecord record =
                    AppState.findOrCreateInfo(1L);
            record.setString(tripleCodes);
            AppState.saveInfo(record);
        }
        else
        {
            // This update failed, so report to the user
            if (code == 2)
            {
                failed = true;
            }

            String message;
            // Status 1 means the value was already recorded; every other non-zero code gets the
            // generic message.
            if (code == 1)
            {
                message = "The new memorable information was not saved because it has already been " +
                          "recorded, you do not need to do anything.  If you want to change the " +
                          "memorable information this can be done in SystmOne.";
            }
            else
            {
                message = "There was an unknown error saving your new memorable information to the " +
                          "server, you should update the memorable information on SystmOne.";
            }

            // Report to the error log in the database and post to the local user
            Notification2 notification = Notification2.createNew();
            notification.setMessage(message);

            // If the notification can't be stored, the message only reaches the app log.
            if (!DatabaseService.getInstance().saveStorable(notification))
            {
                AppLogger.reportMessage("Failed to save user error message: " + message);
            }
        }
    }

    @Override
    public String getTagName()
    {
        return "UpdateMemorableInformationReply";
    }


    @Override
    public boolean isValid(XmlTag reply)
    {
        return true;
    }
}
