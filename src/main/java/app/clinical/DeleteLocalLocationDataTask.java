/*
 * Handles the server's reply to a location upload by deleting the uploaded points from the device
 * database. The reply XML itself is not read. A point that fails to delete is only logged as a
 * warning and is not retried.
 */
package app.clinical;

public class DeleteLocalLocationDataTask implements ReplyMessage
{
	private SmartList<LocationDataPoint> dataPoints = null;

	public DeleteLocalLocationDataTask(SmartList<LocationDataPoint> dataPoints)
	{
		this.dataPoints = dataPoints;
	}

	public void readXml(XmlTag root) throws BookingException
	{
		for(int i = 0; i < dataPoints.size(); i++)
		{
			LocationDataPoint dataPoint = dataPoints.get(i);
			boolean deleted = DatabaseService.getInstance().deleteStorable(dataPoint);

			if(!deleted)
				Logger.logWarning("Unable to delete location data point from device after saving to server: " + dataPoint);
		}
	}

	public String getTagName()
	{
		return "LocationDataPoint";
	}

	public boolean isValid(XmlTag root)
	{
		return true;
	}
}
