/*
 * Handles the server's reply to saving the out-of-hours case passed to the constructor. isValid
 * accepts a reply only when its case unique id equals the local case's id. readXml then records
 * the success flag and error message, and stores a user notification on any error. On success it
 * applies the server-assigned ids to the local case and saves it to the local database.
 */
package app.clinical;

public class SaveOohCaseReplyHandler implements ReplyMessage, LookupConstants
{
	private boolean saveSuccessful = true;
	private OohCase oohCase = null;
	private String errorMessage = null;

	public SaveOohCaseReplyHandler(OohCase oocase)
	{
		oohCase = oocase;
	}

	/**
	 * A failure is written only to the app log, because the notification itself could not be
	 * stored.
	 */
	private void saveUserError(String errorMessage)
	{
		Notification2 notification = Notification2.createNew();
		notification.setMessage(errorMessage);
		if (!DatabaseService.getInstance().saveStorable(notification))
		{
			AppLogger.reportMessage("Failed to save user error message: " + errorMessage);
		}
	}

	@Override
	public boolean isValid(XmlTag xmlReply)
	{
		String serversOohCaseUniqueId = xmlReply.getAttributeValue("OohCaseUniqueId");
		String localOohCaseUniqueId = oohCase.getUniqueId();
		
		// An empty or absent server id counts as a mismatch.
		if (StringUtils.isEmpty(serversOohCaseUniqueId)
				|| !serversOohCaseUniqueId.equals(localOohCaseUniqueId))
		{
			AppLogger.logInfo("ID received from server ["+serversOohCaseUniqueId+"] is different to ID on client ["+localOohCaseUniqueId+"]");
			return false;
		}
		else
		{
			return true;
		}
	}

	@Override
	public void readXml(XmlTag xmlReply) throws BookingException
	{
		saveSuccessful = xmlReply.getBooleanAttr("SaveSuccessful");
		errorMessage = xmlReply.getAttributeValue("ErrorMessage");
		// A notification is stored when a message is present or the save failed, so a successful
		// save that carries a message still produces one; String.valueOf turns a null message into
		// the text "null".
		if (!StringUtils.isEmpty(errorMessage) || !saveSuccessful)
		{
			String oohCasePatientName = oohCase.getName().getSortName();
			
			AppLogger.logInfo("There was an error saving the OohCase/OohCaseEvent for "+oohCasePatientName+": " + errorMessage);
			
			saveUserError("There was a problem saving the Out of Hours Case data for patient " + HtmlEntities.encodeHtml(oohCasePatientName)+".<BR><BR>"+HtmlEntities.encodeHtml(String.valueOf(errorMessage)));
		}
		if (!saveSuccessful)
		{
			AppLogger.logInfo("There was an error saving the OohCase/OohCaseEvent.");
		}
		else
		{
			//	Read the new unique ids that were assigned to the different types of data
			XmlTag assignedIds = xmlReply.getSingleChildNamed("AssignedIds");
			UidMapping2 uidMap = new UidMapping2();
			uidMap.readFrom(assignedIds);
			MultiValueMap<Pair<String, String>, String> typeIdMap = uidMap.getTypeUidMap();
			
			//	Save the OOH Case to local DBs (so we have got the unique ids) 
			oohCase.setDirty(false);
			// The case is marked clean and its ids are replaced by the server's, keyed by pairs of
			// strings, before it is saved locally.
			oohCase.updateUniqueIds(typeIdMap);
			
			// If the local save fails, the server already holds the data, so the user is told to
			// delete the case and refresh it once online.
			if (!DatabaseService.getInstance().saveStorable(oohCase))
			{
				//Saving failed, so store a notification to tell the user this is the case.
				saveUserError("The Out of Hours Case data for patient " + HtmlEntities.encodeHtml(oohCase.getName().getSortName())
					+ " was saved successfully to the server but failed to save on the device. You should " +
						"delete the Out of Hours Case from your device and refresh them after going online to ensure the Out of Hours Case is up to date.");

			}
		}
	}

	@Override
	public String getTagName()
	{
		return "SaveOohCaseReply";
	}
}
