/*
 * Holds one set of air-pollutant readings with a data timestamp and converts them to and from an
 * "env" XmlTag. The pollutants are NOx, NO2, PM10, PM2.5, absolute PM2.5 and coarse PM. fromRecord
 * builds an instance and fills it through loadFields, and toRecord does the reverse. writeAll
 * appends one such tag per reading to a parent tag. Every pollutant value starts as NaN, meaning
 * not recorded, and a static initialiser builds a table of nine evenly spaced level markers per
 * pollutant key.
 */
package app.clinical;

public class AirQualityReading {
	private double nox = Double.NaN;
	private double no2 = Double.NaN;
	private double pm10 = Double.NaN;
	private double pm25 = Double.NaN;
	private double pm25Abs = Double.NaN;
	private double pmCoarse = Double.NaN;
	private DateTime dtData = DateTime.now();
	
	static {
		buildLookupTable();
	}

	public static AirQualityReading fromRecord(XmlTag record){
		AirQualityReading result = new AirQualityReading();
		result.loadFields(record);
		
		return result;
	}
	
	/**
	 * Returns nine markers from min to max inclusive, spaced (max - min) / 8 apart. For NOX the
	 * step is 87.90694 / 8 = 10.9883675, giving 0, 10.988..., up to 87.90694. Keys are matched
	 * case-sensitively against the six upper-case names, and any other key logs a warning and
	 * yields null.
	 */
	private static double[] buildLevels(String key){
		double[] results;
		final double max;
		final double min;
		if (key.equals("NOX")){
			max = 87.90694;
			min = 0;
		}
		else if (key.equals("NO2")){
			max = 41.24207;
			min = 11.3605;
		}
		else if (key.equals("PM25")){
			max = 31.93062;
			min = 7.616292;
		}
		else if (key.equals("PM10")){
			max = 32.00713;
			min = 11.73938;
		}
		else if (key.equals("PM25ABS")){
			max = 3.511354;
			min = 0.8549309;
		}
		else if (key.equals("PMCOARSE")){
			max = 22.71092;
			min = 5.535024;
		}
		else{
			Logger.logWarning("Unexpected type '" + key + "'");
			return null;
		}
		
		final int intervals = 9;
		results = new double[intervals];
		double range = max - min;
		double increment = range/(intervals - 1);
		for(int counter = 0; counter < intervals; counter++){
			double nextMarker = min + (counter * increment);
			results[counter] = nextMarker;
		}
		
		return results;
	}
	
	private static MultiValueMap<String, double[]> buildLookupTable(){
		MultiValueMap<String, double[]> results = new MultiValueMap<String, double[]>();
		
		
		results.put("NOX", buildLevels("NOX"));
		results.put("NO2", buildLevels("NO2"));
		results.put("PM25", buildLevels("PM25"));
		results.put("PM10", buildLevels("PM10"));
		results.put("PM25ABS", buildLevels("PM25ABS"));
		results.put("PMCOARSE", buildLevels("PMCOARSE"));
		
		return results;
	}
	
	public static void writeAll(XmlTag dest, SmartList<AirQualityReading> source){
		int size = source.size();
		for(int i = 0; i < size; i++){
			AirQualityReading nextItem = source.get(i);
			XmlTag nextRecord = nextItem.toRecord();
			dest.addChildTag(nextRecord);
		}
	}
	
	/**
	 * Every field is overwritten, so a pollutant missing from the record becomes NaN rather than
	 * keeping its earlier value.
	 */
	public void loadFields(XmlTag record){
		nox = record.getDoubleOr("NOX", Double.NaN);
		no2 = record.getDoubleOr("NO2", Double.NaN);
		pm10 = record.getDoubleOr("PM10", Double.NaN);
		pm25 = record.getDoubleOr("PM25", Double.NaN);
		pm25Abs = record.getDoubleOr("PM25ABS", Double.NaN);
		pmCoarse = record.getDoubleOr("PMCOARSE", Double.NaN);
		dtData = record.getDateTimeNow("DT_DATA");
	}
	
	public XmlTag toRecord(){
		XmlTag result = new XmlTag("env");
		result.setDoublePair("NOX", nox, Double.NaN);
		result.setDoublePair("NO2", no2, Double.NaN);
		result.setDoublePair("PM10", pm10, Double.NaN);
		result.setDoublePair("PM25", pm25, Double.NaN);
		result.setDoublePair("PM25ABS", pm25Abs, Double.NaN);
		result.setDoublePair("PMCOARSE", pmCoarse, Double.NaN);
		result.setDateTimeIfChanged("DT_DATA", dtData, DateTime.now());

		return result;
	}
	
	@Override
	public String toString(){
		XmlTag asRecord = toRecord();
		return asRecord.getPathOf();
	}
}
