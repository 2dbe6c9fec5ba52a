/*
 * recordVersion stores the app version code as the id of the clock cursor and softwareVersionId as
 * its status, then logs both. writeTo adds nothing to the tag.
 */
package app.clinical;

public final class SoftwareVersionStep extends AppVersionInfo
{
	private int softwareVersionId = -1;

	@Override
	public void writeTo(XmlTag tag, PatientRecordModel patientRecords,
			ServerResponse response)
	{
	}

	public SoftwareVersionStep(int softwareVersionId)
	{ 		 
		this.softwareVersionId = softwareVersionId;
	}
 
	@Override
	public void recordVersion()
	{		
		CursorPosition version = AppState.getClock();		
		version.setId(AppVersionInfo.getVersionCode());
		version.setStatus(softwareVersionId);
				
		AppLogger.logInfo("SoftwareVersionId = " + version.getId() + " - AndroidVersion = " + AppVersionInfo.getVersionLabel());		
	}
}
