/*
 * Holds one hospital admission for a patient: created, deleted, admitted and discharged
 * timestamps, plus organisation and consultant details, all read from and written to XML
 * attributes. Search matches on the patient unique id, while sorting uses the admitted date as key
 * and the discharged date as value. hasPendingChanges combines the current time, the deleted and
 * discharged timestamps and the current user's organisation. getTitle and isVisible log an
 * invalid-method call and return empty text or false.
 */
package app.clinical;

public class HospitalAdmission2 extends SelectableItem implements ScrollPositioner
	, SortableItem
{
	// Fields
	private String patientUniqueId = "";
	/**
	 * The date fields start as null; hasDefaultDates and hasAdmittedDate treat null as unset.
	 */
	private DateTime createdState = null;
	private DateTime deletedState = null;
	private DateTime admittedDate = null;
	private DateTime dischargedDate = null;
	private String organisation = "";
	private String consultantSpecialty = "";
	private String consultantId = "";

	// Local functions
	@Override
	public void readFields(XmlTag tag)
	{
		patientUniqueId = tag.getAttributeOrEmpty("PatientUniqueId");

		createdState = tag.getDateTimeAttrLegacy("Created");
		deletedState = tag.getDateTimeAttrLegacy("deleted");
		admittedDate = tag.getDateTimeAttrLegacy("DtPatientAdmitted");
		dischargedDate = tag.getDateTimeAttrLegacy("DtPatientDischarged");
		organisation = tag.getAttributeOrEmpty("Org");
		consultantSpecialty = tag.getAttributeOrEmpty("PcConsultantSpecialty");
		consultantId = tag.getAttribute("ConsultantId", "");
	}

	@Override
	public String getTitle()
	{
		Logger.logInvalidMethod();

		return "";
	}

	@Override
	public void writeFields(XmlTag tag, boolean saveScreenState)
	{
		tag.setAttribute("PatientUniqueId", patientUniqueId);
		tag.setDateTimeAttr("Created", createdState);
		tag.setDateTimeAttr("deleted", deletedState);
		tag.setDateTimeAttr("DtPatientAdmitted", admittedDate);
		tag.setDateTimeAttr("DtPatientDischarged", dischargedDate);
		tag.setAttribute("Org", organisation);
		tag.setAttribute("PcConsultantSpecialty", consultantSpecialty);
		tag.setAttribute("ConsultantId", consultantId);
	}

	@Override
	public SmartList<String> getSearchFields()
	{
		SmartList<String> result = new SmartList<String>();

		result.add(patientUniqueId);

		return result;
	}

	@Override
	public TreeNode getSortKey()
	{
		// The key is the admission date, which stays null if it was never set.
		return this.getAdmittedDate();
	}

	@Override
	public boolean isVisible()
	{
		Logger.logInvalidMethod();

		return false;
	}

	@Override
	public boolean isSelectable()
	{
		return ObsMode.isObsEnabled();
	}

	public String getConsultantId()
	{
		return consultantId;
	}

	@Override
	public ClinicalEntity newEmptyInstance()
	{
		return new HospitalAdmission2();
	}

	public DateTime getAdmittedDate()
	{
		return admittedDate;
	}

	public DateTime getDischargedDate()
	{
		return dischargedDate;
	}

	public String getConsultantSpecialty()
	{
		return consultantSpecialty;
	}

	public String getOrganisation()
	{
		return organisation;
	}

	public boolean hasDefaultDates()
	{
		// dtNow holds the deleted timestamp here. A null date is mapped to DateTime.minValue() so
		// that isDefault can be called on it. The result is true only when both dates count as
		// default.
		DateTime dtNow = this.deletedState;
		DateTime dtDisc = this.dischargedDate;

		if (dtNow == null)
			dtNow = DateTime.minValue();
		if (dtDisc == null)
			dtDisc = DateTime.minValue();

		return (dtNow.isDefault()) && (dtDisc.isDefault());
	}

	public boolean hasAdmittedDate()
	{
		if (this.admittedDate == null)
			return false;

		// A null date and a default date both count as having no admission date.
		return !this.admittedDate.isDefault();
	}

	@Override
	public boolean hasPendingChanges()
	{
		// Pending only while not yet deleted or discharged as of now, and only if the organisation
		// equals the current user's organisation id.
		DateTime dtNow = DateTime.now();
		boolean isDeleted = dtNow.isAtOrAfter(this.deletedState);
		// Example: a discharge dated yesterday lies at or before now, so isDischarged is true and
		// the record reports no pending changes.
		boolean isDischarged = dtNow.isAtOrAfter(this.dischargedDate);
		// A record whose organisation differs from the current user's organisation id never
		// reports pending changes.
		boolean isUser = (AppState.getOrganisationUniqueId().equals(this.organisation));
		boolean result = !isDeleted && !isDischarged && isUser;

		return result;
	}

	@Override
	public TreeNode getSortValue()
	{
		// The sort value is the discharge date, whereas getSortKey uses the admission date.
		return this.getDischargedDate();
	}

	@Override
	public int getVisibleCount()
	{
		return 3;
	}

	@Override
	public boolean isOnline()
	{
		return false;
	}

	@Override
	public boolean isSynchronised()
	{
		return false;
	}

	@Override
	public String getStatusText()
	{
		return "Hospital Admission";
	}

	@Override
	public int getValue()
	{
		return 202;
	}

	@Override
	public String getTagName()
	{
		return "HospitalAdmissionNew";
	}

	@Override
	public int getRevision()
	{
		return 82;
	}
}
