package app.clinical;

/**
 * Wraps up the XML required to dispatch a patient retrieval
 */
public class PatientRetrieveRequest extends XmlMessage
{
  private String patientId = "";

  public PatientRetrieveRequest(String patientId)
  {
    this.patientId = patientId;
  }
  
  @Override
  public ReplyMessage getViewModel()
  {
    return new PatientRetrieval(patientId);
  }
  
  @Override
  public XmlTag buildXml()
  {
    XmlTag xml = new XmlTag("PatientRetrieve");
    xml.setAttribute("PatientId", patientId);
    
    // Drug and read-code reference data are requested only in the patient app.
    if (AppState.isPatientApp())
    {
      xml.setYesFlag("IncludeDrugReferenceData", true);
      xml.setYesFlag("IncludeReadCodeReferenceData", true);
    }
    
    // Retrieval mode is 1 only in environment mode 2, and 0 in every other mode.
    if (AppState.getEnvironmentMode() == 2)
    {
      xml.setInt("RetrievalMode", 1);
    }
    else
    {
      xml.setInt("RetrievalMode", 0);
    }
    
    return xml;
  }

  @Override
  public boolean isNew()
  {
    return false;
  }
}
