/*
 * Represents a clinical task as a set of header fields plus an ordered list of TaskUpdate records.
 * The last update in the list supplies the current status, assignee, deadline and completion. The
 * first update, or the "Original Notification" update for known codes, supplies the sender and the
 * original text. Changes are made by appending an update through addUpdateDetailed, which is
 * reached from addUpdate, sendUpdate, complete, finish, refresh and saveUpdate; sendUpdate and
 * saveUpdate then persist the task through SaveEntityJob. The task type is parsed from
 * descriptionKey and selects how the task launches, which link text it shows, which extra-detail
 * attributes it reads and which statuses it allows. writeFields and readFields carry the task to
 * and from XML, and a static update-count cache, shared by all instances, is kept in miscellaneous
 * record 11.
 */
package app.clinical;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Updates are only ever appended, so index 0 holds the oldest update and the last element holds
 * the current one; most status queries depend on that order.
 */
public class ClinicalTask extends RefreshableScreen implements NoteContent, ScrollPositioner, Dated, Labelled
{
	/**
	 * Static map from task unique id to a stringified update count, shared by every instance.
	 * getUpdateCountCache loads it lazily from info record 11, saveUpdateCount writes it back, and
	 * clearUpdateCountCache drops it so the next read reloads it.
	 */
	private static MultiValueMap<String, String> updateCountCache;
	
	/**
	 * Has the form "TaskDesc_<type>" as set by setTaskType, optionally followed by "_<subject>"
	 * for type 16. getTaskTypeId parses the type from it, and getDescription uses the whole key as
	 * a reference-data lookup key.
	 */
	private String          descriptionKey  = null;
	/**
	 * Serves as the task's date for getDate, getDtEvent and getDtEventCreation; addUpdateDetailed
	 * stamps it only when appNotification is true.
	 */
	private DateTime        dtSent          = null;
	/**
	 * Type-specific attributes that may be null. Type 317 reads the escalation and scoring-group
	 * values from it, type 308 reads action and params, and type 309 reads TemplateUniqueId.
	 */
	private XmlTag          extraDetails    = null;
	private boolean         complete        = false;
	private boolean         deleted         = false;
	/**
	 * Feeds getEventKey, so two states of the same task with different modification times produce
	 * different event keys.
	 */
	private DateTime        dtModified      = null;
	private String          patientUniqueId = "";
	private boolean         notifyOnSave    = false;
	private DateTime        dtStart         = null;
	/**
	 * Stored through setByteRange with 0 as its default and read back with 0 as the fallback when
	 * the attribute is absent.
	 */
	private byte            flag            = 0;
	/**
	 * At most one of patient and weakPatient is set at a time; setPatient clears both before
	 * choosing one, and getPatient reads the weak reference first.
	 */
	private Patient             patient              = null;
	private WeakReference<Patient>  weakPatient          = null;
	/**
	 * Starts empty and is replaced wholesale by readFields; getCurrentUpdate and getFirstUpdate
	 * read its last and first elements.
	 */
	private SmartList<TaskUpdate>   updates              = new SmartList<>();
	/**
	 * Rebuilt on every getNestedItems call, holding one "%1;%3" format entry per returned row.
	 */
	private SmartList<String> updateTexts          = null;
	private LabelledCode    recipient       = null;
	/**
	 * Captured at construction so that writeFields can log where a task with no updates was
	 * created.
	 */
	private Throwable creationStack = null;
	
	public ClinicalTask()
	{
		String sent = DateTime.now().formatDetailed();
		// The creation time is written into the Throwable message so the logged stack can be
		// matched to a moment.
		creationStack = new Throwable("CREATION STACK OF PxTask (Created at " + sent + ')');
		creationStack.fillInStackTrace();
	}

	/**
	 * Orders tasks by their sent date through getDate.
	 */
	public static final SortKeyComparator<ClinicalTask>  dtEventComparator = new SortKeyComparator<ClinicalTask>()
	{
		@Override
		public DateTime primaryKey(final ClinicalTask task)
		{
			return task.getDate();
		}
	};
	
	/**
	 * Orders tasks by the recorded time of their current update; a task with no updates sorts at
	 * the zero date and triggers a diagnostic report from getLastUpdateDate.
	 */
	public static final SortKeyComparator<ClinicalTask> dtEventCreationComparator = new SortKeyComparator<ClinicalTask>()
	{
		@Override
		public DateTime primaryKey(final ClinicalTask task)
		{
			return task.getLastUpdateDate();
		}
	};
	
	/**
	 * Scans every update and returns true on the first one whose creator staff id equals the
	 * current staff member's role id; an empty update list gives false.
	 */
	private boolean isUpdatedByMe()
	{
		SmartList<TaskUpdate> updates = getUpdates();
		for (int count = 0; count < updates.size(); count++)
			if (AppState.getCurrentStaffMember()
					.getRoleId().equals(updates.get(count)
					.getCreatedByStaffId()))
				return true;
		
		return false;
	}
	
	/**
	 * Writes identity, persistence flags and every header field to the info log. It is called when
	 * a task has no updates or when its descriptionKey cannot be parsed.
	 */
	private void logDebugState()
	{
		AppLogger.logInfo("uniqueId " + getUniqueId());
		AppLogger.logInfo("originalUniqueId " + getOriginalUniqueId());
		AppLogger.logInfo("dirty " + getDirty());
		AppLogger.logInfo("deletedFromDatabase " + isDeleted());
		AppLogger.logInfo("dtCached " + getDtCached());
		AppLogger.logInfo("dtLastActivity " + getDtLastActivity());
		AppLogger.logInfo("insertMode " + getInsertMode());
		AppLogger.logInfo("descriptionKey " + descriptionKey);
		AppLogger.logInfo("dtSent " + dtSent);
		AppLogger.logInfo("extraDetails " + extraDetails);
		AppLogger.logInfo("complete " + complete);
		AppLogger.logInfo("deleted " + deleted);
		AppLogger.logInfo("dtModified " + dtModified);
		AppLogger.logInfo("patientUniqueId " + patientUniqueId);
		AppLogger.logInfo("notifyOnSaveToServer " + notifyOnSave);
		AppLogger.logInfo("dtStart " + dtStart);
	}
	
	public DateTime getDtModified()
	{
		return this.dtModified;
	}
	
	/**
	 * Delegates to the current update's team check; a task without updates is never treated as
	 * assigned to the user's team.
	 */
	public boolean isAssignedToMyTeam()
	{
		TaskUpdate cr = getCurrentUpdate();
		
		if (cr!=null)
			return cr.isRecipientTeamMine();
		
		return false;
	}
	
	/**
	 * Looks up entity type 75 by the linked escalation id, and only when that id is set; otherwise
	 * it returns null without querying the database.
	 */
	public Escalation getLinkedEscalation()
	{
		String uniqueId = getEscalationId();
		
		if (ClinicalEntity.isUniqueIdUnset(uniqueId)==false)
			return ((Escalation) DatabaseService.getInstance().findEntityByUniqueId(75, uniqueId));
		
		return null;
	}
	
	/**
	 * The attribute key "TaskLinkedEscaltion" must stay identical to the one setEscalationDetail
	 * writes, or ids remapped by substituteIds would no longer be read back.
	 */
	public String getEscalationId()
	{
		if (getTaskTypeId()!=317L)
			return null;

		if (extraDetails==null)
			return null;
		
		return extraDetails.getAttributeValue("TaskLinkedEscaltion");
	}
	
	public String getLinkedScoringGroup()
	{
		if (getTaskTypeId()!=317L)
			return null;

		if (extraDetails==null)
			return null;
		
		return extraDetails.getAttributeValue("TaskLinkedScoringGroup");
	}
	
	/**
	 * Builds a new TaskScoringGroupResult from the TaskScoringGroupResult child on every call. It
	 * returns null when the type is not 317, when there are no extra details, or when that child
	 * is missing.
	 */
	public TaskScoringGroupResult getScoringGroupResult()
	{
		if (getTaskTypeId()==317L)
		{
			XmlTag extraDetails = this.extraDetails;
			
			if (extraDetails!=null)
			{
				XmlTag resultTag = extraDetails.findChild("TaskScoringGroupResult");
				
				if (resultTag==null)
					return null;
				
				TaskScoringGroupResult result = new TaskScoringGroupResult();
				result.load(resultTag);
				return result;
			}
		}
		
		return null;
	}
	
	public DateTime getDtStart()
	{
		return(this.dtStart);
	}
	
	/**
	 * The weak reference takes precedence, so once its patient has been collected this returns
	 * null even though the patient field is also null.
	 */
	public Patient getPatient()
	{
		if (weakPatient!=null)
			return(weakPatient.get());
		
		return patient;
	}
	
	/**
	 * In the patient app, known-code tasks treat the "Original Notification" update as the first
	 * one, whatever its position in the list.
	 */
	public TaskUpdate getFirstUpdate()
	{
		if (AppState.isPatientApp() && ReplyCodes.isKnownCode(getTaskTypeId()))
			return(findUpdateByStatus("Original Notification"));

		// Outside that case the oldest appended update is the first one.
		return(this.updates.first());
	}
	
	public XmlTag getExtraDetails()
	{
		return(this.extraDetails);
	}
	
	public boolean isGeneralTask()
	{
		return(getTaskTypeId() == 16L);
	}
	
	@Override
	public String getPatientUniqueId()
	{
		return(this.patientUniqueId);
	}
	
	/**
	 * The current update is the last one appended; every deadline, assignment and status query
	 * reads this one.
	 */
	public TaskUpdate getCurrentUpdate()
	{
		if (this.updates == null)
			Logger.logWarning("Updates vector is null for keyTask: " + getUniqueId());

		return (this.updates.peekLast());
	}

	@Override
	public DateTime getDate()
	{
		return(this.dtSent);
	}
	
	/**
	 * Returns the current update's recorded time. With no updates it logs the task state, reports
	 * the anomaly and returns DateTime.zeroDate() so that sorting and display can continue.
	 */
	public DateTime getLastUpdateDate()
	{
		TaskUpdate cr = getCurrentUpdate();
		
		if (cr==null)
		{
			logDebugState();
			AppLogger.reportMessage("Found a task without any task updates - Task UID: " + getUniqueId());
			return DateTime.zeroDate();
		}
		
		return cr.getRecorded();
	}
	
