/*
 * Parses every PatientDetails child of a server reply into a PatientDetails object, stamps each
 * with the current time and stores the batch through RecordService in one call; isValid accepts
 * any reply.
 */
package app.clinical;

import java.util.ArrayList;

public class CachePatientDetails implements ResponseHandler
{
	@Override
	public void readXml(XmlTag response) throws BookingException
	{
		ArrayList patientDetails = response.getChildrenNamed("PatientDetails");
		SmartList<PatientDetails> patientDetailsList = new SmartList<PatientDetails>();

		for (int i = 0; i < patientDetails.size(); i++)
		{
			XmlTag tag = (XmlTag)patientDetails.get(i);
			PatientDetails details = new PatientDetails();
			details.processXml(tag);
			details.setDtTouch(DateTime.now());
			patientDetailsList.add(details);
		}
		// Duplicates are removed before storing, so the store receives each distinct entry once.
		patientDetailsList.distinct();
		RecordService.getInstance().storeAll(patientDetailsList);
	}


	@Override
	public String getTagName()
	{
		return "CachePatientDetails";
	}

	@Override
	public boolean isValid(XmlTag response)
	{
		return true;
	}

}
