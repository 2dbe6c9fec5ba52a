/*
 * Builds the XML request for a patient's medication request data and parses the reply into a
 * bundle. The patient is captured once at construction, written as PatientUniqueId in writeFields,
 * and passed to the bundle parser in readXml. getReply returns null until readXml has run.
 */
package app.clinical;

/**
* A request to return all medication request data currently available for a patient.
*
* <RetrieveMedicationRequestData>
*   <PatientUniqueId>1234</PatientUniqueId>
* </RetrieveMedicationRequestData>
*/
public class MedicationRequestDataRequest extends MessageRequestBase
{
    private Patient patient = null;
    private MedicationRequestBundle reply = null;

    public MedicationRequestDataRequest()
    {
        super();
        // Fixed at construction, so the request and the parsed reply refer to the same patient
        // object.
        patient = Session.getBackgroundPatient();
    }

    @Override
    protected void writeFields(XmlTag ob)
    {
        ob.setStringIfNotEmpty("PatientUniqueId", patient.getUniqueId());
    }

    public MedicationRequestBundle getReply()
    {
        return(reply);
    }

    @Override
    public void readXml(XmlTag xmlTag)
    {
        reply = MedicationRequestBundle.parseBundle(xmlTag, patient);
    }

    @Override
    public String getTagName()
    {
        return "RetrieveMedicationRequestData";
    }

    @Override
    public boolean isValid(XmlTag xmlTag)
    {
        return true;
    }

    @Override
    public boolean isNew()
    {
        return false;
    }
}