	/**
	 * Reads the status text of the current update, which is separate from the complete field that
	 * isComplete returns.
	 */
	public boolean isCompleted()
	{
		TaskUpdate cr = getCurrentUpdate();
		
		if (cr==null)
			return false;
		
		return (cr.getTaskStatus().equals("Completed"));
	}
	
	public String getLastUpdateText()
	{
		return(DateTime.formatDate(getLastUpdateDate()));
	}
	
	/**
	 * Type 309 is always launchable; type 308 is launchable only when its notification action is
	 * 4, and every other type is not launchable.
	 */
	public boolean isLaunchable()
	{
		if (getTaskTypeId() == 309L)
			return(true);
		if (getTaskTypeId() == 308L && getPatientNotificationAction() == 4)
			return(true);
		
		return(false);
	}
	
	public boolean isNotifyOnSaveToServer()
	{
		return(this.notifyOnSave);
	}
	
	/**
	 * Mirrors the current update's isSentToMe flag and returns false when there are no updates.
	 */
	public boolean hasUnsentUpdate()
	{
		TaskUpdate cr = getCurrentUpdate();
		
		if (cr==null)
			return false;
		
		return cr.isSentToMe();
	}
	
	/**
	 * A persisted task reads its count from the shared cache, keyed by unique id, and gets 0 when
	 * it has no entry. A task still in insert mode counts its in-memory list instead.
	 */
	public int getUpdateCount()
	{
		if (getInsertMode() == false)
			return getUpdateCountCache().getParsedIntOr(getUniqueId(), 0);
		else
			return this.updates.size();
	}
	
	/**
	 * Counts only the updates with content, stores that count under the task id, then serialises
	 * the whole shared map into record 11 and saves it. Tasks in insert mode are skipped.
	 */
	public void saveUpdateCount()
	{
		if (getInsertMode()==false)
		{
			int updateCount = getUpdatesWithSeen().size();
			
			MultiValueMap<String, String> map = getUpdateCountCache();
			
			map.put(getUniqueId(),  String.valueOf(updateCount));
			
			MiscellaneousRecord mr = AppState.findOrCreateInfo(11L);
			
			mr.setString(map.toDelimitedString());
			AppState.saveInfo(mr);
		}
	}

	@Override
	public SmartList<String> getItems(Patient p_patient)
	{
		// Two display columns: the description, then the translated word "Completed" or an empty
		// string, depending on the complete flag.
		SmartList<String> result = new SmartList<>();
		result.add(getDescription());
		result.add((complete)?("" + Localizer.translateSimple("Completed")):(""));
		
		return(result);
	}
	
	@Override
	public void writeFields(XmlTag xml, boolean forClientServerMessage)
	{
		// This diagnostic runs only in dev or coder mode; writing still continues afterwards, even
		// when there are no updates.
		if((AppState.isDevEnvironment() || AppState.isCoderMode()) && CollectionUtils.isNullOrEmpty(this.updates))
		{
			Logger.logWarning(
				"Trying to write out a task without any updates. (Next stacktrace is when the task was created). TaskUniqueId = " + getUniqueId() + ", IsForClientServerMessage = " +
				forClientServerMessage + ", Dirty = " + getDirty() + ", DescriptionKey = " + this.descriptionKey + ", DtSent = " + this.dtSent);
			Logger.logError(this.creationStack);
		}
		xml.setAttribute("Description", this.descriptionKey);
		xml.setDateTimeIfPresent("Sent", this.dtSent);
		xml.setYesFlag("Finished", this.complete);
		xml.setYesFlag("Deleted", this.deleted);
		xml.setDateTimeIfPresent("DtModified", this.dtModified);
		xml.setAttribute("PatientUniqueId", this.patientUniqueId);
		xml.setYesFlag("Notify", this.notifyOnSave);
		xml.setDateTimeIfPresent("DtStart", this.dtStart);
		xml.setByteRange("Flag", this.flag, (byte) 0);

		// The patient child is written only while getPatient still returns a live object, so a
		// weakly held patient that has been collected is left out.
		Patient patient = getPatient();

		if (patient != null)
			xml.addChildTag(patient.toXmlElement());

		if (this.extraDetails != null)
			xml.addChildTag(this.extraDetails.resolve());

		// Updates are written after the patient and extra details and in list order, so readFields
		// rebuilds them in the same first-to-current order.
		int updatesSize = this.updates.size();

		for (int count = 0; count < updatesSize; count++)
			xml.addChildTag((this.updates.get(count)).toRecord(forClientServerMessage));
	}
	
	/**
	 * Uses the recipient organisation name of the first update, or of the original notification
	 * update in the patient app for known codes.
	 */
	public String getRecipientName()
	{
		TaskUpdate eu = getFirstUpdate();
		
		if (eu==null)
			return null;
		
		return(eu.getRecipientOrgName(this));
	}
	
	/**
	 * Returns the sender organisation name of the first update rather than its recipient.
	 */
	public String getRecipientDescription()
	{
		TaskUpdate eu = getFirstUpdate();
		
		if (eu==null)
			return null;
		
		return(eu.getSenderOrgName(this));
	}
	
	/**
	 * Returns -1 rather than 0 when every task and notification has been seen, following
	 * countUnseen.
	 */
	public static int countUnseenTasks()
	{
		return(countUnseen(getAllTasks()));
	}
	
	/**
	 * Calls complete on each cached task whose template matches, so each one gets a "Completed"
	 * update and is saved individually.
	 */
	public static void completeTasksByTemplate(String templateUniqueId)
	{
		SmartList<ClinicalTask> tasks = getTasksByTemplate(templateUniqueId);
		
		for (int count = 0; count < tasks.size(); count++)
			tasks.get(count).complete();
	}
	
	/**
	 * Matches exact, case-sensitive filter strings. "Have a deadline" and "Has a Deadline" behave
	 * differently: only the second also requires the task to be assigned to the user or their
	 * groups.
	 */
	public boolean matchesFilter(String filter)
	{
		if (filter.equals("Only me") == true)
			return(isAssignedToMe());
		else if (filter.equals("My group(s)") == true)
			return(isMyGroupTask());
		else if (filter.equals("My team(s)") == true)
			return(isAssignedToMyTeam());
		else if (filter.equals("All") == true)
			return(true);
		else if (filter.equals("Have a deadline") == true)
			return(hasDeadline() == true);
		else if (filter.equals("Has a Deadline") == true)
			return((isAssignedToMe() == true || isMyGroupTask() == true) && (hasDeadline() == true));
		else if (filter.equals("Me or my group(s)") == true)
			return(isAssignedToMe() == true || isMyGroupTask() == true);
		else if (filter.equals("Due today") == true)
			return((isAssignedToMe() == true || isMyGroupTask() == true) && (isDueToday() == true));
		else if (filter.equals("Due tomorrow") == true)
			return((isAssignedToMe() == true || isMyGroupTask() == true) && (isDueTomorrow() == true));
		else if (filter.equals("Overdue") == true)
			return((isAssignedToMe() == true || isMyGroupTask() == true) && (isOverdue() == true));
		else if (filter.equals("Updated by me") == true)
			return(isUpdatedByMe() == true);
		else if(filter.equals("Group") == true)
		{
			//"Group" filters should only ever be used via getFilteredTasks(filter, group)
			AppLogger.reportMessage("This should not happen as filter groups should be filtered using getFilteredTasks(String filter, String group)");
			// Returns true after reporting, so the task stays visible instead of being hidden.
			return(true);
		}
		else if (filter.equals("Created by me") == true)
			return(isCreatedByMe() == true);
		else if (filter.equals("Me or my teams") == true)
			return(isAssignedToMe() == true || isAssignedToMyTeam() == true);
		// Any unrecognised filter is reported, and the method then falls through to returning
		// true.
		AppLogger.reportMessage("Unnexpected filter " + filter);

		return(true);
	}

	/**
	 * Due checks read the current update's deadline; a missing deadline never counts as due today,
	 * due tomorrow or overdue.
	 */
	private boolean isDueToday()
	{
		DateTime dt = getDueDate();
		
		if (dt==null)
			return(false);

		return(dt.isToday());
	}
	
	private boolean isDueTomorrow()
	{
		DateTime dt = getDueDate();
		
		if (dt==null)
			return(false);

		DateTime today = DateTime.today();
		// Moves the today value on by one day in place, so isOnDay then compares against
		// tomorrow's date.
		today.addDays(1);
		return(dt.isOnDay(today));
	}
	
	private boolean isOverdue()
	{
		DateTime dt = getDueDate();
		
		if (dt==null)
			return(false);

		return(DateTime.isInPast(dt));
	}

	/**
	 * Open tasks only: appends a "Seen" update addressed to the user, with neither the complete
	 * nor the deleted flag set, and saves it. Each call adds one more Seen update.
	 */
	@Override
	public void refresh()
	{
		if (!isOpen())
			return;
		
		sendUpdate("Seen", Localizer.translateSimple("Seen"), false, false, false);
	}
	
	/** Resetting a task marks it seen, as refresh does. */
	@Override
	public void reset()
	{
		refresh();
	}
	
	@Override
	public boolean isOnline()
	{
		return(false);
	}
	
	@Override
	public boolean isSynchronised()
	{
		return(false);
	}
	
	/** The highest table version scrollTo migrates to. */
	@Override
	public int getVisibleCount()
	{
		return(3);
	}
	
	/**
	 * Counts the entries whose isSeen is false and maps a count of zero to -1. For example, three
	 * tasks with two unseen give 2, while three seen tasks give -1.
	 */
	public static int countUnseen(SmartList<? extends Dated> p_tasks)
	{
		int countUnseen = 0;
		
		for (int count = 0; count < p_tasks.size(); count++)
		{
			Dated task = p_tasks.get(count);
			
			if (task.isSeen() == false)
				countUnseen++;
		}
		
		return ((countUnseen > 0) ? (countUnseen) : (-1));
	}
	
