/*
 * Payment record that asks the server to open a new account for a patient under a membership, and
 * records whether the reply reported success. create starts from just the patient and membership
 * ids. createFromReply continues an existing account, carrying over its group and using its end
 * date as the new start.
 */
package app.clinical;

public final class NewAccount extends PaymentRecord
{
  private String patientUniqueId = null;
  private String patientGroupUid = null;
  private String membershipUid = null;
  private DateTime dtNewAccountStart = null;

  private boolean success = false;

  private NewAccount(
    String patientUniqueId,
    String patientGroupUid,
    String membershipUid,
    DateTime dtNewAccountStart)
  {
    this.patientUniqueId = patientUniqueId;
    this.patientGroupUid = patientGroupUid;
    this.membershipUid = membershipUid;
    this.dtNewAccountStart = dtNewAccountStart;
  }

  public static NewAccount create(
    String patientUniqueId,
    String membershipUid)
  {
    return new NewAccount(patientUniqueId,
      null,
      membershipUid,
      null);
  }

  public static NewAccount createFromReply(
    PatientAccount account,
    String patientUniqueId)
  {
    String membershipUid = account.getMembershipUid();
    String patientGroupUid = account.getPatientGroupUid();
    DateTime dtNewAccountStart = account.getEnded();
    return new NewAccount(patientUniqueId, patientGroupUid, membershipUid, dtNewAccountStart);
  }

  /**
   * Group and start date are optional and written only when set, so a record built by create sends
   * neither.
   */
  @Override
  protected void writeFields(XmlTag payload)
  {
    super.writeFields(payload);

    payload.setAttribute("PatientUniqueId", patientUniqueId);
    payload.setStringIfNotEmpty("PatientGroupUid", patientGroupUid);
    payload.setAttribute("MembershipUid", membershipUid);
    payload.setDateTimeIfPresent("DtNewAccountStart", dtNewAccountStart);
  }

  @Override
  public boolean isAvailable()
  {
    return success;
  }

  /**
   * Success is read before the base class parses the rest; isAvailable reports it, and it is false
   * when the attribute is missing.
   */
  @Override
  public void readXml(XmlTag reply)
  {
    success = reply.getBooleanOr("Success", false);
    super.readXml(reply);
  }

  @Override
  public String getTagName()
  {
    return "NewAccount";
  }

  @Override
  public boolean isValid(XmlTag msg)
  {
    return true;
  }

  @Override
  public boolean isRepeatable()
  {
    return false;
  }
}
