/*
 * Request for a patient's geospatial data, sent as a RetrieveGeospatialData element carrying the
 * patient id and the filter's own fields. Replies are handled by a RetrieveGeospatialDataHandler.
 */
package app.clinical;

public final class RetrieveGeospatialDataRequest implements PatientRecordModel
{
	private String patientUniqueId = null;
	private LocationData filter = null;
	
	public RetrieveGeospatialDataRequest(String patientUniqueId, LocationData filter)
	{
		this.patientUniqueId = patientUniqueId;
		this.filter = filter;
	}
	
	@Override public ReplyMessage getViewModel()
	{
		return new RetrieveGeospatialDataHandler();
	}
	
	@Override public long getTimestamp()
	{
		// Calling this is reported as an invalid call and yields -1.
		ErrorReporter.logInvalidMethod();
		return -1;
	}
	
	@Override public XmlTag getRecord()
	{
		XmlTag locations = new XmlTag("RetrieveGeospatialData");
		locations.setAttribute("PatientUniqueId", patientUniqueId);
		// The filter writes its fields into the same element, so it must be non-null when the
		// record is built.
		filter.writeTo(locations);
		return locations;
	}
	
	@Override public boolean isDirty()
	{
		return MobileTimedCache.isEnabled();
	}
	
	@Override public boolean isActive()
	{
		return true;
	}
	
	@Override public boolean isLocked()
	{
		return true;
	}
	
	@Override public boolean isChanged()
	{
		return false;
	}

	@Override public boolean isSaved()
	{
		return true;
	}

	@Override public boolean isNew()
	{
		return true;
	}
}
