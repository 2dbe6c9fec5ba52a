package app.clinical;

public class MedicationRequestsTask extends ScreenMenuItem
{
	public MedicationRequestsTask()
	{
		super(true);
		setName("Medication Requests");
	}

	/**
	 * Is this task available?
	 * @return true if the task should be visible.
	 */
	@Override
	public boolean isAvailable()
	{
		// Hidden unless offline editing is allowed. After that, it needs a background patient and
		// shows only for a verified one.
		if (!AccessRules.isOfflineEditable())
		{
			return false;
		}
		return Session.getBackgroundPatient() != null && Session.getBackgroundPatient().isMultiUnitPatient();
	}
	
	@Override
	public Screen createScreen()
	{
		return new MedicationRequestsScreen();
	}

	@Override
	public String getIdentifier()
	{
		return "pat_request_medication";
	}

	@Override
	public int getActionType()
	{
		return 42;
	}

	@Override
	public boolean isEnabled()
	{
		return true;
	}
}
