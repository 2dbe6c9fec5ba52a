/*
 * Handles the reply to saving a staff role. A failed save stores a notification for the user. A
 * successful one deletes the locally stored role for the returned staff id, unless that role is
 * locked.
 */
package app.clinical;

public class SaveRoleReply implements ReplyMessage
{
  @Override
  public void readXml(XmlTag reply) throws BookingException
  {
    boolean success = reply.getBooleanAttr("SaveSuccessful");
    if (!success)
    {
      String message = "There was a problem saving the user.";
      Notification2 notification = Notification2.createNew();
      notification.setMessage(message);

      DatabaseService ds = DatabaseService.getInstance();
      ds.saveStorable(notification);
    }
    else
    {
      String staffUniqueId = reply.getAttributeValue("StaffUniqueId");
      StaffRole role = (StaffRole)DatabaseService.getInstance().getStorable(13, staffUniqueId);
      // A missing role means nothing is deleted.
      if (role != null && !role.isLocked())
      {
        DatabaseService.getInstance().deleteStorable(role);
      }
    }
  }

  @Override
  public String getTagName()
  {
    return "SaveRole";
  }

  @Override
  public boolean isValid(XmlTag msg)
  {
    return true;
  }
}
