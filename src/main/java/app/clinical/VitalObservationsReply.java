/*
 * Parses a "RetrieveVitalObservationsReply" by building a VitalObservation from each child of that
 * name. getObservations exposes the list.
 */
package app.clinical;

import java.util.ArrayList;

public class VitalObservationsReply implements ReplyMessage {

	public SmartList<VitalObservation> getObservations() {
		return observations;
	}

	@Override
	public void readXml(XmlTag xml) throws BookingException {

		// Children with other names are ignored. Repeated readXml calls append to the same list.
		ArrayList<XmlTag> valuesXml = xml.getChildrenNamed("VitalObservation");

		for (int i = 0; i < valuesXml.size(); i++) {
			XmlTag nextXml = valuesXml.get(i);
			VitalObservation vitalValue = new VitalObservation();
			vitalValue.processXml(nextXml);
			observations.add(vitalValue);
		}
	}

	@Override
	public String getTagName() {
		return "RetrieveVitalObservationsReply";
	}

	@Override
	public boolean isValid(XmlTag xml) {
		return true;
	}

	private SmartList<VitalObservation> observations = new SmartList<VitalObservation>();

}
