/*
 * Reply handler for the PatientRemovedReply tag. It reads no content and accepts a reply only when
 * its PatientUniqueId attribute is non-blank and equals the id given at construction; a mismatch
 * is logged with both ids.
 */
package app.clinical;

public class PatientRemovedReplyHandler implements ReplyMessage
{
    private String expectedPatientId = null;
    
    public PatientRemovedReplyHandler(String expectedPatientId)
    {
        this.expectedPatientId = expectedPatientId;
    }
    
    @Override
    public String getTagName()
    {
        return "PatientRemovedReply";
    }
    
    @Override
    public void readXml(XmlTag tag) throws BookingException
    {
        // nothing to process.
    }

    @Override
    public boolean isValid(XmlTag tag)
    {
        String patientId = tag.getAttributeValue("PatientUniqueId");

        boolean idsMatch = false;

        // A blank attribute fails even when the expected id is also blank, because the blank check
        // runs before the comparison.
        if ((StringUtils.isNullOrBlank(patientId) == false) && (patientId.equals(this.expectedPatientId)))
        {
            idsMatch = true;
        }

        if(idsMatch == false)
        {
            AppLogger.logInfo("ID received from server [" + patientId + "] is different to ID on client [" + this.expectedPatientId + "]");
            
        }
        return idsMatch;
    }

}