	@Override
	public SmartList<String> getSearchFields()
	{
		// The only search field is the event key, "uniqueId:dtModified".
		String uniqueId = getEventKey();
		
		SmartList<String> result = new SmartList<>();
		result.add(uniqueId);
		return(result);
	}
	
	public void addUpdate(String p_subject, String text, boolean complete, boolean deleted, String addPatient, boolean notify, String createdByEntity, String toGroups, DateTime deadline, boolean appNotification, boolean moveOwnership, Patient setPatient)
	{
		// Passes an empty file list and a null organisation, so addRecipients falls back to the
		// sender's own organisation as the recipient.
		addUpdateDetailed(p_subject, text, complete, deleted, addPatient, notify, createdByEntity, toGroups, deadline, appNotification, moveOwnership, setPatient, new SmartList<>(), null);
	}
	
	/**
	 * An unset patient id gives an empty string. A cache miss queues a PatientNameCacheTask for
	 * just this id and returns a translated "Unknown patient"; a later call finds the name once
	 * that job has filled the cache.
	 */
	public String getPatientName()
	{
		if (ClinicalEntity.isUniqueIdUnset(this.patientUniqueId))
			return("");

		PersonName clientDetails = PatientDetailsCache.getCachedDetails(this.patientUniqueId);

		if (clientDetails == null)
		{
			Logger.logWarning("Trying to get the patient name that I haven't cached. Task [" + getUniqueId() + "] Patient [" + this.patientUniqueId + ']');
			SmartList<String> ids = SmartList.singleton(this.patientUniqueId);

			PatientNameCacheTask job = new PatientNameCacheTask(ids);
			JobQueue.getInstance().addJob(job);
			return Localizer.translateSimple("Unknown patient");
		}

		return (clientDetails.getFullName());
	}
	
	/**
	 * The addPatient argument is stored as the new update's task status, and createdByEntity and
	 * toGroups are passed to addRecipients as the recipient type and target. The complete and
	 * deleted arguments overwrite the task's flags on every call.
	 */
	public void addUpdateDetailed(String p_subject, String text, boolean complete, boolean deleted, String addPatient, boolean notify, String createdByEntity, String toGroups, DateTime deadline, boolean appNotification,
		boolean moveOwnership, Patient setPatient, SmartList<? extends StoredRecord> files, Organisation p_organisation)
	{
		DateTime timeStamp = DateTime.now();
		
		// Only app notifications stamp the sent and modified times, attach a patient copy and
		// build the description key.
		if (appNotification)
		{
			setDtSent(timeStamp);
			setDtModified(timeStamp);
			
			if (setPatient != null)
			{
				setPatient(setPatient);
				// Replaces the attached patient with a copy built from its XML, unless it is a
				// stub, before its id is recorded.
				this.ensurePatientCopy();
				setPatientUniqueId(setPatient.getUniqueId());
			}
			
			// A blank key defaults to the general type, "TaskDesc_16".
			if (StringUtils.isBlank(this.descriptionKey))
				this.descriptionKey = "TaskDesc_16";
			
			if (this.descriptionKey.startsWith("TaskDesc_16"))
			{
				if (StringUtils.isEmpty(p_subject))
					p_subject = "Miscellaneous";
				// For example, "TaskDesc_16" with subject "Bloods" becomes "TaskDesc_16_Bloods",
				// and reference data maps that key to "Bloods", which getDescription then returns.
				// An empty subject becomes "Miscellaneous".
				this.descriptionKey += '_' + p_subject;
				saveReferenceValue(this.descriptionKey, p_subject);
			}
			else
			{
				if (!StringUtils.isBlank(p_subject))
					Logger.logWarning("Trying to set a subject on a non-internal task. This subject will not be saved. Subject: " + p_subject + ". DescriptionKey: " + this.descriptionKey + ". Task: " + getUniqueId());
			}
		}
				
		TaskUpdate eu = new TaskUpdate();
		// Each update gets its own unique id and the same timestamp that was used for dtSent and
		// dtModified above.
		eu.generateUniqueId();
		eu.setRecorded(timeStamp);
		eu.setText(text);
		addRecipients(eu, moveOwnership, setPatient, createdByEntity, toGroups, p_organisation);
		
		// A non-null deadline goes through DateTime.copyOf; a null deadline is stored as null, so
		// the update has no due date.
		if (deadline!=null)
			eu.setDeadline(DateTime.copyOf(deadline));
		else
			eu.setDeadline(deadline);
		
		eu.setTaskStatus(addPatient);
		
		// Sets dtStart when the status moves away from "Not Started" and clears it when it moves
		// back.
		updateStatusDates(addPatient);
		
		eu.addAttachmentsFrom(files);
		// Both the update and the task are marked dirty so the next save sends the new update.
		eu.setDirty(true);
		
		getUpdates().add(eu);
		
		setComplete(complete);
		setDeleted(deleted);
		
		setDirty(true);
		
		// The task is queued on the patient only when it has a patient id and a patient object was
		// supplied.
		if (!StringUtils.isEmpty(getPatientUniqueId()) && setPatient!=null)
			setPatient.addTaskToQueue(this);
		
		setNotifyOnSave(notify);
	}
	
	/**
	 * Falls back to action 1 when the type is not 308, when there are no extra details, or when
	 * the action attribute is absent or unparseable per getIntOr.
	 */
	public int getPatientNotificationAction()
	{
		if (getTaskTypeId()!=308L)
		{
			Logger.logWarning("Trying to get the patient notification action on a task which is not a patient notification.");
			return 1;
		}

		XmlTag details = getExtraDetails();
		
		if (details==null)
			return 1;
		
		return details.getIntOr("action", 1);
	}
	
	public void saveReferenceValue(String referenceUuid, String value)
	{
		ReferenceData2.setReference(referenceUuid, value);
	}

	public String getStoredValue(String uuid)
	{
		return ReferenceData2.getDescription(uuid);
	}

	/**
	 * Known codes show the original notification's text, or an empty string if that update is
	 * missing; other types show the current update's text.
	 */
	@Override
	public String getStatusText()
	{
		if (ReplyCodes.isKnownCode(getTaskTypeId()))
		{
			TaskUpdate eu = findUpdateByStatus("Original Notification");
			
			if (eu==null)
			{
				Logger.logWarning("Task does not have an original update, this should not happen. Task: " + getUniqueId());
				return("");
			}
			
			return(eu.getText());
		}
		else
			return (getCurrentUpdate().getText());
	}
	
	@Override
	public void finish()
	{
		// Appends a "Deleted" update, addressed to the sender, with the deleted flag set, and
		// saves the task.
		sendUpdate("Deleted", Localizer.translateSimple("Deleted"), true, false, true);
	}
	
	/**
	 * Builds a minimal StaffRole whose surname is the reference-data value stored under
	 * "StaffMemberName_<id>"; returns null when no such entry exists.
	 */
	public StaffRole findStaffMember(String id)
	{
		String name = getStoredValue("StaffMemberName_" + id);

		if (name != null)
		{
			PersonName2 newStaffName = new PersonName2();
			newStaffName.setSurname(name);
			StaffRole member = new StaffRole();
			member.setPerson(newStaffName);
			return (member);
		}

		return (null);
	}
	
	public boolean isRequestType()
	{
		return(ReplyCodes.isRequestTypeCode((int) getTaskTypeId()));
	}
	
	/**
	 * Returns rows newest first, each holding the HTML header and the plain text of one update.
	 * Returns null, with updateTexts left empty, when there are no updates.
	 */
	@Override
	public SmartList<SmartList<String>> getNestedItems(Patient p_patient)
	{
		updateTexts = new SmartList<>();
		
		if (CollectionUtils.isNullOrEmpty(this.updates))
			return null;

		SmartList<SmartList<String>> rval = new SmartList<>();
		
		int updatesLength = this.updates.size() - 1;
		
		for (int count = updatesLength; count >= 0; count--)
		{
			TaskUpdate eu = this.updates.get(count);
			
			String html = buildUpdateHtml(eu);
			String text = eu.getText();

			SmartList<String> args = new SmartList<>();
			args.add(html);
			args.add(text);
				
			updateTexts.add("%1;%3");
			rval.add(args);
		}
		
		return(rval);
	}
	
	/**
	 * Returns {name, type} in that order. The precedence is: assigned to the current user, then an
	 * active staff member, then a group found in the user's group preference (item type 4), then a
	 * team, and otherwise unassigned with the user name.
	 */
	public String[] getRecipientTypeAndName()
	{
		TaskUpdate cr = getCurrentUpdate();
		String newAssignedStaffId = cr.getStaffAssignedId();
		String newGroupAssigned = cr.getGroupAssigned();
		String newTeamAssigned = cr.getRecipientTeam();
		
		Preference2 pref = AppState.findItemByType(4L);
		ArrayList<String> userGroups = null;
		
		if (pref != null)
			userGroups = pref.getStringListValues();

		StaffRole staffMember = AppState.getCurrentStaffMember();
		
		StaffRole newAssignedStaff = null;
		if (!StringUtils.isBlank(newAssignedStaffId))
			newAssignedStaff = StaffRole.getByUniqueId(newAssignedStaffId);
		
		Team newAssignedTeam = null;
		if (!StringUtils.isBlank(newTeamAssigned))
			newAssignedTeam = Team.findByUniqueId(newTeamAssigned.replaceAll("Team_", ""));
		
		String recipientType;
		String newAssignedName;
		
		if (!StringUtils.isEmpty(newAssignedStaffId) && staffMember.getUniqueId().equals(newAssignedStaffId))
		{
			recipientType = "Me";
			newAssignedName = "ME";
		}
		else if (newAssignedStaff!=null && newAssignedStaff.isCurrent())
		{
			recipientType = "Staff member";
			newAssignedName = newAssignedStaffId;
		}
		else if (!StringUtils.isEmpty(newGroupAssigned) && userGroups != null && userGroups.contains(newGroupAssigned))
		{
			recipientType = "User group";
			newAssignedName = newGroupAssigned;
		}
		else if (newAssignedTeam!=null)
		{
			recipientType = "Team";
			newAssignedName = newTeamAssigned;
		}
		else
		{
			recipientType = "Unassigned";
			newAssignedName = AppState.getUserName();
		}

		return(new String[] {newAssignedName, recipientType});
	}
	
