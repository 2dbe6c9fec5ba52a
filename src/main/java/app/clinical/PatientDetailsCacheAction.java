/*
 * accept collects the IDs of patient sessions with pending changes and queues this job; execute
 * later asks PatientDetailsCache to fetch details for those IDs. The ID set is saved and restored
 * as a comma-joined UniqueIdsList attribute.
 */
package app.clinical;

/**
 * Fetches and caches the details of the collected patients.
 */
public class PatientDetailsCacheAction extends UploadTask implements Consumer<SmartList<? extends PatientSession>>, LookupConstants
{
	private ExtendedHashSet<String> patientUniqueIds = new ExtendedHashSet<String>();

	public int execute()
	{
		ServerResponse response = PatientDetailsCache.fetchMissing(patientUniqueIds);

		// A pending response returns 1. Other failures log the IDs and status code and return 0,
		// as do success and a null response.
		if(response != null && !response.isOk())
		{
			if(response.isPending())
				return 1;

			Logger.log(SmartList.join(patientUniqueIds, ", "));
			Logger.log("Response status code: " + response.getStatus());
			Logger.logWarning("Failed to cache details for patients.");
		}

		return 0;
	}

	public void accept(SmartList<? extends PatientSession> patientSessions)
	{
		for(int i = 0; i < patientSessions.size(); i++)
		{
			PatientSession patientSession = patientSessions.get(i);

			if(patientSession instanceof PatientIdentifiable)
			{
				// Sessions that are not PatientIdentifiable only produce a warning. Duplicate IDs
				// collapse into one entry in the set.
				if(patientSession.hasPendingChanges())
				{
					String patientUniqueId = patientSession.getPatientUniqueId();
					patientUniqueIds.add(patientUniqueId);
				}
			}
			else
			{
				Logger.logWarning("Trying to cache patient details for an entity that doesn't have a patient uid");
			}
		}

		JobQueue.getInstance().addJob(this);
	}

	public String getUniqueId()
	{
		// The ID includes the set's hash, so jobs for different ID sets get different IDs, while
		// equal sets share one.
		return "PxPostRefreshActionCachePatientDetails" + patientUniqueIds.hashCode();
	}

	public void readFields(XmlTag root)
	{
		patientUniqueIds = StringUtils.splitToSet(root.getAttributeValue("UniqueIdsList"), ",");
	}

	public void writeFields(XmlTag root)
	{
		root.setAttribute("UniqueIdsList", SmartList.join(patientUniqueIds, ","));
	}

	public boolean isIndeterminate()
	{
		return true;
	}

	public String getDescription()
	{
		return "Caching patient details";
	}

	public int getJobType()
	{
		return 257;
	}
}
