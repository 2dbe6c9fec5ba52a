/*
 * Base for XML messages sent to the server. Subclasses supply buildXml, and getRecord adds the
 * debug info to that tag. The job queue id set through setName is what getTimestamp and
 * removeFromQueue use. Messages report themselves active, locked and saved, and not changed,
 * unless a subclass overrides those methods.
 */
package app.clinical;

/**
 * Base class for XML messages sent to the server.
 */
public abstract class XmlMessage implements PatientRecordModel {

  private String jobUniqueId="";
  /**
   * Captured at construction so that a failure in getRecord can log where the message was created.
   */
  private Throwable creationStack=new Throwable("Created: "+DateTime.currentTimestamp());

  @Override
  public final long getTimestamp() {
    // Only new messages get a queue time; any other message, or one without a job id, logs a
    // report and returns -1.
    if (!isNew()) {
      AppLogger.reportMessage("Message "+getClass()+" doesn't require an API message ID.");
      return -1;
    }
    if (StringUtils.isEmpty(jobUniqueId)) {
      AppLogger.reportMessage("JobQueueItemUniqueId is unset on "+getClass()+". This message will not be assigned an API message ID and will FAIL on the server!");
      return -1;
    }
    return JobQueue.getInstance().getItemTime(jobUniqueId, true);
  }

  public final void removeFromQueue() {
    if (StringUtils.isEmpty(jobUniqueId)) return;
    JobQueue.getInstance().setJobPending(jobUniqueId);
  }

  @Override
  public boolean isDirty() {
    return MobileTimedCache.isEnabled();
  }

  @Override
  public final boolean isActive() {
    return true;
  }

  public abstract XmlTag buildXml();

  @Override
  public XmlTag getRecord() {
    try {
      XmlTag tag=buildXml();
      tag.setStringIfNotEmpty("DebugInfo",getDebugInfo());
      return tag;
    } catch (Throwable e) {
      AppLogger.logThrowable(e);
      AppLogger.logThrowable(creationStack);
      // Both throwables are logged first, because the new exception carries neither of them as its
      // cause.
      throw new RuntimeException("Error building XML");
    }
  }

  @Override
  public final void setName(String newUniqueId) {
    jobUniqueId=newUniqueId;
  }

  @Override
  public boolean isLocked() {
    return true;
  }

  @Override
  public boolean isSaved() {
    return true;
  }

  @Override
  public boolean isChanged() {
    return false;
  }

  public String getDebugInfo() {
    return null;
  }

}