	@Override
	public void applyData(XmlTag record)
	{
		processXml(record);
	}
	
	/**
	 * Resolves the other party of a status-code conversation for the foreground patient. The order
	 * is: assigned group as a UnitLabel, then a team found on the patient or built from the
	 * update's team name, then a staff member, and finally the organisation itself.
	 */
	public LabelledCode getRecipientContact()
	{
		if (ReplyCodes.isStatusCode(getTaskTypeId())==false)
		{
			Logger.logWarning("Trying to find the recipient of a patient app conversation that... isn't a patient app conversation?");
			return null;
		}
		
		Patient p = Session.getForegroundPatient();
		if (p==null)
		{
			Logger.logWarning("Trying to find the recipient of a patient app conversation, but I don't have a patient available to do this?");
			return null;
		}
		
		TaskUpdate update = getFirstUpdate();
		if (update==null)
		{
			Logger.logWarning("Trying to find the recipient of a patient app conversation, but I don't have the first update?");
			return null;
		}
		
		String recipientKey = update.getRecipientOrgId();
		
		// When the first update was addressed to this user, the sender organisation is used
		// instead, so the result is always the other side of the conversation.
		if(recipientKey.equals(AppState.getUserName()))
			recipientKey = update.getSenderOrgId();
		
		Organisation recipient = p.findOrganisation(recipientKey);
		
		String group = update.getGroupAssigned();
		
		if (!StringUtils.isBlank(group))
			return new UnitLabel(recipient, group);
		
		String teamId = update.getRecipientTeam();
		if (!StringUtils.isBlank(teamId))
		{
			Team team = p.findTeam(teamId);
			
			if (team!=null)
				return team;
			else
			{
				String teamName = update.getTeamName(this);
				if (!StringUtils.isBlank(teamName))
				{
						team = new Team();
						team.setUniqueId(teamId);
						team.setName(teamName);
						team.setOrg(recipient);
						return team;
				}
			}
		}
		
		String staffId = update.getStaffAssignedId();
		
		// An unassigned staff slot, or one pointing at this user, falls back to the staff member
		// who created the first update.
		if (StringUtils.isBlank(staffId) || staffId.equals(AppState.getStaffUniqueId()))
			staffId = update.getCreatedByStaffId();
		
		if (!StringUtils.isBlank(staffId))
		{
			StaffRole staff = p.findRole(staffId);
			
			// When the patient record lacks this role, a name-only role is built from reference
			// data, and it still gets the organisation attached.
			if (staff==null)
				staff = findStaffMember(staffId);

			if (staff!=null)
				staff.setOrganisation(recipient);
			return staff;
		}
		
		return recipient;
	}
	
	/**
	 * Resubmits the current update's status, recipient and deadline with new text, passing no
	 * patient and no files, through the same validation as saveUpdate.
	 */
	public boolean saveUpdateAs(String text)
	{
		DateTime deadline = getDueDate();
		boolean dueDate = DateTime.isSet(deadline);
		TaskUpdate eu = getCurrentUpdate();
		String taskStatus = eu.getTaskStatus();
		LabelledCode recipient = eu.getRecipientTarget();
		String recipientType = TaskUpdateScreen.recipientTypeOf(recipient);
		String newGroupAssigned = TaskUpdateScreen.groupIdOf(recipient);
		String newTeamAssigned = TaskUpdateScreen.teamIdOf(recipient);
		String newAssignedStaffId = TaskUpdateScreen.staffIdOf(recipient);
		Organisation newOrg = TaskUpdateScreen.recipientUserOf(recipient);
		SmartList<? extends StoredRecord> p_files = new SmartList<>();
		
		return(ClinicalTask.saveUpdate(this, dueDate, deadline, null, taskStatus, text, p_files, recipientType, newGroupAssigned, newTeamAssigned, newAssignedStaffId, newOrg));
	}
	
	/**
	 * Valid when the patient is absent or enabled and the first update records a creating staff
	 * member; addRecipients checks this before addressing a reply to the sender.
	 */
	public boolean isSenderRecipientValid(Patient p_patient)
	{
		TaskUpdate firstUpdate = getFirstUpdate();
		
		String staffCreated = firstUpdate.getStaffCreated();
		
		return((p_patient == null || p_patient.isEnabled()==true) && !StringUtils.isEmpty(staffCreated));
	}
	
	/**
	 * Returns the sender organisation name of the original notification update of the given task,
	 * not its text.
	 */
	public String getOriginalNotificationText(ClinicalTask task)
	{
		TaskUpdate eu = task.findUpdateByStatus("Original Notification");
		return(eu.getSenderOrgName(task));
	}
	
	@Override
	public String getSummary()
	{
		return(getOriginalNotificationText(this));
	}
	
	@Override
	public CachedDataSummary getQuery()
	{
		return(new SendTaskScreen(this));
	}
	
	/**
	 * After the base remapping, rewrites the escalation id inside extraDetails and lets each
	 * update remap its own ids.
	 */
	@Override
	public void substituteIds(HashMap<String, String> p_idMapping)
	{
		super.substituteIds(p_idMapping);
		
		String escalationId = getEscalationId();
		if (StringUtils.isEmpty(escalationId)==false)
			setEscalationDetail(ClinicalEntity.substituteUniqueId("Escalation", escalationId, p_idMapping));
		
		for (int count = 0; count < this.updates.size(); count++)
			this.updates.get(count).substituteIds(p_idMapping);
	}
	
	private void setEscalationDetail(String uniqueId)
	{
		this.extraDetails.setAttribute("TaskLinkedEscaltion", uniqueId);
	}

	public DateTime getDueDate()
	{
		TaskUpdate cr = getCurrentUpdate();
		
		if (cr!=null)
			return (cr.getDeadline());
		
		return(null);
	}
	
	public boolean hasDeadline()
	{
		return(getDueDate() != null);
	}
	
	/**
	 * Runs staged steps when location passes a threshold that where has not reached. Crossing 2
	 * queues patient-name caching, and crossing 3 re-saves all entities of type 5; only locations
	 * above 3 reach the superclass. For example, scrollTo(1, 4) runs both steps and delegates,
	 * while scrollTo(2, 3) runs only the second step.
	 */
	@Override
	public void scrollTo(int where, int location)
	{
		if (where < 2 && location >= 2)
		{
			ExtendedHashSet patientIds = ExtendedHashSet.mapToSet(StorableCache.getArs(), RefreshableScreen.PATIENT_ID_EXTRACTOR);
			if (!CollectionUtils.isNullOrEmpty(patientIds))
				JobQueue.getInstance().addJob(new PatientNameCacheTask(patientIds));
		}
		if (where < 3 && location >= 3)
		{
			SmartList stuff = DatabaseService.getInstance().getEntitiesByType(5);
			if (!CollectionUtils.isNullOrEmpty(stuff))
				DatabaseService.getInstance().saveEntities(stuff);
		}
		if (location > 3)
			super.scrollTo(where, location);
	}
	
	public boolean isAssignedToMe()
	{
		TaskUpdate cr = getCurrentUpdate();
		
		if (cr==null)
			return false;
		
		return(cr.isStaffAssigned());
	}
	
	private boolean isCreatedByMe()
	{
		return(getFirstUpdate().isCreatedByStaff());
	}
	
	public boolean isMyGroupTask()
	{
		TaskUpdate cr = getCurrentUpdate();
		
		if (cr==null)
			return false;
		
		return(cr.isGroupAssignedToUser());
	}
	
	/**
	 * Does nothing until database id 2 exists. Otherwise it finds the task among the cached tasks
	 * and refreshes it, which adds a Seen update only if the task is open.
	 */
	public static void markSeenByUniqueId(String uniqueId)
	{
		if (DatabaseService.getInstance().hasDatabaseId(2)==false)
			return;

		ClinicalTask task = ClinicalEntity.findByUniqueId(uniqueId, StorableCache.getArs());
		
		if(task!=null)
			task.refresh();
	}

	/**
	 * Resets only the unseen entries, so entries already seen do not gain another update.
	 */
	public static void markAllSeen(SmartList<Dated> p_tasks)
	{
		for (int count = 0; count < p_tasks.size(); count++)
		{
			Dated task = p_tasks.get(count);
			
			if (task.isSeen() == false)
				task.reset();
		}
	}

	/**
	 * Merges cached tasks with known type codes and all Notification2 items, then sorts them with
	 * Dated.DATE_ORDER using the reverse flag.
	 */
	public static SmartList<Dated> getAllTasks()
	{
		SmartList<Dated> result = new SmartList<>();

		SmartList<ClinicalTask> all = StorableCache.getSortedArs();

		for (int count = 0; count < all.size(); count++)
		{
			ClinicalTask pxTask = all.get(count);
			
			if (ReplyCodes.isKnownCode(pxTask.getTaskTypeId()))
				result.add(pxTask);
		}
		
		result.addAll(Notification2.loadAll());
		
		result.sortAndMaybeReverse(Dated.DATE_ORDER, true);
		
		return(result);
	}
	
	/**
	 * Keeps the input order and matches the parsed type exactly.
	 */
	public static SmartList<ClinicalTask> filterByType(long taskTypeId, SmartList<ClinicalTask> p_allTasks)
	{
		SmartList<ClinicalTask> allFiltered = new SmartList<>();
		
		int allTasksSize = p_allTasks.size();
		
		for (int count = 0; count < allTasksSize; count++)
		{
			ClinicalTask candidate = p_allTasks.get(count);
			
			if (candidate.getTaskTypeId() == taskTypeId)
				allFiltered.add(candidate);
			
		}
		
		return(allFiltered);
	}
	
