package app.clinical;

/** A request to send the app log (or a chunk of it) to the server. */
public final class SendLogRequest extends XmlMessage
{
  private String logData = null;
  private int chunkNumber = -1;
  private int chunkCount = -1;
  private String emailSubject = null;
  private String codeVersionCrc = null;
  private String extraDetail = "";
  private DateTime dtLog = null;
  private DateTime appBuildTime = null;
  private String eventId = null;

  /**
   * Constructor.
   *
   * @param logData   The contents of the log file (or one of its chunks).
   * @param chunkNum  The chunk number.
   * @param chunkCnt  The total number of chunks.
   * @param emailSubj the log email subject.
   * @param crc       the code version crc.
   * @param extra     extra detail to send.
   * @param dtLog     the date of the log.
   * @param time      the app build time.
   * @param eventId   the event id, sent only if not empty.
   */
  public SendLogRequest(String logData, int chunkNum, int chunkCnt,
   String emailSubj, String crc, String extra, DateTime dtLog, DateTime time, String eventId)
  {
    this.logData = logData;
    chunkNumber = chunkNum;
    chunkCount = chunkCnt;
    emailSubject = emailSubj;
    codeVersionCrc = crc;
    extraDetail = extra;
    this.dtLog = dtLog;
    appBuildTime = time;
    this.eventId = eventId;
  }

  /**
   * Gets a new instance of SendLogReplyHandler.
   *
   * @return A new SendLogReplyHandler.
   */
  @Override public ReplyMessage getViewModel()
  {
    return new SendLogReplyHandler();
  }

  /**
   * Builds xml for this message.
   *
   * @return an instance of XmlTag.
   */
  @Override public XmlTag buildXml()
  {
    // The field itself is overwritten with the sanitised text before it becomes the tag body.
    logData = StringUtils.sanitize(logData);
    XmlTag root = new XmlTag("SendLog", logData);
    // Each chunk carries its own number and the total number of chunks.
    root.setInt("ChunkNumber", chunkNumber);
    root.setInt("NumberOfChunks", chunkCount);
    root.setAttribute("EmailSubject", emailSubject);
    root.setAttribute("CodeVersionCrc", codeVersionCrc);
    root.setAttribute("ExtraDetail", extraDetail);
    // Device type and install id are read from app state when the XML is built, not when the
    // request is constructed.
    root.setAttribute("DeviceType", AppState.getOsName());
    root.setAttribute("ProviderID", AppState.getInstallId());
    root.setDateTimeAttr("DtLog", dtLog);
    root.setDateTimeAttr("AppBuildTime", appBuildTime);
    // EventId is left out when empty.
    root.setStringIfNotEmpty("EventId", eventId);
    // A user id is added only when a username is set.
    if (AppState.getUsername() != null)
      root.setAttribute("UserUniqueID", AppState.getOrCreateUniqueId());
    return root;
  }

  /**
   * Returns false.
   *
   * @return false.
   */
  @Override public boolean isLocked()
  {
    return false;
  }

  /**
   * Returns false.
   *
   * @return false.
   */
  @Override public boolean isSaved()
  {
    return false;
  }

  /**
   * Returns false.
   *
   * @return false.
   */
  @Override public boolean isNew()
  {
    return false;
  }
}
