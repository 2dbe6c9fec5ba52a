/*
 * Background download job that sends a StatusAlertsRequest for one patient.
 */
package app.clinical;

public class PatientStatusTask extends DownloadTask
{
	private String patientId = null;

	@Override
	public int execute()
	{
		ServerResponse response = ApiClient.send(new StatusAlertsRequest(patientId));
		int status = response.getStatus();

		// Returns 1 only for response status 1 or 3, and 0 otherwise; the no-argument constructor
		// leaves patientId null.
		if (status != 1 && status != 3)
		{
			return 0;
		}

		return 1;
	}

	@Override
	public String getProgressMessage()
	{
		return Localizer.translateSimple("Downloading patient status alerts");
	}

	public PatientStatusTask()
	{
	}

	public PatientStatusTask(String patientId)
	{
		this.patientId = patientId;
	}

	@Override
	public boolean isBackground()
	{
		return true;
	}

	@Override
	public int getTaskId()
	{
		return 241;
	}
}
