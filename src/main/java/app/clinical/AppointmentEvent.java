/*
 * Models a patient appointment record. loadExtra reads its attributes and an optional SlotType
 * child from XML, and saveExtra writes the same attributes back. getItems and getNestedItems turn
 * the fields into display rows. The status is a short code: checkIn, markSeen, markFinished,
 * markCancelled and reset set it, and isActiveStatus decides which codes still count as active for
 * isEditable, isCurrent, isNotYetSeen and isStillActive. The branch lookups resolve the staff role
 * from staffUniqueId and use the session's background patient to find organisations.
 */
package app.clinical;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An appointment for a patient, stored under the "Slot" tag.
 */
public final class AppointmentEvent extends PatientEvent
{

	/**
	 * One formatter is shared by every instance; getItems uses it to render start and end as
	 * 24-hour hours and minutes.
	 */
	static private final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

	/**
	 * The primary key is the start DateTime, so sorting with this comparator orders appointments
	 * by start time.
	 */
	static public SortKeyComparator<AppointmentEvent> startKey = new SortKeyComparator<AppointmentEvent>()
	{
		@Override
		public Comparable primaryKey(AppointmentEvent appt)
		{
			return appt.getStart();
		}
	};

	/**
	 * Also serves as the event key, and the branch lookups resolve the StaffRole from it.
	 */
	private String staffUniqueId = "";
	private String staffName = "";
	private String rotaName = "";
	private String location = "";
	private String caseloadName = "";
	private DateTime start = null;
	private DateTime end = null;
	private DateTime arrived = null;
	private DateTime seen = null;
	private DateTime finished = null;
	private String details = "";
	/**
	 * Codes set in this class: 0 by reset, 1 by checkIn, 3 by markSeen, 4 by markFinished and 6 by
	 * markCancelled.
	 */
	private short status = 0;
	/**
	 * -1 is also the default passed to setIntPair for Colour in saveExtra.
	 */
	private int colour = -1;
	private DateTime modified = null;
	private boolean deleted = false;
	private SlotType slotType = null;
	private String branchUniqueId = "";

	public AppointmentEvent()
	{
		new HashMap<String, String>();
	}

	/**
	 * end goes through DateTime.orDefault before formatting, but start is dereferenced as given,
	 * so start must be non-null; the two texts are joined with " - ".
	 */
	public static String formatTimeRange(DateTime start, DateTime end)
	{
		DateTime safeEnd = DateTime.orDefault(end);
		String startText = start.toDisplayString();
		String endText = safeEnd.toDisplayString();
		return StringBuilders.concat(startText, " - ", endText);
	}

	/**
	 * Works as an exclusion list, so any code not listed is active, including 0, 1, 3, negatives
	 * and anything above 10. For example, status 3 from markSeen stays active and status 6 from
	 * markCancelled does not.
	 */
	public boolean isActiveStatus()
	{
		// statuses 2 and 4 to 10 mean the appointment is over
		boolean active = status != 4 &&
						 status != 2 &&
						 status != 6 &&
						 status != 5 &&
						 status != 7 &&
						 status != 8 &&
						 status != 9 &&
						 status != 10;

		return active;

	}

	public boolean isEditable()
	{
		// Needs an active status and both isCancelled and isDeleted to be false.
		return isActiveStatus() && !isCancelled() && !isDeleted();
	}

	public boolean isCurrent()
	{
		return isActiveStatus();
	}

	public boolean isNotYetSeen()
	{
		// Excludes 3, the code markSeen sets, so a checked-in appointment (1) counts as not yet
		// seen but a seen one does not.
		return isActiveStatus() && this.status != 3;
	}

	public boolean hasValidStart()
	{
		// Both a null start and an unset start give false.
		if (start == null)
		{
			return false;
		}
		return start.isSet();
	}

	public boolean hasSlotType()
	{
		// True only when a slot type is present and it reports itself a supervisor type.
		return slotType == null ? false : slotType.isSupervisorType();
	}

	public void checkIn()
	{
		// Checking in sets status 1 and stamps the arrival with the current time.
		setStatus((short) 1);
		setArrived(DateTime.now());
	}

	public void reset()
	{
		// Returns to status 0 with the arrival, seen and finished times unset; start, end and the
		// other fields are kept.
		setStatus((short) 0);
		setArrived(DateTime.unset());
		setSeen(DateTime.unset());
		setFinished(DateTime.unset());
	}

	public void markCancelled()
	{
		// Only the status changes, to 6, which isActiveStatus treats as ended; no time is stamped.
		setStatus((short) 6);
	}


	public void markFinished()
	{
		setStatus((short) 4);
		setFinished(DateTime.now());
	}

