/*
 * Models one vaccination entry: the vaccine part id, dose, batch and lot numbers, site, method,
 * expiry, reason, area and a status code. readFields and writeFields move these fields to and from
 * XML. Display text is built from lookups keyed by the part id: VaccPartLookup gives the code and
 * part name, and VaccineLookup gives the vaccine name, method texts and region and risk-group
 * names. getNestedItems fills the answers list with one pattern string per detail row, with a
 * patient-app layout and an online layout. The static create builds a new entry and adds it to the
 * current session patient.
 */
package app.clinical;

import java.util.ArrayList;

public final class Vaccination extends ClinicalEntry implements ItemDetail, ItemSource2 {
	/**
	 * Grey colour for the method line in getItems.
	 */
	public static final String GREY = StringUtils.toHexColour(150, 150, 150);
	private String dose = null;
	private String vaccPartUniqueId = null;
	private String batchNumber = null;
	private String lotNumber = null;
	private String risk = null;
	private Long site = null;
	private Long method = null;
	private DateTime expiry = null;
	private Long vaccReason = null;
	private Long vaccArea = null;
	private Long gmsStatus = null ;
	private String textualDesc = null;
	private boolean createCert = false;
	/**
	 * Rebuilt on every getNestedItems call; the helpers that append to it need that call to have
	 * run first.
	 */
	private SmartList<String> answers = null;
	/**
	 * Captured at construction so buildAreaText can log where a record with no area value was
	 * made.
	 */
	private Throwable creationStack = new Throwable("This PxVaccination was created from here.");

	private void addNoteAnswer(SmartList<SmartList<String>> details) {
		SmartList<String> detailsSub = new SmartList<String>();
		String note = this.getNoteText();
		detailsSub.add(note);
		// The note row is added only when the note has text, but "%1" is appended to answers
		// either way.
		if (!StringUtils.isEmpty(note)) {
			details.add(detailsSub);
		}
		answers.add("%1");
	}

	/**
	 * Builds a new entry with empty strings for the text fields, -1 for site and method, a blank
	 * expiry and status 0, then adds it to the current session patient's list. A consultation note
	 * is created only when the note text is not blank.
	 */
	public static void create(Event event, VaccPartLookup part,
			long riskGroupCode, long regionCode, String note) {
		VaccPartLookup vaccine = part;
		String vaccinePartId = vaccine.getVaccPartId();
		Vaccination vacc = new Vaccination();
		vacc.markNew();
		vacc.setEvent(event);
		vacc.setVaccPartUniqueId(vaccinePartId);
		vacc.setDose("");
		vacc.setBatchNumber("");
		vacc.setLotNumber("");
		vacc.setRisk("");
		// One shared Long of -1 marks both site and method as not recorded.
		Long thisIsUnknown = Long.valueOf(-1L);
		vacc.setSite(thisIsUnknown);
		vacc.setMethod(thisIsUnknown);
		vacc.setExpiry(DateTime.blank());
		vacc.setVaccReason(riskGroupCode);
		vacc.setVaccArea(regionCode);
		// Status 0 is neither active (1) nor complete (2).
		vacc.setGmsStatus(Long.valueOf(0L));
		Patient pat = Session.getCurrentPatient();
		pat.getVaccinations().add(vacc);
		if (!StringUtils.isBlank(note)) {
			ConsultationNote.create(note, vacc, event);
		}
	}

	private String buildAreaText() {
		String areaText = null;
		// A null area is logged together with the creation stack and shown as "Unknown" instead of
		// being looked up.
		if (vaccArea == null) {
			AppLogger.reportMessage("Vaccination with null vaccAreaCode. VaccPartUniqueId = " + this.vaccPartUniqueId
					+ ", InsertMode: " + this.getInsertMode());
			AppLogger.logInfo("Creation stack to follow:");
			AppLogger.logThrowable(this.creationStack);
			areaText = "Unknown";
		} else {
			areaText = VaccineLookup.regionName(vaccArea);
		}
		return Localizer.formatObject("Area: {0}", areaText);
	}

	private SmartList<SmartList<String>> buildDetails() {
		SmartList<SmartList<String>> details = new SmartList<SmartList<String>>();
		// In the patient-app layout each present line is its own row with a "%1" pattern: the
		// reason if the lookup names it, the area only when the reason code is 1, then the note.
		String reason = buildReasonText();
		if (!StringUtils.isEmpty(reason)) {
			details.add(SmartList.singleton(reason));
			answers.add("%1");
		}
		if (vaccReason != null && vaccReason.longValue() == 1L) {
			details.add(SmartList.singleton(buildAreaText()));
			answers.add("%1");
		}
		addNoteAnswer(details);
		return details;
	}

