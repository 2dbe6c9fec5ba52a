/*
 * Patient event recording a staff visit: requester, assignee, requested date, status, notes,
 * vehicle, start, finish and cancel times, and linked care plans. loadExtra reads these from XML
 * attributes, drops care plan links whose care plan id repeats, and then canonicalizes the id and
 * name strings; saveExtra writes them back. The location comes from the patient when the vehicle
 * id is blank; otherwise it is the latest patient location of the out-of-hours case that refers to
 * this visit. The display helpers build HTML text and grouped detail lists, and hasPendingChanges
 * decides by vehicle, cancellation, assignee and time window.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Visit event entry
 */
public final class Visit extends PatientEvent {

	/** Identity of the staff member who requested the visit. */
	private String requestedStaffUniqueId = "";

	/** Name of the staff member who requested the visit. */
	private String requestedStaffName = "";

	/** Identity of the staff member assigned to the visit. */
	private String assignedStaffUniqueId = "";

	/** Name of the staff member assigned to the visit. */
	private String assignedStaffName = "";

	/** Date and time of the visit. */
	private DateTime requestedDate = DateTime.empty();

	/** 0 when requested, 1 when accepted, -1 when cancelled. */
	private int status = 0;

	/** Notes about the visit. */
	private String notes = "";

	/**
	 * A blank value makes getLocation use the patient's address instead of the out-of-hours case.
	 */
	private String vehicleUniqueId = "";

	private DateTime started = DateTime.unset();

	private DateTime finished = DateTime.unset();

	private DateTime cancelled = DateTime.unset();

	private SmartList<VisitCarePlanLink> carePlanLinks = new SmartList<VisitCarePlanLink>();

	/**
	 * Runs after all attributes are read, so the stored ids and names are canonical; notes are
	 * left as read.
	 */
	private void unescapeFields() {
		requestedStaffUniqueId = StringHelper.canonicalize(requestedStaffUniqueId);
		requestedStaffName = StringHelper.canonicalize(requestedStaffName);

		assignedStaffUniqueId = StringHelper.canonicalize(assignedStaffUniqueId);
		assignedStaffName = StringHelper.canonicalize(assignedStaffName);
		
		vehicleUniqueId = StringHelper.canonicalize(vehicleUniqueId);
	}
	
	/**
	 * Returns an empty AddressDetails when no matching case has a location.
	 */
	private AddressDetails getStaffLocation() {
		OohCaseLocation staffLocation = findRequestingStaff();
		
		if (staffLocation == null) {
			return new AddressDetails();
		}
		else {
			return staffLocation.getAddress();
		}		
	}
	
	private AddressDetails getPatientLocation() {
		if (getPatient()==null) {
			return new AddressDetails();
		}
		else {
			// Uses the AddressDetails the patient returns from getEmailObject.
			return getPatient().getEmailObject();
		}
	}
	
	/**
	 * Linear scan of the cached cases. The first case whose visit id equals this visit's unique id
	 * and has a latest location wins; a matching case without a location is skipped and the search
	 * goes on.
	 */
	private OohCaseLocation findRequestingStaff() {
		
		ArrayList oohCases = StorableCache.getPnItems();
		int count = oohCases.size();
		
		for(int i = 0; i < count; i++){
			OohCase oohCase = (OohCase) oohCases.get(i);
			
			if (oohCase.getVisitId().equals(getUniqueId())) {
				OohCaseLocation latestLocation = oohCase.getLatestPatientLocation();
				
				if (latestLocation != null) {
					return latestLocation;
				}
			}			
		}
		
		return null;
	}
		
	private boolean containsCarePlanLink(VisitCarePlanLink addUs) {
		String find = addUs.getCarePlanUniqueId();

		for(int i = 0; i < carePlanLinks.size(); i++) {
			VisitCarePlanLink link = carePlanLinks.get(i);

			if (link.getCarePlanUniqueId().equals(find)) {
				return true;
			}
		}

		return false;
	}
	
