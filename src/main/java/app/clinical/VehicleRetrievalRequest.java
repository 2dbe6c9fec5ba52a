/*
 * Builds a bare RetrieveVehicles XML request, pairs it with a RetrieveVehiclesReply and disables
 * retries.
 */
package app.clinical;

public class VehicleRetrievalRequest extends XmlMessage {

	@Override
	public ReplyMessage createReply() {
		return new RetrieveVehiclesReply();
	}

	@Override
	public XmlTag buildXml() {
		return new XmlTag("RetrieveVehicles");
	}

	@Override
	public boolean isRetryable() {
		return false;
	}
}
