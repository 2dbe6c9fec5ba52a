package app.clinical;

/** A request to get some icons from the server. */
public class GetIconsRequest extends XmlMessage
{
  private int type = -1;

  /**
   * Constructor.
   *
   * @param typeValue Identifies the type of icons.
   */
  public GetIconsRequest(int typeValue)
  {
    type = typeValue;
  }

  /**
   * Finds appropriate reply type for this message
   *
   * @return An IconsReplyHandler
   */
  @Override
  public ReplyMessage getViewModel()
  {
    int logId = getIconId();
    ReplyMessage replyHandler = new IconsReplyHandler(logId);
    return replyHandler;
  }

  private int getIconId()
  {
    // Only type 0 is mapped. Any other type is reported and gives -1, which is still passed to the
    // reply handler.
    int logId = -1;

    if (type == 0)
    {
      logId = 6;
    }
    else
    {
      AppLogger.reportMessage("Unexpected type " + type);
    }

    return logId;
  }

  /**
   * Builds xml for this message.
   *
   * @return an instance of {@link XmlTag}.
   */
  @Override
  public XmlTag buildXml()
  {
    XmlTag root;

    root = new XmlTag("GetIcons");
    // The type is sent as given, even when it has no mapping.
    root.setInt("Type", type);

    return root;
  }

  /**
   * Returns false.
   *
   * @return false.
   */
  @Override
  public boolean isNew()
  {
    return false;
  }
}
