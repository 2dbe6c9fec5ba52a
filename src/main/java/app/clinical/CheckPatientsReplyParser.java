/*
 * Applies a server reply to locally stored patients by setting or clearing each patient's deducted
 * flag. readXml first collects the known ids whose patients have an unverified email. It then
 * marks every id in the comma-separated DeductedPatients value as deducted, except those pending
 * ids. Finally it clears the flag on each known id missing from that value. Example: with known
 * ids A and B, A pending, and the value "A,C", C is set deducted, A is left as stored, and B is
 * cleared.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashSet;

public class CheckPatientsReplyParser implements ResponseHandler
{
  private SmartList<String> patientUniqueIds = null;
  
  public CheckPatientsReplyParser(SmartList<String> patientUniqueIdsArg)
  {
     patientUniqueIds = patientUniqueIdsArg;
  }
  
  /**
   * Skips the current patient and ids with no stored record. A patient with unsaved changes keeps
   * its flag and is not saved, but it is still unlinked.
   */
  private void setDeducted(String uniqueIdArg, boolean deductedArg)
  {  
     String currentPatientId = Session.getCurrentPatientId();
     
     // The current patient is left unchanged
     if (uniqueIdArg.equals(currentPatientId))
        return;
          
     Patient p = (Patient) DatabaseService.getInstance().loadStorable(0, uniqueIdArg);
     if (p == null)
        return;
     
     if (!p.getDirty())
     {
        p.setDeducted(deductedArg);
        DatabaseService.getInstance().saveStorable(p);
     }
     
     p.doUnlink();
  }
  
  @Override
  public void readXml(XmlTag xtArg) 
      throws BookingException
  {
     HashSet<String> knownPatientsPendingCheck = new HashSet<String>();
     int knownPatientCount = patientUniqueIds.size();
     for (int i = 0; i < knownPatientCount; ++i)
     {
        String patientUniqueId = patientUniqueIds.get(i);     
        Patient p = Patient.loadByUid(patientUniqueId);
        if (p != null && p.isEmailUnverified())
           knownPatientsPendingCheck.add(patientUniqueId);     
     }
      
     // Duplicate ids in the value call setDeducted again with the same flag.
     ArrayList<String> alDeductedPatients = StringUtils.split(xtArg.getSingleChildNamed("DeductedPatients").getValue(), ",");
     HashSet<String> hsDeductedPatients = new HashSet<String>();
     int deductedPatientCount = alDeductedPatients.size();
     for (int i = 0; i < deductedPatientCount; ++i)
     {
        String patienetUnqiueId = alDeductedPatients.get(i);
        hsDeductedPatients.add(patienetUnqiueId);
        if (!knownPatientsPendingCheck.contains(patienetUnqiueId))
           setDeducted(patienetUnqiueId, true);
     }
         
     // A known patient is cleared when absent from the list. A pending patient that is
     // listed keeps its stored flag.
     for (int i = 0; i < knownPatientCount; ++i)
     {
        String patientUniqueId = patientUniqueIds.get(i);
        if (hsDeductedPatients.contains(patientUniqueId))
           continue;
        
        if (!hsDeductedPatients.contains(patientUniqueId))
           setDeducted(patientUniqueId, false);
     }     
  }

  @Override
  public String getTagName() 
  {
     return "CheckPatientsReply";
  }

  @Override
  public boolean isValid(XmlTag xtArg) 
  {
     return true;
  }
}
