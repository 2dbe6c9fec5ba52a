/*
 * Queues a travel time record as a new SendTravelTime request. Its full record goes in the XML,
 * and the reply is handed to TravelTimeSaveReply. The cached-item hooks expose the record itself
 * and a label built from its start time.
 */
package app.clinical;

public class SendTravelTimeRequest
  extends CachedDataSummary
{
  private TravelTime travelTimeRecord = null;

  public SendTravelTimeRequest(TravelTime travelTime)
  {
    travelTimeRecord = travelTime;
  }

  @Override
  public ReplyMessage getViewModel()
  {
    return new TravelTimeSaveReply(travelTimeRecord);
  }

  @Override
  public XmlTag buildXml()
  {
    XmlTag xmlTag = new XmlTag("SendTravelTime");

    xmlTag.addChildTag(travelTimeRecord.toRecord(true));

    return xmlTag;
  }

  @Override
  public boolean isNew() {
    return true;
  }

  @Override
  public String getPatientId()
  {
    // Returns a readable label built from the start time in place of a patient id, since no
    // patient id is involved here.
    return "Travel time recorded on " + DateTime.format(travelTimeRecord.getStartTime());
  }

  @Override
  public BaseEntity getCachedItem() {
    return travelTimeRecord;
  }
}