	private void loadCarePlanLinks(XmlTag parent) {
		ArrayList children = parent.getChildrenNamed("VisitCarePlanLink");
		//A visit can be associated with more than one patient care plan.
		int total = children.size();

		for(int i = 0; i < total; i++) {
			XmlTag careItemLink = (XmlTag) children.get(i);
			
			VisitCarePlanLink link = new VisitCarePlanLink();
			link.processXml(careItemLink);
			
			// A later link with an already seen care plan id is dropped, so the first one read is
			// kept.
			if (!containsCarePlanLink(link)) {
				carePlanLinks.add(link);
			}
		}		
	}
	
	private void saveCarePlanLinks(XmlTag parent) {
		int count = carePlanLinks.size();

		for(int i = 0; i < count; i++) {
			VisitCarePlanLink careLink = carePlanLinks.get(i);
				
			careLink.writeFields(parent, false);
		}		
	}
	
	// ----- DISPLAY -----

	public boolean isActive() {
		return !getDirty();
	}
	
	public SmartList<String> getItems(Patient patient) {
		SmartList<String> items = new SmartList<String>();
		String detail;
		
		if (StringUtils.isBlank(assignedStaffName)) {
			detail = Localizer.translateSimple("Visit");
		}
		else {
			// The assignee name is HTML-encoded because the text is wrapped in HTML tags below.
			detail = Localizer.formatObjectInContext("Visit with {0}", "{0} is the staff name and location, e.g. 'Visit with Sam Taylor at ChongQing Unit 1'", HtmlEntities.encodeHtml(assignedStaffName));
		}
		
		items.add("<HTML>" + detail + "</HTML>");
		return items;
	}
	
	public SmartList<String> getSearchFields() {
		SmartList<String> searchFields = new SmartList<String>();
		String location = getLocation().getPostCode();
		
		// Search fields are, in order, the date formatted with offset 1, an empty slot, the
		// postcode, and then the original unique id if it is not blank, giving three or four
		// entries.
		searchFields.add(DateTime.formatWithOffset(requestedDate, 1));
		
		searchFields.add("");
		searchFields.add(location);
		
		String originalUniqueId = getOriginalUniqueId();
		
		if (!StringUtils.isBlank(originalUniqueId)) {
			searchFields.add(originalUniqueId);
		}
		
		return searchFields;
	}
		
	public SmartList<SmartList<String>> getNestedItems(Patient patient) {
		SmartList<SmartList<String>> items = new SmartList<SmartList<String>>();
		
		//Notes:
		SmartList<String> notesItems = new SmartList<String>();
		
		// The notes group always comes first, even when the notes are empty; the request group may
		// be an empty list.
		notesItems.add(notes);		

		items.add(notesItems);
		
		//Request:
		SmartList<String> requestItems = new SmartList<String>();
		
		if (!StringUtils.isBlank(requestedStaffName)) {
			requestItems.add(Localizer.formatObjectInContext("Staff Requested: {0}", 
					"details for a visit, showing the staff member who requested the visit, e.g. Staff Requested: 'Sam Taylor at Unit A'", 
					requestedStaffName));
		}
		
		items.add(requestItems);
		
		return items;
	}
	
	// ----- REMOTE METHOD INVOCATION -----
	
	public void applyData(XmlTag data) {
		processXml(data);
	}

	public XmlTag getData() {
		return toSendRecord();
	}

	// ----- STATUS -----

	public boolean isCancelled() {
		return status == -1;
	}

	@Override
	public CachedDataSummary getQuery() {
		return new SaveVisitItem(this);
	}

	// ----- PERSISTENCE -----

	public String getTagName() {
		return "Visit";
	}

	public ClinicalEntity newEmptyInstance() {
		return new Visit();
	}

	public void loadExtra(XmlTag element) {
		status = element.getInt("Status");
		
		// Integer.MIN_VALUE is treated as no status and becomes 0, meaning requested.
		if (status == Integer.MIN_VALUE) {
			status = 0;
		}
		
		requestedStaffUniqueId = element.getAttributeOrEmpty("RequestedStaffUniqueId");		
		requestedStaffName = element.getAttributeOrEmpty("RequestedStaffName");

		// Unlike the other strings, this read does not default to empty; the value is saved only
		// when not null and is null-checked in hasPendingChanges.
		assignedStaffUniqueId = element.getAttributeValue("AssignedStaffUniqueId");
		assignedStaffName = element.getAttributeOrEmpty("AssignedStaffName");

		requestedDate = element.getDateTimeAttrLegacy("RequestedDate");
		
		notes = element.getAttributeOrEmpty("Notes");
		
		vehicleUniqueId = element.getAttributeOrEmpty("VehicleUniqueId");
		
		// These three times are written back only when present.
		started = element.getDateTimeNow("Started");
		finished = element.getDateTimeNow("Finished");
		cancelled = element.getDateTimeNow("Cancelled");
		
		loadCarePlanLinks(element);
		// Care plan links are loaded first, then the fields are canonicalized after every
		// attribute has been read.
		unescapeFields();
	}

