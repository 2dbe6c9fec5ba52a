/*
 * Handles the server's answer to saving a travel time. isValid accepts the reply only when its
 * UniqueId attribute equals the travel time's own id, logging both ids otherwise. readXml reports
 * a failed save together with the start and end times. It then clears the dirty flag and deletes
 * the local copy whether or not the save succeeded.
 */
package app.clinical;

public final class TravelTimeSaveReply implements ReplyMessage {

    private TravelTime travelTime = null;

    public TravelTimeSaveReply(TravelTime travelTime)
    {
        this.travelTime = travelTime;
    }

    @Override
    public boolean isValid(XmlTag xml)
    {
        String resultUniqueId = xml.getAttributeValue("UniqueId");
        String originalUniqueId = travelTime.getUniqueId();
        // originalUniqueId must be non-null; a missing attribute in the reply then simply fails
        // the match.
        boolean valid = originalUniqueId.equals(resultUniqueId);
        if (!originalUniqueId.equals(resultUniqueId)) {
            AppLogger.logInfo("ID received from server [" + resultUniqueId + "] is different to ID on client ["
                    + originalUniqueId + "]");
        }
        return valid;
    }

    /**
     * Process the XML sent back from the server.
     */
    @Override
    public void readXml(XmlTag xml)
    {
        boolean saveSuccessful = xml.getBooleanAttr("SaveSuccessful");
        if (!saveSuccessful) {
            DateTime dtStart = travelTime.getStartTime();
            DateTime dtEnd = travelTime.getEndTime();
            AppLogger.reportMessage("Failed to save travel time to server. DtStart:" + dtStart + ", DtEnd:" + dtEnd);
        }
        // These steps also run after a failed save, so the failed travel time is deleted locally
        // rather than kept for another attempt.
        travelTime.setDirty(false);
        DatabaseService dbService = DatabaseService.getInstance();
        dbService.deleteStorable(travelTime);
    }

    @Override
    public String getTagName()
    {
        return "SendTravelTimeReply";
    }

}
