/*
 * Links a patient id to a location unique id, with start, end, deleted and status dates plus a
 * status code, stored under the "PatientPlaceLink" tag. The patient id is the only search field.
 * findForPatient queries by it, passing the same 96 that getRevision returns. hasPendingChanges
 * reads the dates that readFields fills.
 */
package app.clinical;

public class PatientLocationLink extends SelectableItem implements PatientIdentity
{
	private String patientId = "";
	private String locationUniqueId = "";
	private DateTime dtStart = null;
	private DateTime dtEnd = null;
	private DateTime dtDeleted = null;
	private long status = -1;
	private DateTime dtStatus = null;

	private boolean hasValidDates()
	{
		// dtDeleted and dtEnd start null, so they must be filled, for example by readFields,
		// before this is called.
		return this.dtDeleted.isSet() && this.dtEnd.isSet();
	}

	public static SmartList<PatientLocationLink> findForPatient(String id)
	{
		return DatabaseService.getInstance().findEntities(96, id);
	}

	@Override
	public void readFields(XmlTag xmlTag)
	{
		// Attribute names mix letter case ("patientId" and "status" versus "DtStart"), and each
		// must match the stored text exactly.
		this.patientId = xmlTag.getAttributeValue("patientId");
		this.locationUniqueId = xmlTag.getAttributeValue("LocationUniqueId");
		this.dtStart = xmlTag.getDateTimeAttrLegacy("DtStart");
		this.dtEnd = xmlTag.getDateTimeAttrLegacy("DtEnd");
		this.dtDeleted = xmlTag.getDateTimeAttrLegacy("DtDeleted");
		this.status = xmlTag.getLong("status");
		this.dtStatus = xmlTag.getDateTimeAttrLegacy("DtStatus");
	}

	@Override
	public void writeFields(XmlTag xmlTag, boolean b)
	{
		xmlTag.setAttribute("patientId", this.patientId);
		xmlTag.setAttribute("LocationUniqueId", this.locationUniqueId);
		xmlTag.setDateTimeAttr("DtStart", this.dtStart);
		xmlTag.setDateTimeAttr("DtEnd", this.dtEnd);
		xmlTag.setDateTimeAttr("DtDeleted", this.dtDeleted);
		xmlTag.setLong("status", this.status);
		xmlTag.setDateTimeAttr("DtStatus", this.dtStatus);
	}

	@Override
	public boolean hasPendingChanges()
	{
		// True only when both dates are set and the status is 0 or 1; any other status gives
		// false.
		if (!hasValidDates())
			return false;

		if (this.status == 0)
			return true;

		if (this.status == 1)
			return true;

		return false;
	}

	@Override
	public String getTagName()
	{
		return "PatientPlaceLink";
	}

	@Override
	public int getValue()
	{
		return 199;
	}

	@Override
	public String getDisplayName()
	{
		return "";
	}

	@Override
	public String getPatientUniqueId()
	{
		return this.patientId;
	}

	@Override
	public String getAuthorityId()
	{
		return "";
	}

	@Override
	public boolean isOnline()
	{
		return false;
	}

	@Override
	public boolean isSelectable()
	{
		return ObsMode.isObsEnabled();
	}

	@Override
	public boolean isSynchronised()
	{
		return false;
	}

	@Override
	public String getPatientSurname()
	{
		// Returns the location id in place of a surname.
		return this.locationUniqueId;
	}

	@Override
	public int getRevision()
	{
		return 96;
	}

	@Override
	public SmartList<String> getSearchFields()
	{
		return SmartList.singleton(this.patientId);
	}

	@Override
	public String getStatusText()
	{
		return "patient location";
	}
}
