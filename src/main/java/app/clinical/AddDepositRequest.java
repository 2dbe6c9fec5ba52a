/*
 * Request message that sends a deposit for a patient account. create fills the three fields,
 * writeFields adds them after the parent's fields, and readXml takes the Success flag from the
 * reply before the parent parses the rest.
 */
package app.clinical;

public class AddDepositRequest  extends PaymentRecord
{
	private String patientUid = "";
	private String accountUid = "";
	private Money depositAmount = Money.zero();
	private boolean success = false;

	/**
	 * Stores the given values without checks; a request made with the constructor alone keeps the
	 * empty ids and a zero amount.
	 */
	public static AddDepositRequest create(String patientUid, String accountUid, Money depositAmount)
	{
		AddDepositRequest a = new AddDepositRequest();
		a.patientUid = patientUid;
		a.accountUid = accountUid;
		a.depositAmount = depositAmount;

		return a;
	}

	@Override
	protected void writeFields(XmlTag msgTag)
	{
		super.writeFields(msgTag);
		
		msgTag.setAttribute("PatientUid", patientUid);
		msgTag.setAttribute("AccountUid", accountUid);
		msgTag.setNumeric("DepositAmount", depositAmount);
	}

	/**
	 * @return True if successful, false otherwise.
	 */
	@Override
	public boolean isAvailable()
	{
		return success;
	}

	@Override
	public void readXml(XmlTag msgTag)
	{
		// A reply without a Success attribute counts as failure, so isAvailable stays false.
		success = msgTag.getBooleanOr("Success", false);
		
		super.readXml(msgTag);
	}

	@Override
	public String getTagName()
	{
		return "AddDeposit";
	}

	@Override
	public boolean isValid(XmlTag tag)
	{
		return true;
	}

	@Override
	public boolean isNew()
	{
		return false;
	}
}