	private String buildReasonText() {
		// A blank risk-group name yields null, which callers treat as no reason line.
		String v = VaccineLookup.riskGroupName(vaccReason);
		if (!StringUtils.isBlank(v)) {
			return Localizer.formatObject("Reason: {0}", v);
		}
		return null;
	}

	public void setBatchNumber(String batchNumber) {
		this.batchNumber = batchNumber;
	}

	public void setLotNumber(String lotNumber) {
		this.lotNumber = lotNumber;
	}

	public void setCreateCert(boolean createCert) {
		this.createCert = createCert;
	}

	public void setExpiry(DateTime expiry) {
		this.expiry = expiry;
	}

	@Override
	public void readFields(XmlTag tag) {
		// Dose and part id become empty strings when absent, while batch, lot and risk stay as
		// getAttributeValue returns them.
		dose = tag.getAttributeOrEmpty("Dose");
		vaccPartUniqueId = tag.getAttributeOrEmpty("VaccPartUniqueId");
		batchNumber = tag.getAttributeValue("B1");
		lotNumber = tag.getAttributeValue("B2");
		risk = tag.getAttributeValue("Risk");
		site = tag.getLongObject("Site");
		method = tag.getLongObject("Method");
		expiry = tag.getDateTimeLegacy("Expiry");
		// Reason, area and status default to 0 when their attributes are missing.
		vaccReason = tag.getLongOr("VaccReason", 0L);
		vaccArea = tag.getLongOr("VaccArea", 0L);
		gmsStatus = tag.getLongOr("Gms", 0L);
		textualDesc = tag.getAttribute("TextualVaccDesc", null);
		createCert = tag.getBooleanOr("CreateCert", false);
	}

	public void setDose(String dose) {
		this.dose = dose;
	}

	public void setGmsStatus(Long status) {
		this.gmsStatus = status;
	}

	@Override
	public boolean isComplete() {
		if (gmsStatus == null) {
			return false;
		}
		// Complete means status 2 only; a null status counts as not complete.
		return gmsStatus.longValue() == 2L;
	}

	public void setMethod(Long method) {
		this.method = method;
	}

	public void setRisk(String risk) {
		this.risk = risk;
	}

	public void setSite(Long site) {
		this.site = site;
	}

	public void setVaccArea(Long region) {
		this.vaccArea = region;
	}

	public void setVaccPartUniqueId(String vaccPartUniqueId) {
		this.vaccPartUniqueId = vaccPartUniqueId;
	}

	@Override
	public SmartList<String> getItems(Patient style) {
		SmartList<String> details = new SmartList<String>();
		// A stored textual description replaces all other display text.
		if (!StringUtils.isEmpty(textualDesc)) {
			details.add(textualDesc);
			return details;
		}
		// Without a part id no lookup is possible, so a message label is shown instead.
		if (StringUtils.isBlank(vaccPartUniqueId)) {
			String errorMsg = "This vaccination cannot be displayed until the patient record has been retrieved while online.";
			details.addLabel(errorMsg);
			return details;
		}
		String desc = getVaccineName();
		String ctv3 = getCtv3Term();
		String methodText = getMethodText();
		// If any lookup result is missing, the message label is shown instead of partial text.
		if (desc == null || methodText == null || ctv3 == null) {
			String errorMsg = "This vaccination cannot be displayed until the vaccination lookup information has finished downloading.";
			details.addLabel(errorMsg);
			return details;
		}
		// The HTML is the vaccine name, the part name in brackets, a line break, then the method
		// text in grey.
		StringBuilder sb = new StringBuilder();
		sb.append("<HTML>");
		sb.append(desc);
		sb.append(" ");

		sb.append("(");
		sb.append(ctv3);
		sb.append(")");
		StringUtils.appendLineBreak(sb);

		StringUtils.appendColouredText(sb, methodText, false, GREY);
		sb.append("</HTML>");
		details.add(sb.toString());
		return details;
	}

	public void setVaccReason(Long vaccReason) {
		this.vaccReason = vaccReason;
	}

	@Override
	public void writeFields(XmlTag tag, boolean forEncryption) {
		tag.setAttribute("VaccPartUniqueId", vaccPartUniqueId);

		// B1 and B2 hold the batch and lot numbers, matching the tags readFields uses; empty
		// values are not written.
		tag.setStringIfNotEmpty("B1", batchNumber);
		tag.setStringIfNotEmpty("B2", lotNumber);
		tag.setStringIfNotEmpty("Risk", risk);
		tag.setStringIfNotEmpty("Dose", dose);
		tag.setLongIfPresent("Site", site);
		tag.setLongIfPresent("Method", method);
		tag.setDateTimeIfPresent("Expiry", expiry);
		// The 0L passed here matches the default readFields uses when these attributes are
		// missing.
		tag.setLongPair("VaccReason", vaccReason, 0L);

		tag.setLongPair("VaccArea", vaccArea, 0L);

		tag.setLongPair("Gms", gmsStatus, 0L);

		tag.setStringIfNotNull("TextualVaccDesc", textualDesc);

		tag.setYesNo("CreateCert", createCert);
	}

