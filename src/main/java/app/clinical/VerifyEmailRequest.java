/*
 * A request that asks the server to verify an email address or mobile number for an organisation,
 * read back through a VerifyEmailReply. getRecord writes each contact value only when it is not
 * empty, and always writes the organisation id. The request is locked when both contact values are
 * empty. It counts as dirty whenever MobileTimedCache is enabled.
 */
package app.clinical;

public class VerifyEmailRequest implements LookupConstants, PatientRecordModel
{
  private String email = "";
  private String mobileTelephone = "";
  private String organisationId = "";
  
  public VerifyEmailRequest(String emailArg, String mobileTelephoneArg, String organisationIdArg)
  {
     email = emailArg;
     mobileTelephone = mobileTelephoneArg;
     organisationId = organisationIdArg;
  }
  
  @Override
  public boolean isLocked() 
  {
     return StringUtils.isEmpty(email) &&
            StringUtils.isEmpty(mobileTelephone);
  }
  
  @Override
  public ReplyMessage getViewModel()
  {
     return new VerifyEmailReply();
  }
  
  /**
   * This model has no timestamp; the call is logged as invalid and returns -1.
   */
  @Override
  public long getTimestamp()
  {
     Logger.logInvalidMethod();
     return -1;
  }
       
  @Override
  public XmlTag getRecord()
  {
     XmlTag xmlTag = new XmlTag("VerifyEmail");
     xmlTag.setStringIfNotEmpty("Email", email);
     xmlTag.setStringIfNotEmpty("MobileTelephone", mobileTelephone);
     xmlTag.setAttribute("organisationId", organisationId);          
     return xmlTag;      
  }
  
  @Override
  public boolean isDirty() 
  {
     return MobileTimedCache.isEnabled();
  }
  
  @Override
  public boolean isActive() 
  {
     return true;
  }
  
  @Override
  public boolean isChanged() 
  {
     return false;
  }
  
  @Override
  public boolean isSaved() 
  {
     return false;       
  }
  
  @Override
  public boolean isNew()
  {
     return false;
  }
}
