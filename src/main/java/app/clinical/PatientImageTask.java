/*
 * Background job that supplies a patient image to an ImageTarget. It looks the image up locally by
 * id and, if it is missing, fetches and stores it from the server; any result goes to the listener
 * on the UI thread.
 */
package app.clinical;

public class PatientImageTask extends BaseJob
{
	private String patientId = null;
	private String imageId = null;
	private ImageTarget listener = null;
	
	public PatientImageTask(String patientId, String imageId, ImageTarget listener)
	{
		this.patientId = patientId;
		this.imageId = imageId;
		this.listener = listener;
	}
	
	/**
	 * Returns null unless the response status is 0, the payload status is 101 and DatabaseService
	 * saves the new CachedData; the attachments are stored under imageId and tagged with the
	 * patient id.
	 */
	public static CachedData fetchAndSaveImage(String imageId, String patientId)
	{
		CachedData result = null;		
		ServerResponse response = ApiClient.sendById(imageId, patientId);
		
		if (response.getStatus() == 0)
		{
			GetBinaryDataReply payload = (GetBinaryDataReply)response.getPayload();
		
			if (payload.getStatus() == 101)
			{
				SmartList<AttachmentData> attachments = payload.getAttachments();
				result = new CachedData();
				result.setUniqueId(imageId);
				result.setData(attachments);
				result.setType(4);
				result.setParam("PatientUniqueId", patientId);
				boolean saved = DatabaseService.getInstance().saveStorable(result);
				if(!saved)
				{
					result = null;
				}
			}
		}
		
		return result;		
	}
	
	@Override
	public int execute()
	{
		CachedData result = (CachedData)DatabaseService.getInstance().findEntity(50, imageId);
		
		if(result == null)
		{
			// Ids with this prefix are never sent to the server, and the job ends without
			// notifying the listener.
			if(imageId.startsWith("UNSAVED_"))
			{
				AppLogger.reportMessage("Not trying to hit the server for patientImageId " + imageId + " because it is not valid for the server.");
				return 0;
			}
			
			result = fetchAndSaveImage(imageId, patientId);
		}
		
		if(result != null)
		{
			// The listener is called only when an image was found or fetched, and always on the UI
			// thread.
			final CachedData data = result;			
			
			Runnable r = new Runnable()
			{
				public void run()
				{
					listener.setImageFromCachedDataAndRefresh(data);
				}
			};
			ThreadUtils.postToUiThread(r);
		}

		return 0;
	}
	
	@Override
	public boolean isBackground()
	{
		return true;
	}
	
	@Override
	public String getTitle()
	{
		return "Retrieving patient image";
	} 
	
	@Override
	public int getTaskId()
	{
		return 306;
	}
}
