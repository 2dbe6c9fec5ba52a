/*
 * Applies a save reply to the local copy of one record. A record still in insert mode with no
 * items found is deleted locally. Otherwise the child named by getReplyTag decides: if it is
 * absent the record is deleted. If it is present, the server's unique id and fields are taken,
 * then the record is deleted when no changes remain or saved along with any Task in the reply.
 */
package app.clinical;

public abstract class RecordSaveCallback extends SaveResultHandler
{
	private PatientEvent record = null;
	
	public RecordSaveCallback(PatientEvent record)
	{
		this.record = record;
	}

	public void onFinished(XmlTag responseTag, boolean wereItemsFound)
	{
		PatientEvent recordFromDB =  record;
		
		if (recordFromDB.getInsertMode() && (wereItemsFound == false))
		{
			AppLogger.logInfo ("Removing " + recordFromDB.getTypeDescription() + " from local storage, as it failed to save to the server, and it was in " + "insert mode.");
			DatabaseService.getInstance().deleteStorable(recordFromDB);
		}
		else
		{
			XmlTag updateTag = responseTag.getSingleChildNamed(getReplyTag());
			if (updateTag == null)
			{
				String keyVal = recordFromDB.getUniqueId();
				AppLogger.logInfo ("Removing " + recordFromDB.getTypeDescription() + " Key " + keyVal + " from local storage, as the server has not provided an updated version.");
				DatabaseService.getInstance().deleteStorable(recordFromDB);
			}
			else
			{
				String serverVisitUID = updateTag.getAttributeValue("UniqueId");
				String originalVisitUID;
				// Marked clean before the server's fields are applied, so processXml and
				// hasPendingChanges decide whether the record is kept.
				recordFromDB.setDirty(false);
				originalVisitUID = recordFromDB.getUniqueId();
				if ( ! originalVisitUID.equals(serverVisitUID))
				{
					// The new server id is moved into storage before processXml; a failure is
					// reported but processing continues.
					if (! DatabaseService.getInstance().updateUniqueId(recordFromDB, serverVisitUID))
					{
						AppLogger.reportMessage ("Failed to update visit with UID from server! existing uid=" + originalVisitUID + " new uid=" + serverVisitUID);
					}
				}
				recordFromDB.processXml(updateTag);

				if (recordFromDB.hasPendingChanges() == false)
				{
					DatabaseService.getInstance().deleteStorable(recordFromDB);
					// Returning here also skips storing any Task from the reply.
					return;
				}
				else
				{
					DatabaseService.getInstance().saveStorable(recordFromDB);
				}

				XmlTag taskTag = responseTag.getSingleChildNamed("Task");

				if (taskTag != null)
				{
					ClinicalTask task = new ClinicalTask();
					task.processXml(taskTag);
					DatabaseService.getInstance().saveStorable(task);
				}
			}
		}
	}

	public void onSuccess(XmlTag saveResult)
	{
		// no action taken
	}
	
	/**
	 * Name of the reply child that carries the updated record.
	 */
	public abstract String getReplyTag();
	
	public PatientEvent getRecord()
	{
		return record;
	}
}
