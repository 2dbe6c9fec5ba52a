/*
 * Turns local saves of entities into queued upload jobs of type 109 and runs those jobs. save()
 * writes the entity locally and, when the store asks for a sync, adds one job keyed by
 * jobUniqueId(entity revision, unique id), skipping keys already queued. run() reloads the entity
 * by those two values, resolves placeholder visit and appointment ids on patients, sends the
 * entity's query through ApiClient and maps the response status to dialogs, stored notifications
 * and a return status. After a run, isIndeterminate may enqueue a fresh copy while the entity's
 * patient is still current, and readFields and writeFields carry the persisted fields through XML.
 */
package app.clinical;

import java.util.ArrayList;

/** Uploads a locally saved entity to SystmOne. */
public final class SaveEntityJob extends UploadTask
{
  /**
   * Captured at construction, so the stack and time of creation can be retrieved later through
   * getCreationTrace.
   */
  private Throwable creationTrace = new Throwable("Job created: " + DateTime.now());
  /**
   * Holds the entity's revision number, supplied by save() or readFields, which run() passes as
   * the entity type when it looks the entity up; -1 until set.
   */
  private int entityId = -1;
  private String entityUniqueId = null;
  private String patientUniqueId = null;
  /**
   * Set from isSaveAndHide; when true, scheduleRetry never re-queues. It is not written by
   * writeFields, so a job read back from XML starts with false.
   */
  private boolean cancelled = false;
  private boolean haveSentBytes = false;
  /**
   * Last server reply from run(), or a synthetic status-0 reply when the query was not sent.
   */
  private ServerResponse response = null;

  public static boolean save(BaseEntity entity)
  {
    return save(entity, false);
  }

  /**
   *
   * @param entity Entity to save to the DB
   * @param isSaveAndHide Whether the queued job must not be re-queued when it finishes
   * @return Whether the entity was saved to the local DB successfully
   */
  public static boolean save(BaseEntity entity, boolean isSaveAndHide)
  {
    // Planner events that already have an unsaved job in the queue are refused outright, returning
    // false before anything is written.
    if (entity instanceof PatientEvent && JobQueue.getInstance().hasUnsavedJob(entity))
    {
      Dialogs.showLegacyLocalizedKeyed("The previous save for this planner event has partially uploaded to SystmOne. The event cannot be updated until you go online and the data uploads.");
      return false;
    }
    if (entity instanceof PatientEvent && AppState.hasCompletedSetup())
      AppLogger.reportMessage("Trying to save planner event from OOH unit, this should never happen: " +
          entity.getTagName() + ": " + entity.getUniqueId());
    // signalAll is paired with resume in the finally block, so resume runs even if saveStorable
    // throws.
    entity.setDirty(true);
    JobQueue queue = JobQueue.getInstance();
    queue.signalAll();
    try
    {
      // The store's result decides both whether a job is queued and what save() returns.
      boolean needToTrigger = DatabaseService.getInstance().saveStorable(entity);
      if (needToTrigger)
      {
        // only queue a save job if there isn't one for this entity already
        int entityId = entity.getRevision();
        String entityUniqueId = entity.getUniqueId();
        // Duplicate saves collapse into one job: the key is built the same way as getUniqueId,
        // e.g. revision 0 and unique id P1 give JOB_TYPE_SAVE_ENTITY_0_P1.
        if (queue.hasJob(109, jobUniqueId(entityId, entityUniqueId)) == false)
        {
          String patientUniqueId = patientUniqueIdOf(entity);
          SaveEntityJob job = new SaveEntityJob();
          job.setEntityId(entityId);
          job.setEntityUniqueId(entityUniqueId);
          job.setPatientUniqueId(patientUniqueId);
          job.setCancelled(isSaveAndHide);
          // Entities with revision 0 go through requeue rather than addJob.
          if (entityId == 0)
            queue.requeue(job);
          else
            queue.addJob(job);
        }
      }
      return needToTrigger;
    }
    finally
    {
      queue.resume();
    }
  }

