/*
 * Request that saves a vehicle assignment. Its reply handler gets the same vehicle and flag, and
 * the vehicle is the cached item.
 */
package app.clinical;

public class SaveVehicleAssignmentRequest extends CachedDataSummary
{
	private Vehicle vehicle = null;
	private boolean sendUniqueId = false;

	public SaveVehicleAssignmentRequest(Vehicle vehicle, boolean sendUniqueId)
	{
		this.vehicle = vehicle;
		this.sendUniqueId = sendUniqueId;
	}

	@Override public ReplyMessage getViewModel()
	{
		return new VehicleAssignmentSaveHandler(vehicle, sendUniqueId);
	}

	@Override public String getPatientId()
	{
		// Returns an error message that names the vehicle, with the name HTML-encoded.
		return "Failed to save vehicle assignment: " + HtmlEntities.encodeHtml(vehicle.getDisplayName());
	}

	@Override public XmlTag buildXml()
	{
		XmlTag root = new XmlTag("SaveVehicleAssignment");

		// The id is sent only when requested and not empty; otherwise the element goes out with no
		// attributes.
		if(sendUniqueId)
			root.setStringIfNotEmpty("VehicleUniqueId",vehicle.getUniqueId());
		
		return root;
	}

	@Override public BaseEntity getCachedItem()
	{
		return vehicle;
	}

	@Override public boolean isNew()
	{
		return true;
	}

}
