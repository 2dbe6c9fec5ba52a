/*
 * Tells the server which agreements version a patient has agreed to. The constructor copies the
 * patient's id, and takes the version from getDobLength. buildXml sends both, and the reply is
 * handled by SaveAgreementsResponse.
 */
package app.clinical;

/*
   Request to save the agreed version of the agreements for a patient.
*/
public class SaveAgreementsRequest extends XmlMessage
{
   private String patientId = "";
   /**
    * Stays -1 only if the constructor is bypassed, because the constructor always sets it from the
    * patient.
    */
   private int agreedVersion = -1;

   public SaveAgreementsRequest(Patient patient)
   {
      patientId = patient.getUniqueId();
      agreedVersion = patient.getDobLength();
   }

   @Override public ReplyMessage createReply()
   {
      return new SaveAgreementsResponse();
   }

   @Override public XmlTag buildXml()
   {
      XmlTag ret = new XmlTag("SaveAgreements");
      ret.setAttribute("patientId", patientId);
      ret.setInt("AgreedVersion", agreedVersion);

      return ret;
   }

   @Override public boolean isCacheable()
   {
      return false;
   }
}