  public static boolean hasPendingSave(String entityUniqueId)
  {
    RecordFilter2 filter = jobUniqueIdFilter(entityUniqueId);
    JobQueue queue = JobQueue.getInstance();
    return queue.countMatching(filter) > 0;
  }

  public static RecordFilter2 jobUniqueIdFilter(final String entityUniqueId)
  {
    // The key is fixed to entity id 0, so this filter, and hasPendingSave through it, matches only
    // jobs for revision-0 entities with the given unique id.
    final String jobUniqueId = jobUniqueId(0, entityUniqueId);
    return new RecordFilter2()
    {
      @Override
      public boolean matches(Job job)
      {
        return job.getJobType() == 109 && job.getUniqueId().equals(jobUniqueId);
      }
    };
  }

  /** Attempts to find an appointment associated with this event if the appointment was newly created
   * @param patient
   * @param odc Event to find an appointment for
   *
   * @return true if the appointment ID was changed, otherwise false
   */
  private boolean linkAppointment(Patient patient, Event odc)
  {
    String apptId = odc.getApptId();
    // Only ids starting with UNSAVED_ are placeholders to resolve; the type-33 entity stored under
    // that id supplies the real unique id. Either outcome returns true, so linkVisits re-saves the
    // patient even when the id was cleared.
    if (StringUtils.isBlank(apptId) == false && apptId.startsWith("UNSAVED_") == true)
    {
      SmartList<Storable> al = DatabaseService.getInstance().findEntities(33, apptId);
      if (SmartList.isEmpty(al) == false)
        odc.setApptId(((AppointmentEvent)al.first()).getUniqueId());
      else
      {
        AppLogger.logInfo("Failed to get new visit ID for EventUid=" + odc.getUniqueId() +
            " PatientUid=" + patient.getUniqueId() + " ApptUid=" + apptId);
        // On a miss the link is dropped rather than kept, and a notification with the HTML-encoded
        // message is stored for the user; debug mode also reports the text.
        odc.setApptId(null);
        Notification2 notif = Notification2.createNew();
        String errString = "There was a problem linking a consultation for " +
            patient.getCorrespondenceName() +
            " on " + odc.getDtEvent() + " to an appointment." +
            " Retrieve this patient record in SystmOne to link the event to an appointment.";
        errString = HtmlEntities.encodeHtml(errString);
        notif.setMessage(errString);
        if (AppState.getDeviceSettings().isDebugMode() == true)
          AppLogger.reportMessage("Error linking con to appointment in the patient app. The user won't see this error. Error text = " + errString);
        DatabaseService.getInstance().saveStorable(notif);
      }
      return true;
    }
    return false;
  }

  /** Attempts to find a visit associated with this event if the visit was newly created.
  * @param patient Current patient object
  * @param odc Event to find an visit for
  *
  * @return true if we changed the visit ID, otherwise false
  */
  private boolean linkVisit(Patient patient, Event odc)
  {
    String visitId = odc.getVisitId();
    // Same scheme as linkAppointment, resolving through entities of type 1 and returning true
    // whether the id was replaced or cleared.
    if (StringUtils.isBlank(visitId) == false && visitId.startsWith("UNSAVED_") == true)
    {
      SmartList<Storable> al = DatabaseService.getInstance().findEntities(1, visitId);
      if (SmartList.isEmpty(al) == false)
        odc.setVisitId(((Visit)al.first()).getUniqueId());
      else
      {
        AppLogger.logInfo("Failed to get new visit ID for EventUid=" + odc.getUniqueId() +
            " PatientUid=" + patient.getUniqueId() + " VisitUid=" + visitId);
        odc.setVisitId(null);
        Notification2 notif = Notification2.createNew();
        String errString = "There was a problem linking a consultation for " + patient.getCorrespondenceName() +
            " on " + odc.getDtEvent() + " to a visit. Retrieve this patient record in SystmOne to link the event to a visit.";
        errString = HtmlEntities.encodeHtml(errString);
        notif.setMessage(errString);
        if (AppState.getDeviceSettings().isDebugMode() == true)
          AppLogger.reportMessage("Error linking con to visit in the patient app. The user won't see this error. Error text = " + errString);
        DatabaseService.getInstance().saveStorable(notif);
      }
      return true;
    }
    return false;
  }

