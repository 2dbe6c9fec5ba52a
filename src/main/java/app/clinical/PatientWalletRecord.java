/*
 * Menu entry that opens a BillingScreen under the patientrecord_wallet key; isAvailable always
 * returns false.
 */
package app.clinical;

public class PatientWalletRecord extends ScreenMenuItem
{
	public PatientWalletRecord()
	{
		super(true);
	}

	public Screen createScreen()
	{
		return new BillingScreen();
	}

	public String actionKey()
	{
		return "patientrecord_wallet";
	}

	public int getActionType()
	{
		return 69;
	}

	public boolean isAvailable()
	{
		return false;
	}
}