	/**
	 * Compares the given id against each task's patient id with equals, keeping the input order.
	 */
	public static SmartList<ClinicalTask> filterByPatient(SmartList<ClinicalTask> p_allTasks, String patientUniqueId)
	{
		SmartList<ClinicalTask> allFiltered = new SmartList<>();
		
		int allTasksSize = p_allTasks.size();
		
		for (int count = 0; count < allTasksSize; count++)
		{
			ClinicalTask candidate = p_allTasks.get(count);
			
			if (patientUniqueId.equals(candidate.getPatientUniqueId()))
				allFiltered.add(candidate);
			
		}
		
		return(allFiltered);
	}
	
	public static SmartList<ClinicalTask> getTasksOfType(long taskTypeId)
	{
		return(filterByType(taskTypeId, StorableCache.getSortedArs()));
	}
	
	/**
	 * Reads the patient's raw task list and casts each element to ClinicalTask, keeping those that
	 * are not complete and have the requested type.
	 */
	public static SmartList<ClinicalTask> getIncompleteTasksOfType(Patient p_patient, long taskTypeId)
	{
		ArrayList tasks = p_patient.getTaskList();
		SmartList<ClinicalTask> result = new SmartList<>();
		
		int tasksSize = tasks.size();
		
		for (int count = 0; count < tasksSize; count++)
		{
			ClinicalTask candidate = (ClinicalTask) tasks.get(count);
			
			if (!candidate.isComplete() && candidate.getTaskTypeId() == taskTypeId)
				result.add(candidate);
		}
		
		return(result);
	}
	
	public String getDescriptionKey()
	{
		return(this.descriptionKey);
	}
	
	public static SmartList<ClinicalTask> getTasksByTemplate(String uniqueId)
	{
		SmartList<ClinicalTask> result = new SmartList<>();
		
		SmartList<ClinicalTask> taskVector = StorableCache.getSortedArs();
		
		for (int count = 0; count < taskVector.size(); count++)
		{
			ClinicalTask candidate = taskVector.get(count);
			
			if (candidate.matchesEntity(uniqueId))
				result.add(candidate);
		}
		
		return(result);
	}
	
	/**
	 * Non-launchable tasks never match, which also keeps getTemplateUniqueId() from returning null
	 * here.
	 */
	public boolean matchesEntity(String uniqueId)
	{
		if (isLaunchable()==false)
			return(false);
		
		return(getTemplateUniqueId().equals(uniqueId));
	}
	
	/**
	 * Looks up the text stored under descriptionKey in reference data and returns an empty string
	 * when nothing is stored.
	 */
	public String getDescription()
	{
		String description = getStoredValue(this.descriptionKey);
		
		return(description == null ? "" : description);
	}
	
	/**
	 * Keeps only the updates whose hasContent is true; saveUpdateCount stores the size of this
	 * list.
	 */
	public SmartList<TaskUpdate> getUpdatesWithSeen()
	{
		SmartList<TaskUpdate> updatesWithContent = new SmartList<>();

		SmartList<TaskUpdate> updates = getUpdates();
		for (int count = 0; count < updates.size(); count++)
		{
			TaskUpdate update = updates.get(count);

			if (update.hasContent())
				updatesWithContent.add(update);
		}
		return updatesWithContent;
	}
	
	/**
	 * Collects the updates still flagged dirty, in list order.
	 */
	public SmartList<TaskUpdate> getDirtyUpdates()
	{
		SmartList<TaskUpdate> dirtyUpdates = new SmartList<>();

		SmartList<TaskUpdate> updates = getUpdates();
		int updatesSize = updates.size();
		for (int count = 0; count < updatesSize; count++)
		{
			TaskUpdate update = updates.get(count);

			if (update.getDirty())
				dirtyUpdates.add(update);
		}
		return dirtyUpdates;
	}
	
	/**
	 * For example, id "abc" gives "abc:" followed by the string form of dtModified, or "abc:null"
	 * when dtModified is null.
	 */
	public String getEventKey()
	{
		return(buildTaskId(getUniqueId(), this.dtModified));
	}

	public void launch()
	{
		long taskType = getTaskTypeId();
		
		// Launchable tasks open the latest version of their template and then refresh, which marks
		// them seen. If the template is absent, a message is shown instead.
		if (isLaunchable()==true)
		{
			Template launchMe = Template.findLatestVersion(getTemplateUniqueId());
			if (launchMe!=null)
			{
				launchMe.launch();
				refresh();
			}
			else
				Dialogs.showLegacyShort("You cannot launch this survey as it has not yet been downloaded.");
		}
		else if (taskType == 308L)
			handleNotificationAction();
		else if (taskType == 317L)
			AppFacade.openLogin();
		else if (taskType == 334L)
		{
			// The screen is pushed first, then the task is completed with a Completed update that
			// is saved.
			ScreenRouter.push(new FamilyScreen());
			complete();
		}
		else if (taskType == 335L)
			PatientMergeRequest.mergePatients(this);
	}

	/**
	 * Action 5 opens the params as a URL and action 6 opens account linking. Actions 10 and 11
	 * open a goal, by goal-method id or by goal id, and then complete the task even when the goal
	 * lookup fails. Any other action does nothing.
	 */
	private void handleNotificationAction()
	{
		int action = getPatientNotificationAction();
	
		if (action == 5)
		{
			String url = getNotificationParams();
			
			AppFacade.getController().launchApp(url, null, true);
		}
		else if (action == 6)
			ScreenRouter.push(new LinkAccountScreen());
		else if (action == 10)
		{
			openGoalFromNotification(getNotificationParams());
			complete();
		}
		else if (action == 11)
		{
			openGoal(getNotificationParams());
			complete();
		}
	}
	
	/**
	 * Resolves the goal method with the given id from the background patient; when it is not
	 * found, the goal cache is cleared and an error dialog is shown.
	 */
	private void openGoalFromNotification(String goalUniqueId)
	{
		Patient back = Session.getBackgroundPatient();
		
		GoalMethod method = SmartList.filterEquals(back.getGoalMethods(), goalUniqueId, ClinicalEntity.uniqueIdExtractor).getSingleOrNull();
		
		if(method==null)
		{
			ActionRegistry.ITEM_BF.clearGoalCache();
			Dialogs.showLegacyShort("There was an error downloading new goals. Please check you are online, and then refresh this screen.");
		}
		else
		{
			openGoal(method.getGoalUid());
		}
	}
	
	private void openGoal(String goalUniqueId)
	{
		Screen ds = ScreenRouter.getCurrentScreen();

		// Already showing this goal
		if (ds instanceof GoalScreen == true && ((GoalScreen) ds).getGoal().getUniqueId().equals(goalUniqueId))
			return;

		Patient back = Session.getBackgroundPatient();

		Goal goal = SmartList.filterEquals(back.getGoals(), goalUniqueId, ClinicalEntity.uniqueIdExtractor).getSingleOrNull();
		
		if(goal==null)
		{
			ActionRegistry.ITEM_BF.clearGoalCache();
			Dialogs.showLegacyShort("There was an error downloading new goals. Please check you are online, and then refresh this screen.");
		}
		else
		{
			GoalScreen.openGoal(goal);
		}
	}
	
	/**
	 * A key that cannot be parsed logs the full task state and then rethrows, so every
	 * type-dependent method can throw NumberFormatException for such a key.
	 */
	public long getTaskTypeId()
	{
		try
		{
			return(TaskStatusUtils.parseTaskId(this.descriptionKey));
		}
		catch (NumberFormatException ex)
		{
			Logger.log("FAILED TO PARSE DESCRIPTION KEY, DUMP FOLLOWS:");
			this.logDebugState();
			throw ex;
		}
	}
	
	/**
	 * Returns an empty string when the type is not 308 or when there are no extra details.
	 */
	private String getNotificationParams()
	{
		if (getTaskTypeId()!=308L)
		{
			Logger.logWarning("Trying to get the patient notification parameters on a task which is not a patient notification.");
			return "";
		}

		XmlTag extraDetails = getExtraDetails();
		
		if (extraDetails==null)
			return "";
		
		return extraDetails.getAttribute("params", "");
	}
	
	/**
	 * Returns null when the task is not launchable. Type 308 uses its params as the template id,
	 * and type 309 reads the TemplateUniqueId attribute.
	 */
	@Override
	public String getTemplateUniqueId()
	{
		if(!isLaunchable())
			return null;
		
		if (getTaskTypeId()==308L)
		{
			return getNotificationParams();
		}
		
		return(getExtraDetails().getAttributeValue("TemplateUniqueId"));
	}

	/**
	 * Mirrors writeFields: it replaces the update list with one built from each Update child in
	 * document order, restores an embedded patient and imports any ReferenceData child into the
	 * global reference data.
	 */
	@Override
	public void readFields(XmlTag tag)
	{
		this.descriptionKey = tag.getAttributeOrEmpty("Description");
		this.dtSent = tag.getDateTimeAttrLegacy("Sent");
		this.complete = tag.getBooleanAttr("Finished");
		this.deleted = tag.getBooleanAttr("Deleted");
		this.dtModified = tag.getDateTimeAttrLegacy("DtModified");
		this.patientUniqueId = tag.getAttributeOrEmpty("PatientUniqueId");
		this.notifyOnSave = tag.getBooleanAttr("Notify");
		this.dtStart = tag.getDateTimeAttrLegacy("DtStart");
		this.flag = tag.getByteOr("Flag", (byte) 0);
		this.updates = new SmartList<>();
		ArrayList<XmlTag> updates = tag.getChildrenNamed("Update");
		int size = updates.size();
		for(int a=0;a<size; a++)
		{
			XmlTag update = updates.get(a);
			ClinicalEntity ur = new TaskUpdate();
			ur.processXml(update);
			this.updates.add((TaskUpdate)ur);
		}
		XmlTag patientTag = tag.getSingleChildNamed("Patient");
		if(patientTag!=null)
		{
			Patient p = new Patient();
			// The patient is flagged data-ready before its XML is processed and then attached
			// through setPatient, which applies the weak-reference rule.
			p.setDataReady(true);
			p.processXml(patientTag);
			setPatient(p);
		}
		
		this.extraDetails = XmlTag.resolveOf(tag.getSingleChildNamed("ExtraDetails"));
		
		XmlTag referenceTag = tag.getSingleChildNamed("ReferenceData");
		if (referenceTag != null)
		{
			// Importing here makes descriptions and staff names carried with the task resolvable
			// by getDescription and findStaffMember.
			ReferenceData2.importReferenceRecords(referenceTag);
		}
	}
	/**
	 * With no updates, the status reads "Not Started".
	 */
	public String getStatusName()
	{
		TaskUpdate cr = getCurrentUpdate();
		
		if (cr!=null)
			return(cr.getTaskStatus());
		else
			return("Not Started");
	}
	
