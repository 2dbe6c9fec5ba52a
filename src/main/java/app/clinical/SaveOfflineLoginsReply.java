/*
 * Sends offline login records to the server and reads back whether the server reported success.
 */
package app.clinical;

public class SaveOfflineLoginsReply extends MessageRequestBase
{
  private SmartList<OfflineLogin> replies = null;
  private boolean success = false;

  public SaveOfflineLoginsReply(SmartList<OfflineLogin> replies)
  {
    this.replies = replies;
  }

  @Override
  protected void writeFields(XmlTag tag)
  {
    // Each login becomes one child record; replies must not be null here, and an empty list sends
    // no children.
    for (int i=0;i<replies.size();i++)
    {
      tag.addChildTag(replies.get(i).toRecord(true));
    }
  }

  /**
   * @return {@code true} if the reply reported success.
   */
  public boolean isSuccess()
  {
    return success;
  }

  @Override
  public void readXml(XmlTag tag)
  {
    // A missing Success value counts as failure.
    this.success = tag.getBooleanOr("Success", false);
  }

  @Override
  public String getTagName()
  {
    return "SaveOfflineLogins";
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
}