  private boolean isBlockedByDependencies()
  {
    // Applies only to jobs for revision 0. It collects queued SaveEntityJobs for entity ids 1 or
    // 33 whose stored event names this job's entity unique id as its patient, and tries to cancel
    // them all. The job counts as blocked only when that cancel fails: a queued event save for
    // patient P1 holds back the P1 job unless cancelAll returns true.
    if (getEntityId() != 0)
      return false;
    RecordFilter2 filter = new RecordFilter2()
    {
      @Override
      public boolean matches(Job r)
      {
        if (r instanceof SaveEntityJob == false)
          return false;
        SaveEntityJob seJob = (SaveEntityJob)r;
        int revision = seJob.getEntityId();
        if (revision != 1 && revision != 33)
          return false;
        String uniqueId = seJob.getEntityUniqueId();
        // The lookup uses the other job's entity id and unique id; an event no longer stored
        // yields null and does not match.
        PatientEvent ev = (PatientEvent)DatabaseService.getInstance().findEntity(revision, uniqueId);
        if (ev != null && ev.getPatientUniqueId().equals(getEntityUniqueId()))
          return true;
        else
          return false;
      }
    };
    JobQueue q = JobQueue.getInstance();
    SmartList<Job> al = q.findJobs(filter);
    if (CollectionUtils.isNullOrEmpty(al) == false)
    {
      if (JobQueue.cancelAll(q, al) == false)
        return true;
    }
    return false;
  }

  public static SaveEntityJob getPendingJob(BaseEntity anythingWOriginalUniqueId)
  {
    // Looks up by the key derived from the entity's revision and unique id, the same key save()
    // queues under.
    String jobUniqueId = jobUniqueId(anythingWOriginalUniqueId.getRevision(), anythingWOriginalUniqueId.getUniqueId());
    RecordFilter2 filter = JobQueue.matchingJob(109, jobUniqueId);
    JobQueue q = JobQueue.getInstance();
    SmartList<Job> al = q.findJobs(filter);
    return (SaveEntityJob)al.first();
  }

  private String describeSave(RecordSource save)
  {
    // The record's patient id serves as the description shown in failure messages; a blank one is
    // only reported, and is still returned.
    String descr = save.getPatientId();
    if (StringUtils.isBlank(descr))
      AppLogger.reportMessage("Failed to get back description from " + save.getClass().getName());
    return descr;
  }

  private static String patientUniqueIdOf(BaseEntity q)
  {
    // Revision-0 entities are their own patient (linkVisits casts them to Patient), and revisions
    // 1, 5, 51, 56 and 59 carry a patient unique id. Any other revision gives null, which makes
    // scheduleRetry return false.
    if (q.getRevision() == 0)
      return q.getUniqueId();
    else if (q.getRevision() == 1)
      return ((Visit)q).getPatientUniqueId();
    else if (q.getRevision() == 5)
      return ((ClinicalTask)q).getPatientUniqueId();
    else if (q.getRevision() == 51)
      return ((Triage)q).getPatientUniqueId();
    else if (q.getRevision() == 56)
      return ((Responsibility)q).getPatientUniqueId();
    else if (q.getRevision() == 59)
      return ((LocationMove)q).getPatientUniqueId();
    else
      return null;
  }

  public static String jobUniqueId(int entityId, String entityUniqueId)
  {
    return "JOB_TYPE_SAVE_ENTITY_" + entityId + "_" + entityUniqueId;
  }

  public void setCancelled(boolean cancelled)
  {
    this.cancelled = cancelled;
  }

  public void setEntityId(int entityId)
  {
    this.entityId = entityId;
  }

  public void setEntityUniqueId(String entityUniqueId)
  {
    this.entityUniqueId = entityUniqueId;
  }

  public void setHaveSentBytes(boolean haveSentBytes)
  {
    this.haveSentBytes = haveSentBytes;
  }

  public void setPatientUniqueId(String puid)
  {
    patientUniqueId = puid;
  }