	public SmartList<String> getIdList()
	{
		SmartList<String> idList = new SmartList<>();
		
		idList.add(getUniqueId());
		
		return idList;
	}
	
	/**
	 * Launches the task and returns true; any other Dated entity is left untouched and false is
	 * returned.
	 */
	public static boolean markSeen(Dated p_entity)
	{
		if (p_entity instanceof ClinicalTask)
		{
			ClinicalTask pxTask = (ClinicalTask) p_entity;
			
			pxTask.launch();
			
			return(true);
		}
		
		return(false);
	}

	public void complete()
	{
		// Appends a "Completed" update with the complete flag set, addressed to the sender, and
		// saves the task.
		sendUpdate("Completed", Localizer.translateSimple("Completed"), false, true, true);
	}
	
	/**
	 * The arguments arrive as (deleted, complete) but are passed to addUpdate as (complete,
	 * deleted). The atType value becomes the recipient type, the deadline is set to now, and
	 * appNotification is false, so descriptionKey is left unchanged.
	 */
	public void sendUpdate(String status, String text, boolean deleted, boolean complete, boolean atSender)
	{
		DateTime now = DateTime.currentTime();
		String atType;
		String atTarget;
		
		if (atSender)
		{
			atType = "Sender";
			atTarget = "SENDER";
		}
		else
		{
			atType = "Me";
			atTarget = "ME";
		}
		
		addUpdate("Miscellaneous", text, complete, deleted, status, false,
			atType, atTarget, now, false, false, getPatient());
		// Each call persists the task at once through SaveEntityJob.
		SaveEntityJob.save(this);
	}
	
	/**
	 * A blank status changes nothing. Any status other than "Not Started" sets dtStart to now only
	 * if it is unset, while "Not Started" clears it. For example, "Started" stamps it, a later
	 * "Completed" keeps it, and returning to "Not Started" resets it.
	 */
	public void updateStatusDates(String newStatus)
	{
		if (StringUtils.isBlank(newStatus))
			return;

		// When task becomes started
		boolean isStarted = !newStatus.equals("Not Started");
		
		DateTime dtStart = getDtStart();
		// A null start date is replaced by an unset date so the isZero test can be applied.
		if (dtStart == null)
			dtStart = DateTime.unsetDate();

		if (isStarted && dtStart.isZero())
			setDtStart(DateTime.now());
		else if (!isStarted)
			setDtStart(DateTime.unsetDate());
	}
	
	/**
	 * Returns a hint for launchable, 308, 317, 334 and 335 tasks and an empty string for every
	 * other type.
	 */
	@Override
	public String getLinkText()
	{
		long taskType = getTaskTypeId();
		boolean launchable = isLaunchable();
		String hint = "";
		
		if (launchable)
		{
			String surveyHint = Localizer.translateSimple("Tap to launch survey");
			Template template = Template.findLatestVersion(getTemplateUniqueId());
			// Templates that allow online consultation get a consultation hint instead of the
			// survey hint.
			hint = (template != null && template.canSubmitOnlineConsultation()) ? Localizer.translateSimple("Tap to start Online Consultation") : surveyHint;
		}
		else if (taskType == 308L)
		{
			if (getPatientNotificationAction() == 5)
				hint = Localizer.translateSimple("Tap to launch URL");
			else if (getPatientNotificationAction() == 6)
				hint = Localizer.translateSimple("Link Account");
			
			// Actions 10 and 11 override any earlier hint with the goal hint.
			if (getPatientNotificationAction() == 10 || getPatientNotificationAction() == 11)
				hint = Localizer.translateSimple("Tap to view goal");
		}
		else
		{
			if (taskType == 317L)
				return Localizer.translateSimple("View Escalation");
			if (taskType == 334L)
				return Localizer.translateSimple("View Request");
			if (taskType == 335L)
				return Localizer.translateSimple("Action");
		}
		
		return(hint);
	}
	
	public DateTime getDtEvent()
	{
		return(this.dtSent);
	}
	
	public DateTime getDtEventCreation()
	{
		return(this.dtSent);
	}
	
	@Override
	public boolean isSeen()
	{
		//If a task has not been marked as seen, it is still unread
		return(findUpdateByStatus("Seen") != null);
	}
	
	/**
	 * A linear search that returns the first update matching the id, or null.
	 */
	public TaskUpdate findUpdateById(String taskUpdateId)
	{
		for (int i = 0; i < this.updates.size(); i++)
		{
			TaskUpdate taskUpdate = this.updates.get(i);
			if (taskUpdate.matchesId(taskUpdateId))
				return(taskUpdate);
		}
		
		return(null);
	}
	
	/**
	 * Returns the earliest update carrying the status; the comparison is exact and case-sensitive.
	 */
	public TaskUpdate findUpdateByStatus(String status)
	{
		for (int i = 0; i < this.updates.size(); i++)
		{
			TaskUpdate taskUpdate = this.updates.get(i);
			
			if (taskUpdate.getTaskStatus().equals(status))
				return(taskUpdate);
		}
		
		return(null);
	}
	
	public String getStatusDisplayName()
	{
		return(TaskStatusUtils.getStatusDisplayName(getStatusName()));
	}
	
	/** Lists show a task under its text: that of the original notification, or the latest update's. */
	@Override
	public String getDisplayName()
	{
		return(getStatusText());
	}
	
	@Override
	public ClinicalEntity newEmptyInstance()
	{
		return(new ClinicalTask());
	}
	
	/**
	 * Open means neither marked deleted nor flagged complete; refresh only acts on open tasks.
	 */
	public boolean isOpen()
	{
		return(isMarkedDeleted() == false && isComplete()==false);
	}
	
	@Override
	public boolean hasPendingChanges()
	{
		// Complete or deleted tasks never have pending changes. In the patient app, an active task
		// whose current update is addressed to another organisation also counts as having none.
		if (!isComplete() && !isMarkedDeleted())
		{
			if (AppState.isPatientApp())
			{
				TaskUpdate cr = getCurrentUpdate();
				
				if (cr != null && !cr.getRecipientOrgId().equals(AppState.getUserName()))
					return(false);
			}
			
			return(true);
		}
		
		return(false);
	}
	
	/**
	 * Acts only when the foreground patient owns this task. It removes queued entries with this
	 * task's current or original id, upserts an open task into the patient's task list or removes
	 * a closed one, saves the patient, and drops the standalone stored task when it has no pending
	 * changes.
	 */
	public void syncWithForegroundPatient()
	{
		Patient foreground = Session.getForegroundPatient();
		
		if (foreground != null)
		{
			String uniqueId = foreground.getUniqueId();
			
			if (getPatientUniqueId().equals(uniqueId))
			{
				HashSet queuedTasks = foreground.getTaskQueue();
				
				if (queuedTasks != null)
				{
					// Loops over a SmartList built from the queue while removing entries from the
					// queue itself.
					SmartList queued = new SmartList(queuedTasks);
					
					for (int count = 0; count < queued.size(); count++)
					{
						ClinicalTask queuedTask = (ClinicalTask) queued.get(count);
						String queuedId = queuedTask.getUniqueId();
						
						if (queuedId.equals(getOriginalUniqueId()) || queuedId.equals(getUniqueId()))
							queuedTasks.remove(queuedTask);
					}
				}
				
				SmartList<ClinicalTask> tasks = foreground.getTasks2();
				
				if (!isComplete() && !isMarkedDeleted())
					tasks.upsert(this);
				else
					tasks.remove(this);
				
				DatabaseService.getInstance().saveStorable(foreground);
				
				if (!hasPendingChanges())
					DatabaseService.getInstance().removeStorable(this);
			}
		}
	}
	
	@Override
	public int getRevision()
	{
		// Fixed revision number reported for this entity type.
		return(5);
	}
	
	public void setExtraDetails(XmlTag p_xml)
	{
		this.extraDetails = p_xml;
	}
	
	public boolean isComplete()
	{
		return(this.complete);
	}
	
	public boolean isMarkedDeleted()
	{
		return(this.deleted);
	}
	
	public void setComplete(boolean p_complete)
	{
		this.complete = p_complete;
	}
	
	public SmartList<TaskUpdate> getUpdates()
	{
		return(this.updates);
	}
	
	public void setDtModified(DateTime p_dtModified)
	{
		this.dtModified = p_dtModified;
	}
	
	@Override
	public XmlTag getData()
	{
		return(toRecord(false));
	}
	
	public void setPatientUniqueId(String p_patientUniqueId)
	{
		this.patientUniqueId = p_patientUniqueId;
	}
	
	public void setDescriptionKey(String p_descriptionKey)
	{
		this.descriptionKey = p_descriptionKey;
	}
	
	public void setDtSent(DateTime p_dtSent)
	{
		this.dtSent = p_dtSent;
	}
	
	public void setDeleted(boolean p_deleted)
	{
		this.deleted = p_deleted;
	}
	
	public void setFlag(byte p_flag)
	{
		this.flag = p_flag;
	}
	
	public boolean canBeSentOnline()
	{
		if(isRequestType())
			return AccessRight.canRetrievePatientRecords();
		
		return true;
	}
	
	/**
	 * A null argument clears both references. When the feature flag is on, stub patients are held
	 * strongly and all other patients weakly; when it is off, every patient is held strongly.
	 */
	@Override
	public void setPatient(Patient p_patient)
	{
		this.patient = null;
		this.weakPatient = null;
		if(p_patient!=null)
		{
			if(ClientProperties.isFlagSet(FeatureFlag.USE_WEAK_PATIENT_REFERENCE_IN_TASK))
			{
				if(p_patient.isStub())
					this.patient = p_patient;
				else
					this.weakPatient = new WeakReference<>(p_patient);
			}
			else
				this.patient = p_patient;
		}
	}
	
