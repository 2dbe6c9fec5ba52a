/*
 * Parses a server reply holding the flash messages for one staff member. isValid accepts the body
 * only when its StaffUniqueId is non-blank and equals the id given to the constructor, and logs
 * both ids otherwise. readXml turns each FlashMessage child into a FlashMessage, reports any other
 * tag, and stores the list together with the last-retrieved time and the changes-only flag.
 */
package app.clinical;

import java.util.ArrayList;

public final class FlashMessagesReply extends ProcessedListReply
{
  private String staffUniqueId = null;

  public FlashMessagesReply(String staffUniqueId)
  {
    super("FlashMessagesReply");
    this.staffUniqueId = staffUniqueId;
  }

  @Override
  public boolean isValid(XmlTag body)
  {
    String idFromReply = body.getAttributeValue("StaffUniqueId");
    // Blank and differing ids are both rejected; a null client id can never match.
    boolean ret = ((!StringUtils.isBlank(idFromReply)) && idFromReply.equals(staffUniqueId));
    if (!ret)
    {
      AppLogger.logInfo("ID received from server [" + idFromReply
                        + "] is different to ID on client ["
                        + staffUniqueId + "]");
    }
    return ret;
  }

  @Override
  public void readXml(XmlTag body) throws BookingException
  {
    SmartList messages = new SmartList();
    ArrayList tagList = body.getChildren();
    for (int a = 0; a < tagList.size(); ++a)
    {
      XmlTag tag = (XmlTag) tagList.get(a);
      String tagName = tag.getName();

      if (tagName.equals("FlashMessage"))
      {
        FlashMessage message = new FlashMessage();
        message.processXml(tag);
        messages.add(message);
      }
      else
      {
        // Unknown tags are reported and skipped, so the remaining messages are still read.
        AppLogger.reportMessage( "Unexpected tag in FlashMessages message: " + tagName);
      }
    }

    setLastRetrieved(body.getDateTimeAttrLegacy("DtLastRetrieved"));
    setItems(messages);

    // Determines if the server only gave us changes since the last message sent.
    haveChangesOnly = body.getBooleanAttr("HaveGotChangesOnly");
  }

  @Override
  public String getTagName()
  {
    return "FlashMessagesReply";
  }
}