	public void markSeen()
	{
		setStatus((short) 3);
		DateTime dtSeen = DateTime.now();
		this.setSeen(dtSeen);
		// When no arrival was recorded, the seen instant is reused as the arrival time.
		if (arrived.equals(DateTime.unset()))
		{
			this.setArrived(dtSeen);
		}
	}

	public void setArrived(DateTime arrived)
	{
		this.arrived = arrived;
	}

	@Override
	public boolean isActive()
	{
		// Reports active only while the entity is not dirty.
		return !getDirty();
	}

	public void setFinished(DateTime finished)
	{
		this.finished = finished;
	}


	@Override
	public SmartList<String> getItems(Patient givenPatient)
	{
		SmartList<String> data = new SmartList<String>();
		String title = "";
		if (!StringUtils.isBlank(staffName))
		{
			// The staff name is HTML-encoded because the row is wrapped in HTML tags; a blank name
			// falls back to the plain "Appointment" title.
			title = Localizer.formatObjectInContext(
				"Appointment with {0}",
				"{0} is the staff name and location, e.g. 'Appointment with Sam Taylor at Riverside Unit 1'",
				HtmlEntities.encodeHtml(staffName));
		}
		else
		{
			title = Localizer.translateSimple("Appointment");
		}
		data.add("<HTML>" + title + "</HTML>");
		// With the shared HH:mm formatter this gives, for example, "09:30 - 10:15".
		String timeRange = this.start.toFormattedString(timeFormat) + " - " + end.toFormattedString(timeFormat);
		data.add(timeRange);
		return data;
	}

	public void setSeen(DateTime seen)
	{
		this.seen = seen;
	}

	public void setStatus(short status)
	{
		this.status = status;
	}

	@Override
	public SmartList<String> getSearchFields()
	{
		SmartList<String> fields = new SmartList<String>();
		fields.add(getUniqueId());
		String originalUniqueId = getOriginalUniqueId();
		// The original id is added only when it is non-blank, so there are one or two search
		// fields.
		if (!StringUtils.isBlank(originalUniqueId))
		{
			fields.add(originalUniqueId);
		}
		return fields;
	}

	@Override
	public SmartList<SmartList<String>> getNestedItems(final Patient patient)
	{
		// Three groups are returned in a fixed order: details, caseload and rota. The caseload and
		// rota groups are added even when empty, so each group keeps its position.
		SmartList<SmartList<String>> nnData = new SmartList<SmartList<String>>();

		SmartList<String> detailsData = new SmartList<String>();
		detailsData.add(this.details);
		nnData.add(detailsData);

		SmartList<String> caseloadData = new SmartList<String>();
		if (!StringUtils.isBlank(this.caseloadName))
		{
			caseloadData.add(
				Localizer.formatObjectInContext(
					"Caseload: {0}",
					"Details of an appointment - showing the name of the caseload",
					this.caseloadName));
		}
		nnData.add(caseloadData);

		SmartList<String> rotaData = new SmartList<String>();
		if (!StringUtils.isBlank(this.rotaName))
		{
			rotaData.add(
				Localizer.formatObjectInContext(
					"Rota: {0}",
					"Details of an appointment - showing the name of the rota",
					rotaName)
			);
		}
		nnData.add(rotaData);

		return nnData;
	}

	@Override
	public void applyData(XmlTag xml)
	{
		processXml(xml);
	}

	@Override
	public XmlTag getData()
	{
		return toSendRecord();
	}

	@Override
	public boolean isCancelled()
	{
		return deleted;
	}

	@Override
	public CachedDataSummary getQuery()
	{
		// Saving goes through a SaveAppointmentRequest built around this instance.
		return new SaveAppointmentRequest(this);
	}

	@Override
	public String getEventKey()
	{
		return staffUniqueId;
	}

	@Override
	public void loadExtra(XmlTag xml)
	{
		// Missing string attributes become empty strings, which matches the field defaults.
		staffUniqueId = xml.getAttributeOrEmpty("StaffUniqueId");
		staffName = xml.getAttributeOrEmpty("StaffName");
		rotaName = xml.getAttributeOrEmpty("RotaName");
		location = xml.getAttributeOrEmpty("Location");
		caseloadName = xml.getAttributeOrEmpty("Caseload");
		details = xml.getAttributeOrEmpty("Details");
		colour = xml.getInt("Colour");
		status = xml.getShort("Status");
		start = xml.getDateTimeAttrLegacy("Start");
		end = xml.getDateTimeAttrLegacy("End");
		arrived = xml.getDateTimeAttrLegacy("Arrived");
		seen = xml.getDateTimeAttrLegacy("Seen");
		finished = xml.getDateTimeAttrLegacy("Finished");
		modified = xml.getDateTimeAttrLegacy("Modified");
		deleted = xml.getBooleanAttr("Deleted");
		branchUniqueId = xml.getAttributeOrEmpty("BranchUniqueId");

		String referralId = xml.getAttributeOrEmpty("ReferralUniqueId");
		// A blank or missing referral attribute leaves the current referral id untouched.
		if (!StringUtils.isBlank(referralId))
		{
			setReferralInUniqueId(referralId);
		}

		XmlTag slotTypeTag = xml.getSingleChildNamed("SlotType");
		// slotType is replaced only when a SlotType child exists.
		if (slotTypeTag != null)
		{
			slotType = SlotType.fromRecord(slotTypeTag);
		}
	}

