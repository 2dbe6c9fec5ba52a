/*
 * Parses a RetrieveGeospatialData response by reading its env child into an AirQualityReading;
 * getEnvironment returns null until readXml has run, and isValid accepts any container.
 */
package app.clinical;

public final class RetrieveGeospatialDataHandler implements ResponseHandler {

	private AirQualityReading environment;
	
	public RetrieveGeospatialDataHandler() {
		environment = null;
	}
	
	public AirQualityReading getEnvironment() { return environment; }
	
	@Override
	public void readXml(XmlTag tag) throws BookingException {
		XmlTag json = tag.findChild("env");
		
		environment = AirQualityReading.fromRecord(json);
	}

	@Override
	public String getTagName() {
		return "RetrieveGeospatialData";
	}
	
	@Override
	public boolean isValid(XmlTag container) {
		return true;
	}

}
