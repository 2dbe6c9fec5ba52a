/*
 * Represents a patient's clinical event, the parent that other event-linked items hang from.
 * readFields and writeFields map its fields to XML, and createForEpisode and createForDate build
 * new events. The patient is held strongly or through a WeakReference, depending on a feature
 * flag, and getPatient checks both. Ownership, visibility and removal depend on whether the app is
 * the patient app and whether the care episode's owning organisation is a patient app. Marking in
 * error first checks this event and, recursively, every event whose parentEventId is this event's
 * id, then marks them all while moving child items off the patient's lists.
 */
package app.clinical;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public final class Event extends AbstractEventLink
	implements AnnouncementSource, ResultHandler
{

	/**
	 * At most one of patientWeakRef and patient is set, because setPatient clears both before
	 * assigning one.
	 */
	private WeakReference<Patient> patientWeakRef = null;
	private Patient patient = null;
	private CareEpisode careEpisode = null;
	/**
	 * The episode id string is kept apart from the careEpisode object and is written only when not
	 * reloading.
	 */
	private String carEpId = null;

	private DateTime dtEvent = null;
	private DateTime dtCreation = null;
	
	private String doneBy = "";
	private String ref = "";
	private long staffRoles = 0;
	/**
	 * Bit 0 drives isFlagged and isValid; no other bit is read here.
	 */
	private long flags = 0;
	private String parentEventId = null;
	private String contactMethodId = null;
	private RecordSharingLevel privacySetting = RecordSharingLevel.NORMAL;
	private String location = null;
	private String visitId = null;
	private String apptId = null;
	private boolean markInError = false;
	private String userUniqueId = null;
	private String otherLocationDoneAt = "";	
	/**
	 * Both stacks are captured only when the environment id is 5, and dumpStacks prints them.
	 */
	private Throwable creationStack = null;
	private Throwable unlinkStack = null;

	public Event(Patient patient)
	{
		// A new event that is not for load gets dtEvent and dtCreation set to now.
		this(patient, false);
	}

	private void dumpStacks()
	{
		if (creationStack != null)
		{
			AppLogger.logInfo("Dumping creation stack:");
			creationStack.printStackTrace();
		}
		else
		{
			AppLogger.logInfo("No creation stack set on this event.");
		}

		if (unlinkStack != null)
		{
			AppLogger.logInfo("Dumping unlink stack:");
			unlinkStack.printStackTrace();
		}
	}

	static public Event createForEpisode(Patient patient, Event event)
	{
		// A null episode is logged and stored as null. The parent id is the given event's id (null
		// when event is null), and the user id is the current staff member's.
		CareEpisode episode = patient.getCareEpisode();
		if (episode == null)
		{
			AppLogger.logInfo("Null CareEpisode " + (event != null ? event.getUniqueId() : null));
		}
		String carepisodeUid = (episode != null ? episode.getUniqueId() : null);
		String eventUid = (event != null ? event.getUniqueId() : null);
		Event created = new Event(patient);
		created.markNew();
		created.setCareEpisode(episode);
		created.setCarEpId(carepisodeUid);
		created.setParentEventId(eventUid);
		created.setUserUniqueId(AppState.getCurrentStaffMember().getUserUniqueId());

		return created;
	}

	static public Event createForDate(Patient patient, Event currentEvent, DateTime dtEvent)
	{
		// A null date is replaced by the default event date, and the event comes from
		// patient.getOrCreateEvent(true) rather than the constructor.
		if (dtEvent.isNull())
		{
			dtEvent = DateTime.defaultEventDate();
		}
		Event created = patient.getOrCreateEvent(true);
		created.setDtEvent(dtEvent);
		return created;
	}

	private void setPatient(Patient patient)
	{
		patientWeakRef = null;
		this.patient = null;
		// With the flag set, the event holds the patient only weakly, so it does not keep the
		// patient reachable and getPatient may return null once the patient is collected.
		if (ClientProperties.isFlagSet(FeatureFlag.USE_WEAK_PATIENT_REFERENCE_IN_EVENT))
		{
			patientWeakRef = new WeakReference<Patient>(patient);
		}
		else
		{
			this.patient = patient;
		}
	}

	public String getOtherLocationDoneAt()
	{
		return otherLocationDoneAt;
	}

	public Event getParentEvent()
	{
		Event rv = null;
		// Returns null when there is no parent id; otherwise it returns whatever the patient's
		// findEvent gives.
		boolean isNeeded = !StringUtils.isBlank(parentEventId);
		if (isNeeded)
		{
			Patient patient = getPatient();
			rv = patient.findEvent(parentEventId);
		}

		return rv;
	}

	public long getStaffRoles()
	{
		return staffRoles;
	}

	public String getUserUniqueId()
	{
		return userUniqueId;
	}

	public String getVisitId()
	{
		return visitId;
	}

	/**
	 * @return string showing the title to display for the event in lists.
	 */
	public String getDisplayTitle()
	{
		// Your own event shows just the date. Another user's event shows "date by name", using the
		// done-by name when archived and otherwise the episode's owning organisation name when one
		// exists.
		String eventDate = dtEvent.toShortString();
		String otherPart = "";

		boolean byAnotherUser = !isByCurrentUser();
		if (byAnotherUser)
		{
			if (isEventArchived())
			{
				otherPart = getDoneByName();
			}
			else
			{
				CareEpisode cpEp = getCareEpisode();
				Organisation org = cpEp.getOwningOrganisation();
				if (org != null)
				{
					otherPart = org.getName();
				}
			}
		}
		String rv = eventDate;
		if (!StringUtils.isNullOrEmpty(otherPart))
		{
			rv = Localizer.formatTwoObjectsInContext("{0} by {1}", "0 = when, 1 = who (other patient, or org name)", eventDate, otherPart);
		}

		return rv;
	}

	public boolean isValid()
	{
		// Valid while bit 0 of flags is clear.
		boolean rv = !isFlagged();
		return rv;
	}

	@Override
	public void substituteIds(HashMap<String, String> idMap)
	{
		super.substituteIds(idMap);
		// The superclass remaps its ids first, then the parent id is remapped as an "Event" id.
		parentEventId = ClinicalEntity.substituteUniqueId("Event", parentEventId, idMap);
	}

	public boolean isFlagged()
	{
		// For example, flags 3 gives true and flags 2 gives false.
		return (flags & 1L) > 0L;
	}

	public boolean isInUserEpisode()
	{
		if (careEpisode == null)
		{
			AppLogger.logInfo("Null care episode for event " + getUniqueId());
			dumpStacks();
		}

		// Compares the episode's organisation id with the user profile's identifier.
		String thisOid = careEpisode.getOrganisationId();
		Organisation profile = AppState.getUserProfile();
		String profOid = profile.getIdentifier();
		boolean usersEpisode = profOid.equals(thisOid);

		return usersEpisode;
	}

	public boolean isByCurrentUser()
	{
		String staffMemUid = AppState.getOrCreateUniqueId();
		String testUid = getUserUniqueId();
		// A null userUniqueId never equals the current id, so it gives false.
		return staffMemUid.equals(testUid);
	}

	public boolean isEditableByUser()
	{
		boolean rv = false;
		// Owning the episode is checked first, then being in the user's episode.
		if (isOwnedByCurrentUser())
		{
			rv = true;
		}
		else if (isInUserEpisode())
		{
			rv = true;
		}
		return rv;
	}
	
	
	public boolean hasPrivacySetting()
	{
		return !this.privacySetting.equals(RecordSharingLevel.NORMAL);
	}

	@Override
	public TreeNode getCurrentItem()
	{
		return getDtEvent();
	}

	@Override
	public void writeFields(XmlTag xml, boolean forReload)
	{
		// A reload write skips the episode id, staff roles, flags and user id.
		if (!forReload)
		{
			xml.setAttribute("CarEpId", this.carEpId);
			xml.setLong("StaffRoles", staffRoles);
			xml.setLong("Flags", flags);
			xml.setStringIfNotEmpty("UserUniqueId", userUniqueId);
		}
		xml.setDateTimeAttr("DtEvent", dtEvent);
		xml.setDateTimeAttr("DtCreation", dtCreation);
		// Exactness is stored with 0 as the default, matching the default readFields uses.
		xml.setByteRange("DtEventExactness", this.dtEvent.getExactness(), (byte)0);
		xml.setStringIfNotEmpty("Ref", this.ref);
		xml.setStringIfNotEmpty("DoneBy", this.doneBy);
		xml.setStringIfNotEmpty("ParentEventId", this.parentEventId);
		xml.setStringIfNotEmpty("ContactMethodId", this.contactMethodId);
		xml.setAttribute("PrivacySetting", this.privacySetting.getCode());
		xml.setStringIfNotEmpty("Loc", this.location);
		xml.setStringIfNotEmpty("VisitId", this.visitId);
		xml.setStringIfNotEmpty("ApptId", this.apptId);
		xml.setYesFlag("MarkInError", markInError);
		xml.setStringIfNotEmpty("OtherLocationDoneAt", otherLocationDoneAt);
	}

	public void markInError()
	{
		// When marking is not allowed, a warning is logged and nothing changes.
		if (!canBeMarkedInError())
		{
			Logger.logWarning("Trying to mark in error an event but I'm not allowed to. Event=" + getUniqueId());
			return;
		}

		Patient p = getPatient();
		// The patient's current event becomes both the parent and the update event of this event.
		Event currentEvent = p.getCurrentEventOrCreate();
		String currentEventUId = currentEvent.getUniqueId();

		this.setMarkInError(true);
		this.setDirty(true);
		this.setParentEventId(currentEventUId);
		this.setUpdateEventUniqueId(currentEventUId);

		// move the child items off the patient's lists into the confirmed appointments
		ArrayList<AbstractEventLink> children = getChildEventList();
		ArrayList<AbstractEventLink> confirmedAppointments = p.getConfirmedAppointments();
		for (int i = 0; i < children.size(); i++)
		{
			AbstractEventLink aeli = children.get(i);
			aeli.removeFromPatientList();
			confirmedAppointments.add(aeli);
		}

		// child events of this event are marked in error as well
		ArrayList<Event> events = getPatient().getEventsList();
		// Each child event passed the recursive check in canBeMarkedInError, so the recursive call
		// marks the whole subtree.
		for (int i = 0; i < events.size(); i++)
		{
			Event e = events.get(i);
			String parentId = e.getParentEventId();
			if (this.getUniqueId().equals(parentId))
			{
				e.markInError();
			}
		}
	}

	

	public boolean isRemoteOwned()
	{
		boolean rv = false;
		// Remote-owned only when archived and created by another user.
		if (isEventArchived())
		{
			rv = !isByCurrentUser();
		}

		return rv;
	}

	public void setApptId(String apptId)
	{
		this.apptId = apptId;
	}

	public void setCareEpisode(CareEpisode episode)
	{
		this.careEpisode = episode;
	}

	public void setCarEpId(String carEpId)
	{
		this.carEpId = carEpId;
	}

	public void setContactMethodId(String contactMethodId)
	{
		this.contactMethodId = contactMethodId;
	}

	public void setDtEvent(DateTime dtEvent)
	{
		this.dtEvent = dtEvent;
	}

	public void setParentEventId(String uid)
	{
		parentEventId = uid;
	}

	public void setMarkInError(boolean markInError)
	{
		this.markInError = markInError;
	}

	public void setRef(String ref)
	{
		this.ref = ref;
	}

	@Override
	protected SmartList<? extends AbstractEventLink> getSiblingItems()
	{
		return getPatient().getEventsList();
	}

	public void setStaffRoles(long staffRole)
	{
		this.staffRoles = staffRole;
	}

	public void setUserUniqueId(String uid)
	{
		userUniqueId = uid;
	}

	public void setVisitId(String visitId)
	{
		this.visitId = visitId;
	}

	@Override
	public boolean isEventArchived()
	{
		// Archived means the episode's owning organisation is a patient app, so both the episode
		// and the organisation must be non-null.
		return getCareEpisode().getOwningOrganisation().isPatientApp();
	}

	/**
	 * Allowed only in the patient app, outside insert mode, for an archived event whose child items
	 * are all notes. Every child event must qualify as well, checked recursively.
	 */
	public boolean canBeMarkedInError()
	{
		// The checks run in order, and the first one that fails is logged and returns false.
		if (!AppState.isPatientApp())
		{
			AppLogger.logLegacy("Not allowed to mark in error because not patient mode");
			return false;
		}
		
		if (this.getInsertMode())
		{
			AppLogger.logLegacy("Not allowed to mark in error because getInsertMode()");
			return false;
		}
		
		// isEventRemoved is true only in the patient app for archived events, so this check
		// requires an archived event.
		if (!isEventRemoved())
		{
			AppLogger.logLegacy("Not allowed to mark in error because !isPatientAppUserAllowedToAmendThisData()");
			return false;
		}
		
		// Need to check all child events are notes only
		{
			ArrayList<AbstractEventLink> children = getChildEventList();
			for (int i = 0; i < children.size(); i++)
			{
				AbstractEventLink aeli = children.get(i);
				boolean isNote = aeli.isNoteOnly();
				if (!isNote)
				{
					AppLogger.logLegacy("Not allowed to mark in error because of " + aeli);
					return false;
				}
			}
		}
		
		// every child event must itself be allowed to be marked in error
		ArrayList<Event> events = getPatient().getEventsList();
		for (int i = 0; i < events.size(); i++)
		{
			Event e = events.get(i);
			String parentId = e.getParentEventId();
			if (this.getUniqueId().equals(parentId))
			{
				if (!e.canBeMarkedInError())
				{
					AppLogger.logLegacy("Not allowed to MIE event " + getUniqueId() + " because child event "+ e.getUniqueId() +" can't be marked in error");
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public boolean hasUserInteraction()
	{
		return isEventArchived();
	}

	@Override
	public boolean isOwnedByCurrentUser()
	{
		// the organisation the episode was transferred to takes precedence over the assigned one
		String assignedEpisodeOwningId = careEpisode.getOrganisationId();
		String owningEpisodeId = careEpisode.getTransferredToOrgId();
		owningEpisodeId = (owningEpisodeId != null) ? owningEpisodeId : assignedEpisodeOwningId;
		Organisation profile = AppState.getUserProfile();
		String profileOnId = profile.getIdentifier();
		// For example, with the episode transferred to "B", assigned to "A" and the profile "A",
		// the result is false.
		return profileOnId.equals(owningEpisodeId);
	}

	@Override
	public TreeNode getNextItem()
	{
		return getDEvent();
	}


	@Override
	public boolean isEventRemoved()
	{
		// Only archived events count as removed, and only in the patient app.
		if (!AppState.isPatientApp())
		{
			return false;
		}

		return isEventArchived();
	}

	@Override
	public boolean isVisible()
	{
		// In the clinical app, archived events are hidden; in the patient app, every event is
		// shown.
		if (!AppState.isPatientApp())
		{
			return !isEventArchived();
		}
		else
		{
			return true;
		}
	}

	@Override
	public DateTime getDtEvent()
	{
		return dtEvent;
	}

	@Override
	public DateTime getDtEventCreation()
	{
		return dtCreation;
	}

	@Override
	public Patient getPatient()
	{
		// The strong reference is tried first, then the weak one; null means neither is set or the
		// patient was collected.
		if (patient != null)
		{
			return patient;
		}

		if (patientWeakRef != null)
		{
			return patientWeakRef.get();
		}

		return null;
	}

	@Override
	public ClinicalEntity newEmptyInstance()
	{
		// The blank copy shares this event's patient and, since it is not for load, gets the
		// current times.
		return new Event(getPatient());
	}

	@Override
	public void releaseResources()
	{
		// Afterwards both patient references and the episode are null, so getPatient returns null.
		super.releaseResources();
		this.setPatient(null);
		this.careEpisode = null;
		if (AppState.getEnvironmentId() == 5)
		{
			unlinkStack = AppLogger.createException("Unlinked Event");
		}
	}

	@Override
	public TreeNode getPreviousItem()
	{
		return DateTime.asTreeNode(getDtEventCreation());
	}

	public String getApptId()
	{
		return apptId;
	}

	@Override
	public void setEvent(Event event)
	{
		// The call is refused: a message is reported and nothing is stored.
		AppLogger.reportMessage("Should not be setting an event on an event.");
	}

	public CareEpisode getCareEpisode()
	{
		return careEpisode;
	}

	public String getCarEpId()
	{
		return carEpId;
	}

	@Override
	public void handleResult(EntityReferenceScanner scanner)
	{
		scanner.addIgnoredKey(contactMethodId);
		scanner.addIgnoredKey(location);
	}

	@Override
	public String getValue()
	{
		return location;
	}

	public String getContactMethodId()
	{
		return contactMethodId;
	}

	public String getDoneByName()
	{
		String result = "";
		// A non-blank doneBy is resolved to a name through the patient's note summary.
		if (!StringUtils.isBlank(doneBy))
		{
			Patient patient = getPatient();
			result = patient.getNoteSummary(doneBy);
		}
		else
		{
			// A default done-by name is only given while inserting in the clinical app: the current
			// staff member.
			if (getInsertMode() && !AppState.isPatientApp())
			{
				// Add the default doneBy text if not already added.
				StaffRole currentUser = AppState.getCurrentStaffMember();
				result = currentUser.getNameWithDescription();
			}
		}
		return result;
	}

	public String getParentEventId()
	{
		return parentEventId;
	}

	public SmartList<AbstractEventLink> getChildEventList()
	{
		SmartList<AbstractEventLink> children = (SmartList) getPatient().getChildEventMap().get(this);
		// A missing map entry yields a fresh empty list that is not put in the map, so adding to
		// it changes nothing on the patient.
		return children == null ? new SmartList<AbstractEventLink>() : children;
	}

	public boolean isMarkInError()
	{
		return markInError;
	}

	public Event(Patient patient, boolean forLoad)
	{
		this.setPatient(patient);
		// A load leaves both dates null for readFields to fill.
		if (!forLoad)
		{
			this.dtEvent = DateTime.now();
			this.dtCreation = DateTime.now();
		}
		if (AppState.getEnvironmentId() == 5)
		{
			creationStack = AppLogger.createException("Factoried Event");
		}
	}

	@Override
	public boolean isNoteOnly()
	{
		return true;
	}

	@Override
	public Event getEvent()
	{
		return this;
	}

	@Override
	public String getTagName()
	{
		return "Event";
	}

	@Override
	public void readFields(XmlTag xml)
	{
		carEpId = xml.getAttributeValue("CarEpId");
		dtEvent = xml.getDateTimeAttrLegacy("DtEvent");
		byte exactness = xml.getByteOr("DtEventExactness", (byte) 0);
		// The exactness, default 0, is applied to the parsed dtEvent after reading.
		dtEvent.setExactness(exactness);
		dtCreation = xml.getDateTimeAttrLegacy("DtCreation");
		ref = xml.getAttributeValue("Ref");
		doneBy = xml.getAttributeValue("DoneBy");
		staffRoles = xml.getLongOr("StaffRoles", 0L);
		flags = xml.getLongOr("Flags", 0L);
		parentEventId = xml.getAttributeValue("ParentEventId");
		contactMethodId = xml.getAttributeOrEmpty("ContactMethodId");
		String privacy = xml.getAttributeValue("PrivacySetting");
		location = xml.getAttributeOrEmpty("Loc");
		visitId = xml.getAttributeOrEmpty("VisitId");
		apptId = xml.getAttributeOrEmpty("ApptId");
		privacySetting = RecordSharingLevel.fromCode(privacy);
		markInError = xml.getBooleanAttr("MarkInError");
		userUniqueId = (xml.getAttributeValue("UserUniqueId"));
		otherLocationDoneAt = xml.getAttributeOrEmpty("OtherLocationDoneAt");
	}

}
