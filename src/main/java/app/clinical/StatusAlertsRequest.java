/*
 * Requests a patient's status alerts. It sends a RetrieveStatusAlerts tag carrying
 * PatientUniqueId, expects a PatientStatusAlertsReply for the same patient, and is never retried.
 */
package app.clinical;

public class StatusAlertsRequest extends XmlMessage
{ 
  // instance fields 
  private String    patientUniqueId   = null;
  
  public StatusAlertsRequest(String p)
  {
    patientUniqueId = p;
  } 

  // methods

  public ReplyMessage getViewModel()
  {
    return new PatientStatusAlertsReply(patientUniqueId);
  }
  
  public boolean isRetryable()
  {
    return false;
  }
  
  public XmlTag buildXml()
  {
    XmlTag t = new XmlTag("RetrieveStatusAlerts");
    t.setAttribute("PatientUniqueId", patientUniqueId);
    return t;
  }
  
  
} // class StatusAlertsRequest