	/**
	 * Sets the key to "TaskDesc_<type>" even for codes that are not special, only logging a
	 * warning for those.
	 */
	public void setTaskType(int p_taskType)
	{
		setDescriptionKey("TaskDesc_" + p_taskType);
		if (!ReplyCodes.isSpecialCode(p_taskType))
			Logger.logWarning("Creating a task of type " + p_taskType + " - this might not be allowed on the server.");
	}

	public void setDtStart(DateTime p_dtStart)
	{
		this.dtStart = p_dtStart;
	}
	
	public void setNotifyOnSave(boolean p_notifyOnSave)
	{
		this.notifyOnSave = p_notifyOnSave;
	}
	
	public LabelledCode getRecipient()
	{
		return(this.recipient);
	}
	
	/**
	 * Team and StaffRole recipients register a reference entry, "Team_" or "StaffMemberName_" plus
	 * the display name mapped to the alternate code, unless that key already exists. Any other
	 * recipient type is stored without registration.
	 */
	public void setRecipient(LabelledCode newRecipient)
	{
		String sc = null;
		if (newRecipient instanceof Team)
			sc = "Team_";
		else if (newRecipient instanceof StaffRole)
			sc = "StaffMemberName_";
		
		if (sc != null)
		{
			String key = sc + newRecipient.getDisplayName();
			String alternateCode = newRecipient.getAlternateCode();
			
			if (!ReferenceData2.hasKey(key))
				ReferenceData2.setReference(key, alternateCode);
		}
		this.recipient = newRecipient;
	}
	
	public static final ClinicalTask createDefaultTask()
	{
		return(createTask(getNotificationType()));
	}

	/**
	 * Gives the task a fresh unique id and a type key, but no updates; it is a caller's job to add
	 * one before writing, or writeFields logs a warning in dev mode.
	 */
	public static ClinicalTask createTask(int taskType)
	{
		ClinicalTask newTask = new ClinicalTask();
		
		newTask.generateUniqueId();
		newTask.setTaskType(taskType);
		
		return(newTask);
	}
	
	/**
	 * Forwards one notification per task, each carrying only that task's id.
	 */
	public static void notifyTaskIds(SmartList<ClinicalTask> p_tasksIds)
	{
		for (int count = 0; count < p_tasksIds.size(); count++)
			NotificationDispatcher.forwardNotification(1, p_tasksIds.get(count).getIdList());
	}
	
	/**
	 * Returns 332 in the patient app and 16 otherwise.
	 */
	private static int getNotificationType()
	{
		int attentionType = AppState.isPatientApp() ? 332 : 16;
		return(attentionType);
	}
	
	public static void notifyAllTasks()
	{
		SmartList<ClinicalTask> tasks = StorableCache.getSortedArs();

		notifyTaskIds(tasks);
	}
	
	public static SmartList<KeyValueItem<String,String>> getStatusOptions()
	{
		return(getStatusOptionsFor(false));
	}

	public static void clearUpdateCountCache()
	{
		updateCountCache = null;
	}

	/**
	 * Lazily parses record 11 into the shared map on first use.
	 */
	private MultiValueMap<String, String> getUpdateCountCache()
	{
		if (updateCountCache == null)
		{
			MiscellaneousRecord mr = AppState.findOrCreateInfo(11L);
			updateCountCache = MultiValueMap.fromPairString(mr.getString());
		}

		return updateCountCache;
	}

	public static SmartList<KeyValueItem<String,String>> getStatusOptionsFor(boolean p_addBlankAtStart)
	{
		return(buildStatusOptions(p_addBlankAtStart, true, true));
	}
	
	/**
	 * The order is: optional "Any Status", then "Not Started" and "Started", then profile statuses
	 * except blank or "NOSTATUS" (case-insensitive), then optional "Completed" and "Deleted". For
	 * example, profile values [Review, "", nostatus] with all flags set give Any Status, Not
	 * Started, Started, Review, Completed, Deleted.
	 */
	public static SmartList<KeyValueItem<String,String>> buildStatusOptions(boolean p_addAny, boolean p_addCompleted, boolean p_addDeleted)
	{
		SmartList<KeyValueItem<String,String>> result = new SmartList<>();

		if (p_addAny)
			result.add(new KeyValueItem<>("Any Status", Localizer.translateInContext("Any Status", "Task status filter - include all statuses")));
			
		result.add(new KeyValueItem<>("Not Started", TaskStatusUtils.getStatusDisplayName("Not Started")));
		result.add(new KeyValueItem<>("Started", TaskStatusUtils.getStatusDisplayName("Started")));
		
		ArrayList<String> statuses = AppState.getUserProfile().getPreferenceValues("TaskStatuses");
		int statusesLength = statuses.size();
		String value;
		
		for (int statusCount = 0; statusCount < statusesLength; statusCount++)
		{
			value = statuses.get(statusCount);
			
			if (StringUtils.isBlank(value) || value.equalsIgnoreCase("NOSTATUS"))
				continue;

			result.add(new KeyValueItem<>(value, value));
		}
		
		if (p_addCompleted)
			result.add(new KeyValueItem<>("Completed", TaskStatusUtils.getStatusDisplayName("Completed")));
		if (p_addDeleted)
			result.add(new KeyValueItem<>("Deleted", TaskStatusUtils.getStatusDisplayName("Deleted")));

		return(result);
	}
	
	public static SmartList<KeyValueItem<String,String>> getStatusChoices(ClinicalTask existing)
	{
		SmartList<KeyValueItem<String,String>> availableStatuses = getStatusOptions();

		// Iterates backwards so that removing an entry does not shift the indices still to be
		// visited.
		for (int count = availableStatuses.size() - 1; count >= 0; count--)
		{
			String status = availableStatuses.get(count).getKey();

			if (!existing.isSpecialType() && status.equals("Completed"))
				availableStatuses.remove(count);

			if (!existing.canBeDeleted() && status.equals("Deleted"))
				availableStatuses.remove(count);
		}

		String currentStatusCode = existing.getStatusName();
		String currentStatusName = existing.getStatusDisplayName();

		// Adds the task's current status back if the filtering above removed it, so the current
		// selection always appears in the list.
		availableStatuses.addIfAbsent(new KeyValueItem<>(currentStatusCode, currentStatusName));
		return(availableStatuses);
	}
	
	/**
	 * Types 16, 332 and 333 may be marked completed from here.
	 */
	private boolean isSpecialType()
	{
		long taskType = getTaskTypeId();
		return(isGeneralTask() || taskType == 332L || taskType == 333L);
	}
	
	private boolean canBeDeleted()
	{
		return isGeneralTask();
	}
	
	/**
	 * Validates first, then appends an update and saves the task. Insert mode is passed as
	 * appNotification, so a new task gets its sent date set and, for type 16 with the empty
	 * subject, the key "TaskDesc_16_Miscellaneous".
	 */
	public static boolean saveUpdate(ClinicalTask task, boolean hasDeadline, DateTime newDeadline, Patient patient, String selectedStatus, String updateText, SmartList<? extends StoredRecord> files, String newRecipientType,
		String newGroupAssigned, String newTeamAssigned, String newAssignedStaffId, Organisation newOrg)
	{
		if (!canSaveUpdate(task, updateText, newAssignedStaffId, newGroupAssigned, newTeamAssigned, selectedStatus, hasDeadline, newDeadline, files))
			return false;
		
		// Without a deadline the update stores null, whatever newDeadline holds.
		DateTime deadLine = (hasDeadline) ? (DateTime.copyOf(newDeadline)) : (null);
		boolean deleted = selectedStatus.equals("Deleted");
		boolean isInsertMode = task.getInsertMode();
			
		// In the clinical app, a supplied patient is marked unsaveable before the update is added.
		if (patient != null && AppState.isPatientApp()==false)
			patient.setSaveable(false);
		
		String groupName = resolveRecipientName(newRecipientType, newGroupAssigned, newAssignedStaffId, newOrg, newTeamAssigned);
		
		task.addUpdateDetailed("", updateText, selectedStatus.equals("Completed"), deleted, selectedStatus, false,  newRecipientType, groupName, deadLine, isInsertMode, false, patient, files, newOrg);
		
		// Complete tasks are additionally flagged with setDeletedFlag so the save below includes them.
		if (task.isComplete())
			task.setDeletedFlag(true);
		
		// If the save fails, the update remains appended in memory and the dialog is shown.
		if (SaveEntityJob.save(task, true)==false)
		{
			Dialogs.showLegacyDefault("There was a problem saving the task update.");
			return(false);
		}

		return(true);
	}