  @Override
  public int run()
  {
    // Returns 0 on success, on a skipped entity and after handled failures; returns 1 when blocked
    // by dependencies or when the server reports a status other than 0, 4 or 5.
    int status = 0;
    if (isBlockedByDependencies() == true)
      return 1;
    BaseEntity entity = (BaseEntity)DatabaseService.getInstance().findEntity(entityId, entityUniqueId);
    boolean dirty = false;
    // The entity is looked up again rather than held by the job, so the stored state at run time
    // is what gets sent, and a deletion ends the job quietly.
    if (entity == null)
    {
      AppLogger.logInfo("Not saving entity because it has been deleted from the local DB.");
      return status;
    }
    else if (entity.getDirty() == true || entity.getSavedToSystmOne() == false )
      dirty = true;
    if (dirty == false)
    {
      AppLogger.logInfo("Not saving entity because it is not dirty or in insert mode. " +
                        entity.getEntityName() + " " + entity.getUniqueId());
      if (AppState.isDevEnvironment())
        Logger.logWarning("");
    }
    else
    {
      // Placeholder ids are resolved before the query is fetched and named with this job's id.
      linkVisits(entity);
      RecordSource ds = entity.getQuery();
      ds.setName(getJobUniqueId());
      String description = null;
      try
      {
        description = describeSave(ds);
        if (ds.isOnline())
          response = ApiClient.send(ds);
        else
        {
          // A query that is not online is logged and replaced by a status-0 response, which the
          // checks below treat as success.
          AppLogger.logInfo("Save message is not valid to send to the server - not sending and not retrying.  Creation stack follows.");
          AppLogger.logInfo("Would have sent: " + ApiClient.serialise(ds));
          response = new ServerResponse();
          response.setStatus(0);
        }
      }
      catch (Throwable ex)
      {
        // Any throwable, including one from describeSave, ends the job with status 0 after a
        // dialog; outside debug mode a notification is also stored, in which case description may
        // still be null.
        AppLogger.logThrowable(ex);
        if (AppState.getDeviceSettings().isDebugMode() == true)
          Dialogs.showLegacyLocalizedKeyed("An error occurred while saving data. Please restart the app if this problem persists.");
        else
        {
          Dialogs.showLegacyFormattedKeyed("Failed to save the following record.<BR> {0}", new Object[]{description});
          String message = "Failed to save the following record.<BR>" + description;
          Notification2 notif = Notification2.createNew();
          notif.setMessage(message);
          boolean syd = DatabaseService.getInstance().saveStorable(notif);
          if (syd == false)
            AppLogger.reportMessage("Failed to save user error message: " + description);
        }
        return status;
      }
      int responseStatus = response.getStatus();
      if (responseStatus == 4)
      {
        // Status 4 passes the response to the merge handler. A non-blank result leads to a notice,
        // or, in the patient app, to the reinstall message and an early return.
        String mergeResult = Session.handleMergeResult(response, patientUniqueId);
        if (StringUtils.isNotBlank(mergeResult) == true)
        {
          if (AppState.isPatientApp())
          {
            Dialogs.showLegacyDefault(Session.getReinstallMessage());
            return status;
          }
          description = Localizer.formatObject("Failed to save the following because the patient has been merged. You should delete the entry.<BR> {0}", description);
          Dialogs.showLegacyDefault(description);
          Notification2.saveUserError(description);
        }
      }
      else if (responseStatus == 5)
      {
        // Status 5 only informs the user; the returned status stays 0.
        description = Localizer.formatObject("An error occurred communicating with the server.  The entry may not have been saved.<BR> {0}", description);
        Dialogs.showLegacyDefault(description);
        Notification2.saveUserError(description);
      }
      else if (responseStatus != 0)
      {
        // Patients are unlinked on other failures, gated by a separate flag for the patient app and
        // the clinical app.
        if (((AppState.isPatientApp() == false && ClientProperties.isFlagSet(FeatureFlag.FIX_MISSING_UNLINK_PATIENT_NON_AIRMID)) ||
             (AppState.isPatientApp() == true && ClientProperties.isFlagSet(FeatureFlag.FIX_MISSING_UNLINK_PATIENT_AIRMID))) &&
            entity instanceof Patient)
        {
          ((Patient)entity).doUnlink();
        }
        // Any other non-zero status makes the run return 1.
        status = 1;
      }
    }
    return status;
  }