	@Override
	public SmartList<SmartList<String>> getNestedItems(Patient style) {
		answers = new SmartList<String>();
		SmartList<SmartList<String>> details = new SmartList<SmartList<String>>();

		if (StringUtils.isBlank(vaccPartUniqueId)) {
			// With a blank part id no rows or patterns are produced at all.
			return details;
		}
		if (AppState.isPatientApp()) {
			return buildDetails();
		}
		// The online layout is one row of dose, reason and area. With both extras present the
		// pattern is "%1;%2;%3".
		String dosePercent = "%1";
		// The pattern index follows the number of strings already in the row. Example: with no
		// reason and an area present, the row is dose and area and the pattern is "%1;%2".
		SmartList<String> detailsSub = new SmartList<String>();
		detailsSub.add(dose);
		String reason = buildReasonText();
		if (!StringUtils.isBlank(reason)) {
			detailsSub.add(reason);
			dosePercent = dosePercent + ";%2";
		}
		String area = buildAreaText();
		if (!StringUtils.isBlank(area)) {
			detailsSub.add(area);
			dosePercent = dosePercent + ";%" + (StringUtils.isBlank(reason) ? 2 : 3);
		}
		details.add(detailsSub);
		answers.add(dosePercent);
		// The note follows as its own row after the combined dose, reason and area row.
		addNoteAnswer(details);
		return details;
	}

	@Override
	protected SmartList<? extends ClinicalEntry> getSiblingItems() {
		Patient pat = getPatient();
		SmartList<Vaccination> vaccsList = pat.getVaccinations();
		return vaccsList;
	}

	@Override
	public ClinicalEntity newEmptyInstance() {
		return new Vaccination();
	}

	@Override
	public String getTagName() {
		return "Vacc";
	}

	@Override
	public short getIcon() {
		return 20;
	}

	@Override
	public boolean getShouldBeDisplayed() {
		return true;
	}

	@Override
	public String getTypeDescription() {
		return "Vaccination";
	}

	@Override
	public long getElapsedTime() {
		// The part unique id is returned parsed as a number.
		long id = StringUtils.parseLong(vaccPartUniqueId);
		return id;
	}

	public String getMethodText() {
		// The method text comes from the content descriptions for this vaccine's code, joined with
		// ", "; it is null when the part lookup finds nothing.
		String vaccNameId = getCtv3Code();
		if (vaccNameId == null) {
			return null;
		}
		SmartList<String> methodText = VaccineLookup.contentDescTextsByVaccName(vaccNameId);
		return SmartList.join(methodText, ", ");
	}

	@Override
	public SmartList<StringKey> getItems() {
		SmartList<StringKey> vaccinations = new SmartList<StringKey>();
		String vaccNameId = getCtv3Code();
		// An unknown part gives an empty list rather than null.
		if (vaccNameId == null) {
			return vaccinations;
		}
		ArrayList<VaccineLookup> items = VaccineLookup.findByVaccName(vaccNameId);
		for (int i = 0; i < items.size(); i++) {
			VaccineLookup vaccineDetail = items.get(i);
			// One entry per lookup row, each being that row's content description.
			vaccinations.add(vaccineDetail.getContentDesc());
		}
		return vaccinations;
	}

	public String getVaccineName() {
		return VaccineLookup.getNameByVaccName(getCtv3Code());
	}

	@Override
	public boolean isNoteOnly() {
		return true;
	}

	@Override
	public boolean isActive() {
		if (gmsStatus == null) {
			return false;
		}
		// Active means status 1 only; a null status counts as inactive.
		return gmsStatus.longValue() == 1L;
	}

	public String getCtv3Code() {
		// Both the code and the part name come from the part lookup keyed by vaccPartUniqueId, and
		// both are null when no part matches.
		VaccPartLookup part = getVaccPart();
		if (part == null) {
			return null;
		}
		return part.getVaccNameId();
	}

	public String getCtv3Term() {
		VaccPartLookup part = getVaccPart();
		if (part == null) {
			return null;
		}
		return part.getPartName();
	}

	public VaccPartLookup getVaccPart() {
		VaccPartLookup part = VaccPartLookup.findPartByKey(vaccPartUniqueId);
		return part;
	}

}