	@Override
	public DateTime getDtEvent()
	{
		// Both the event date and the creation date report the appointment start.
		return start;
	}

	@Override
	public DateTime getDtEventCreation()
	{
		return start;
	}

	@Override
	public void saveExtra(XmlTag xml, boolean forCreation)
	{
		// The "" defaults here mirror the getAttributeOrEmpty reads in loadExtra.
		xml.setAttributeIfChanged("StaffUniqueId", staffUniqueId, "");
		xml.setAttributeIfChanged("StaffName", staffName, "");
		xml.setAttributeIfChanged("RotaName", rotaName, "");
		xml.setAttributeIfChanged("Caseload", caseloadName, "");
		xml.setAttributeIfChanged("Location", location, "");
		xml.setStringIfNotEmpty("Details", details);
		xml.setIntPair("Colour", colour, -1);
		xml.setIntPair("Status", status, -1);
		xml.setDateTimeIfPresent("Start", start);
		xml.setDateTimeIfPresent("End", end);
		xml.setDateTimeIfPresent("Arrived", arrived);
		xml.setDateTimeIfPresent("Seen", seen);
		xml.setDateTimeIfPresent("Finished", finished);
		xml.setDateTimeIfPresent("Modified", modified);

		xml.setYesFlag("Deleted", deleted);
		// BranchUniqueId is written unconditionally, and the slot type becomes a child tag that
		// loadExtra reads back with getSingleChildNamed.
		xml.setAttribute("BranchUniqueId", branchUniqueId);
		if (slotType != null)
		{
			XmlTag slotTypeTag = slotType.toRecord();
			xml.addChildTag(slotTypeTag);
		}
	}

	@Override
	public ClinicalEntity newEmptyInstance()
	{
		return new AppointmentEvent();
	}

	@Override
	public short getIcon()
	{
		return 16;
	}


	public String getStaffName()
	{
		return staffName;
	}

	@Override
	public String getStatusText()
	{
		return "Appointment";
	}

	public short getStatus()
	{
		return status;
	}

	@Override
	public int getRevision()
	{
		return 33;
	}


	public String getBranchName()
	{
		// The organisation comes from the staff role found by the event key. When the role has
		// none, it is found through the background patient by the role's org id, and the branch is
		// then resolved from branchUniqueId.
		StaffRole staffRole = StaffRole.findByUniqueId(getEventKey());
		Organisation owner = staffRole.getOrganisation();
		if (owner == null)
		{
			Patient bgPatient = Session.getBackgroundPatient();
			owner = bgPatient.findOrganisation(staffRole.getOrgId());
		}

		Identified branch = owner.resolveBranch(getBranchUniqueId());

		return branch.getDisplayName();
	}

	public Organisation getBranch()
	{
		// Unlike getBranchName, this always looks up through the background patient and does not
		// use branchUniqueId.
		StaffRole staffRole = StaffRole.findByUniqueId(staffUniqueId);
		Organisation org = Session.getBackgroundPatient().findOrganisation(staffRole.getOrgId());
		return org;
	}

	public String getBranchId()
	{
		return getBranch().getUniqueId();
	}

	public String getDetails()
	{
		return details;
	}

	public boolean isStillActive()
	{
		return isActiveStatus();
	}

	public String getBranchUniqueId()
	{
		return branchUniqueId;
	}

	@Override
	public String getTagName()
	{
		return "Slot";
	}

	@Override
	public String getTypeDescription()
	{
		return "Appointment";
	}

	@Override
	public Event getEvent()
	{
		return null;
	}

	public DateTime getStart()
	{
		return start;
	}

	public DateTime getEnd()
	{
		return end;
	}

	@Override
	public boolean getShouldBeDisplayed()
	{
		return true;
	}

	public String getTimeRangeText()
	{
		return formatTimeRange(start, end);
	}


	public SlotType getSlotType()
	{
		return slotType;
	}

	public String getSlotTypeName()
	{
		// Gives an empty string when there is no slot type.
		SlotType slotType = getSlotType();
		if (slotType != null)
		{
			return slotType.getDisplayName();
		}

		return "";
	}
}