  public void linkVisits(BaseEntity entity)
  {
    // Only revision-0 jobs hold a Patient, which the cast below relies on; the patient is saved
    // once, after the loop, if any event's link changed.
    if (getEntityId() != 0)
      return;
    boolean saveTill = false;
    Patient patient = (Patient)entity;
    ArrayList<Event> al = patient.getEvents();
    int count = al.size();
    for (int i = 0; i < count; i++)
    {
      Event po = al.get(i);
      if (linkVisit(patient, po) == true)
        saveTill = true;
      if (linkAppointment(patient, po) == true)
        saveTill = true;
    }
    if (saveTill == true)
      DatabaseService.getInstance().saveStorable(patient);
  }


  public Throwable getCreationTrace()
  {
    return creationTrace;
  }

  public int getEntityId()
  {
    return entityId;
  }

  @Override
  public String getUniqueId()
  {
    // Same key as jobUniqueId, which is how save() and getPendingJob find this job in the queue.
    return jobUniqueId(entityId, entityUniqueId);
  }

  public String getEntityUniqueId()
  {
    return entityUniqueId;
  }

  public boolean isHaveSentBytes()
  {
    return haveSentBytes;
  }

  @Override
  public void readFields(XmlTag tag)
  {
    // Attribute names must match those in writeFields; cancelled and the response are not
    // persisted.
    entityId = tag.getInt("EntityId");
    entityUniqueId = tag.getAttributeValue("EntityUniqueId");
    patientUniqueId = tag.getAttributeValue("PatientUniqueId");
    haveSentBytes = tag.getBooleanAttr("HaveSentBytesToServer");
  }

  @Override
  public int getJobType()
  {
    return 109;
  }

  @Override
  public boolean isIndeterminate()
  {
    // The job is indeterminate when no retry copy was queued, e.g. when it is cancelled or its
    // patient is no longer current.
    return scheduleRetry() == false;
  }

  /** Queues a copy of this job again while its patient is still the current one */
  private boolean scheduleRetry()
  {
    if (cancelled == true)
      return false;
    int eid = getEntityId();
    // Only entity ids 1, 5 and 0 are retried, and only when a patient unique id is known.
    if (eid == 1 || eid == 5 || eid == 0)
    {
      if (patientUniqueId == null)
        return false;
      boolean pop = Session.isCurrentPatient(patientUniqueId);
      if (pop == true)
      {
        // check again after a short wait in case the patient is just being closed
        ThreadUtils.sleep(500);
        pop = Session.isCurrentPatient(patientUniqueId);
      }
      if (pop == true)
      {
        // The copy carries the ids and the sent-bytes flag but not cancelled, and is enqueued with
        // the interval the queue reports for this job's id.
        SaveEntityJob job = new SaveEntityJob();
        job.setEntityId(entityId);
        job.setEntityUniqueId(entityUniqueId);
        job.setPatientUniqueId(patientUniqueId);
        job.setHaveSentBytes(haveSentBytes);
        String jid = getJobUniqueId();
        JobQueue jq = JobQueue.getInstance();
        long requiredInterval = jq.getItemTime(jid, false);
        jq.enqueue(job, requiredInterval, true);
        return true;
      }
    }
    return false;
  }

  @Override
  public String getDescription()
  {
    String entityName = DatabaseService.getInstance().getEntityName(entityId);
    return "Saving " + entityName;
  }

  @Override
  public void writeFields(XmlTag tag)
  {
    tag.setInt("EntityId", entityId);
    tag.setAttribute("EntityUniqueId", entityUniqueId);
    // PatientUniqueId is omitted when null; the other three fields are always written.
    tag.setStringIfNotNull("PatientUniqueId", patientUniqueId);
    tag.setYesFlag("HaveSentBytesToServer", haveSentBytes);
  }

  public ServerResponse getResponse()
  {
    return response;
  }
}