	public DateTime getDtEvent() {
		return requestedDate;
	}
	
	public DateTime getDtEventCreation() {
		return requestedDate;
	}
	
	/**
	 * Visits are hidden in the patient app.
	 */
	public boolean getShouldBeDisplayed() {
		return !AppState.isPatientApp();
	}
	
	public void saveExtra(XmlTag element, boolean sending) {
		element.setInt("Status", status);
		element.setAttribute("RequestedStaffUniqueId", requestedStaffUniqueId);
		element.setAttribute("RequestedStaffName", requestedStaffName);
		element.setStringIfNotNull("AssignedStaffUniqueId", assignedStaffUniqueId);
		element.setAttribute("AssignedStaffName", assignedStaffName);
		element.setDateTimeAttr("RequestedDate", requestedDate);
		element.setAttribute("Notes", notes);
		element.setStringIfNotEmpty("VehicleUniqueId", vehicleUniqueId);
		element.setDateTimeIfPresent("Started", started);
		element.setDateTimeIfPresent("Finished", finished);
		element.setDateTimeIfPresent("Cancelled", cancelled);
		saveCarePlanLinks(element);
	}

	// ----- ACCESSORS -----

	/**
	 * Returns the unique id of the staff member assigned to the visit.
	 */
	public String getAssignedStaffUniqueId() { return assignedStaffUniqueId; }

	public String getEventText() { return notes; }
	
	public AddressDetails getLocation() {
		if (StringUtils.isBlank(vehicleUniqueId)) {
			return getPatientLocation();
		}
		else {
			return getStaffLocation();
		}
	}
		
	public boolean hasPendingChanges() {
		String currentVehicleUniqueId = Vehicle.currentUniqueId();
		
		// A visit on the current vehicle counts as pending even when cancelled, because this test
		// comes before the cancellation check.
		if (vehicleUniqueId.equals(currentVehicleUniqueId)) {
			return true;
		}
		else if (isCancelled()) {
			return false;
		}
		else {
			String currentStaffUniqueId = AppState.getCurrentStaffMember().getUserUniqueId();
			// The event key is the assigned staff id, so this branch applies only to visits
			// assigned to the current staff member whose requested date falls within the window.
			String assignedStaffUniqueId = getEventKey();

			if (assignedStaffUniqueId!=null && assignedStaffUniqueId.equals(currentStaffUniqueId)) {
				if (isWithinWindow(getDtEvent())) {
					return true;
				}
			}
		}

		return false;
	}
	
	public DateTime getRequestedDate() {
		return requestedDate;
	}

	public String getRequestedStaffName() {
		return requestedStaffName;
	}

	/**
	 * Returns {@code true} if this {@code Visit} is currently requested.
	 */
	public boolean isRequested() {
		return status == 0;
	}

	/**
	 * Returns {@code true} if this {@code Visit} is currently accepted.
	 */
	public boolean isAccepted() { return status == 1; }

	public boolean hasDate() { return DateTime.isSet(requestedDate); }

	public boolean isPending() {
		// Equivalent to status 0, since a requested status can never also be accepted.
		return isRequested() && !isAccepted();
	}

	public String getStatusText() {
		return "Visit";
	}
	
	/**
	 * Visits expose no Event, so callers get null here.
	 */
	public Event getEvent() {
		return null;
	}
		
	public short getIcon() { return 17; }
	
	/**
	 * Retrieves the name that is displayed for this object type.
	 */
	public String getTypeDescription() { return "Visit"; }

	public int getRevision() {
		return 1;
	}

	public String getEventKey() {
		return getAssignedStaffUniqueId();
	}
}