	/**
	 * Rejects a no-op update: no files, blank text, the same staff, group, team and status
	 * ignoring case, and an unchanged deadline. It also rejects over-long text, completion of
	 * non-special types and deletion of non-general tasks. The offline warning is informational
	 * only.
	 */
	public static boolean canSaveUpdate(ClinicalTask task, String updateText, String newAssignedStaffId, String newGroupAssigned, String newTeamAssigned, String selectedStatus, boolean hasDeadline, DateTime newDeadline, SmartList<? extends StoredRecord> files)
	{
		TaskUpdate existingUpdate = task.getCurrentUpdate();
		String existingAssignedStaffId = null;
		String existingGroupAssigned = null;
		String existingTeamAssigned = null;
		String existingStatus = null;
		
		if (existingUpdate!=null)
		{
			existingAssignedStaffId = existingUpdate.getStaffAssignedId();
			existingGroupAssigned = existingUpdate.getGroupAssigned();
			existingTeamAssigned = existingUpdate.getRecipientTeam();
			existingStatus = existingUpdate.getTaskStatus();
		}

		if (SmartList.isEmpty(files) && StringUtils.isBlank(updateText) && newAssignedStaffId.equalsIgnoreCase(existingAssignedStaffId) && newGroupAssigned.equalsIgnoreCase(existingGroupAssigned) && newTeamAssigned.equalsIgnoreCase(existingTeamAssigned) && selectedStatus.equalsIgnoreCase(existingStatus) && isSameRecipient(task, hasDeadline, newDeadline))
		{
			Dialogs.showWarning("You must enter some text or modify the task before you can save an update.");
			return(false);
		}

		// The limit counts bytes in the database charset, so 3999 single-byte characters pass
		// while multi-byte text is rejected sooner; 4000 bytes or more is refused.
		if (StringUtils.byteLength(updateText, AppState.getDbCharset()) >= 4000)
		{
			Dialogs.showLegacyDirect(Localizer.formatInt("You may not enter an update longer than {0} characters", 4000));
			return(false);
		}

		if (AppState.getKeyStore().isOpen() == false && AppState.isPatientApp() == false)
			Dialogs.showWarning("This task update will be saved when you next go online.");

		if (task.isSpecialType() == false && selectedStatus.equals("Completed"))
		{
			Dialogs.showWarning("This task type must be actioned through a Live SystmOne client to be marked as completed.");
			return(false);
		}

		if (task.canBeDeleted() == false && selectedStatus.equals("Deleted"))
		{
			Dialogs.showWarning("This task type must be completed or deleted through a SystmOne client");
			return(false);
		}

		return(true);
	}
	
	/**
	 * Compares deadlines only: with a deadline, the new date must equal the existing one; without
	 * one, the existing deadline must be null.
	 */
	private static boolean isSameRecipient(ClinicalTask task, boolean hasDeadline, DateTime date)
	{
		TaskUpdate update = task.getCurrentUpdate();
		DateTime existingDeadline = update.getDeadline();
		
		if(hasDeadline)
			return date.isSameAs(existingDeadline);
		else
			return existingDeadline==null;
	}
	
	/**
	 * Maps the recipient type to its target: the group id, the organisation ODS id for
	 * "Unassigned" with an organisation, or the team id; any other type, including "Unassigned"
	 * without an organisation, falls back to the staff id.
	 */
	private static String resolveRecipientName(String recipientType, final String newGroupAssigned, final String newAssignedStaffId, Organisation recipientOrg, String newAssignedTeam)
	{
		String groupName;
		
		if (recipientType.equals("User group"))
			groupName = newGroupAssigned;
		else if (recipientType.equals("Unassigned") && recipientOrg!=null)
			groupName = recipientOrg.getOdsId();
		else if(recipientType.equals("Team"))
			groupName = newAssignedTeam;
		else
			groupName = newAssignedStaffId;
		
		return groupName;
	}

	/**
	 * Starts with the current staff member as recipient, the user's organisation as sender, and
	 * the given organisation, or the sender's, as recipient organisation. Type-specific branches
	 * then override these.
	 */
	private void addRecipients(TaskUpdate eu, boolean forceRecipient, Patient subject, String type, String groupAssigned, Organisation organisation)
	{
		StaffRole staffMember = AppState.getCurrentStaffMember();
		TaskUpdate.setRecipientStaff(this, eu, staffMember, false, forceRecipient);
		Organisation sender = AppState.getUserProfile();
		eu.setSenderOrgFrom(this, sender.getOdsId(), sender.getName());

		Organisation recipientOrg = (organisation==null) ? (sender) : (organisation);
		eu.setRecipientOrgFrom(this, recipientOrg.getOdsId(), recipientOrg.getName());
		
		// Every type except "User group" consumes groupAssigned as a staff id, team id or
		// organisation key and then clears it, so only group recipients keep a group on the
		// update.
		if(!type.equals("User group"))
		{
			if (type.equals("Staff member"))
				TaskUpdate.setRecipientFromStaffId(this, eu, groupAssigned, true, forceRecipient);
			else if (type.equals("Sender"))
			{
				// Replies to the original sender by addressing the first update's creator and its
				// sender organisation, with the key prefix stripped; nothing changes if that
				// sender is not valid.
				if (isSenderRecipientValid(subject))
				{
					TaskUpdate firstUpdate = getFirstUpdate();
					eu.setStaffAssignedKey("StaffMember_" + firstUpdate.getCreatedByStaffId());
					
					String key = firstUpdate.getSenderOrgKey();
					String name = firstUpdate.getSenderOrgName(this);
					
					key = TaskUpdate.stripPrefix(key);
					
					eu.setRecipientOrgFrom(this, key, name);
				}
			}
			else if (type.equals("Me"))
				TaskUpdate.setRecipientStaff(this, eu, staffMember, true, forceRecipient);
			else if (type.equals("Unassigned"))
			{
				eu.setStaffAssignedKey("");
				Organisation assignedOwner = AppState.getUserProfile();
				
				// An enabled patient supplies the organisation found by groupAssigned; otherwise
				// the user's own organisation is kept.
				if(subject!=null && subject.isEnabled()==true)
					assignedOwner = subject.getCurrentPatient().findOrganisation(groupAssigned);
				
				String name = assignedOwner.getName();
				eu.setRecipientOrgFrom(this, assignedOwner.getOdsId(), name);
			}
			else if (type.equals("Return to last recipient"))
				eu.setReturnToPrevious(true);
			else if (type.equals("Team"))
				eu.setRecipientTeam("Team_" + groupAssigned);
			else
				AppLogger.reportMessage("Unexpected recipient type " + type);
			
			groupAssigned = "";
		}
		
		eu.setGroupAssigned(groupAssigned);
	}

	/**
	 * Builds a new Patient from the current one's XML and attaches it; stubs and a null patient
	 * are left as they are.
	 */
	private void ensurePatientCopy()
	{
		Patient patient = getPatient();
		
		if (patient != null && patient.isStub()==false)
		{
			XmlTag patientXml = patient.toXmlElement();
			Patient p = new Patient();
			p.processXml(patientXml);
			p.setDataReady(true);
			setPatient(p);
		}
	}
	
	/**
	 * Returns true at once when the foreground patient already has the task with the required
	 * update. Otherwise it downloads the task, promotes the background patient, upserts the task
	 * into it and closes that patient again.
	 */
	public static boolean ensureTaskLoaded(String taskUniqueId, String requiredUpdateId)
	{
		ClinicalTask task = Session.getForegroundPatient().findTask(taskUniqueId);
		
		if (task!=null && task.findUpdateById(requiredUpdateId)!=null)
			return true;
		
		DownloadTaskRequest downTask = new DownloadTaskRequest(taskUniqueId);
		ServerResponse response = ApiClient.send(downTask);
		if (ServerResponse.isSuccessful(response))
		{
			Patient open = Session.promoteBackgroundPatient();
			task = downTask.getDownloadResult();
			open.getTasks2().upsert(task);
			Session.closePatient(open);
			
			return true;
		}
		
		return false;
	}
	
	/** Checks if task is available locally, and if not attempts to download it */
	public static boolean isTaskAvailable(String taskUniqueId, String requiredUpdateId)
	{
		// Checks the locally stored task, entity type 5.
		ClinicalTask currentTask = (ClinicalTask)DatabaseService.getInstance().findEntityByUniqueId(5, taskUniqueId);
		// With no update id required, the local copy of the task is enough.
		if (currentTask!=null && (requiredUpdateId==null || currentTask.findUpdateById(requiredUpdateId)!=null))
			return true;
		
		// A dirty local copy counts as available even without the required update, and no download
		// is attempted.
		if (currentTask!=null && currentTask.getDirty())
			return true;
		
		DownloadTaskRequest downTask = new DownloadTaskRequest(taskUniqueId);
		ServerResponse response = ApiClient.send(downTask);
		if(ServerResponse.isSuccessful(response))
		{
			ClinicalTask downloadedTask = downTask.getDownloadResult();
			// A downloaded task with no pending changes counts as available without being stored;
			// otherwise it must save successfully.
			if (!downloadedTask.hasPendingChanges() || DatabaseService.getInstance().saveStorable(downloadedTask))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Builds an HTML header: the recorded time, the HTML-encoded creator name in grey, and a "To
	 * <recipient>" line when the update was not sent to this user and a recipient name exists.
	 */
	private String buildUpdateHtml(TaskUpdate update)
	{
		DateTime msg = update.getRecorded();
		String sender = update.getCreatedByName(this);
		String createdIso = msg.toString();
		String createdByName = HtmlEntities.encodeHtml(sender);
		
		StringBuilder result = new StringBuilder();
		
		result.append("<HTML>");
		StringUtils.appendText(result, createdIso, true);
		StringUtils.appendBreak(result);
		StringUtils.appendHtml(result, createdByName, false, false, ColourConstants.greyColour);
		
		if (update.isSentToMe() == false)
		{
			String recipientName = update.getRecipientOrgName(this);
			if (!StringUtils.isBlank(recipientName))
			{
				String msgText = Localizer.formatObject("To {0}", recipientName);
				StringUtils.appendBreak(result);
				StringUtils.appendHtml(result, msgText, false, false, ColourConstants.greyColour);
			}
		}
		
		result.append("</HTML>");
		return(result.toString());
	}

	/**
	 * Joins the id and the modification time with ':'; a null time appears as "null".
	 */
	public static String buildTaskId(String uniqueId, DateTime dtModified)
	{
		return(uniqueId + ':' + dtModified);
	}
	
	/**
	 * Returns the staff member who created the current update.
	 */
	public StaffRole getLatestUpdateTeam()
	{
		return getCurrentUpdate().getCreatedByStaff();
	}
	
	public int getDisplayPriority()
	{
		return(2);
	}
	
	public boolean isListable()
	{
		return(true);
	}
	
	public boolean isReadOnly()
	{
		return(false);
	}
	
	public boolean isHidden()
	{
		return(false);
	}
	
	public String getTypeName()
	{
		return("Task");
	}
	
	@Override
	public Event getEvent()
	{
		return(null);
	}
	
	@Override
	public short getIcon()
	{
		return(7);
	}
	
	@Override
	public boolean getShouldBeDisplayed()
	{
		return(true);
	}
	
	@Override
	public String getTagName()
	{
		return("Task");
	}
}
