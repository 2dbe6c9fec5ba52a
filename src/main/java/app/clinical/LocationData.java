/*
 * Location fix holding latitude, longitude, accuracy and time. It is read from and written to an
 * XML tag under the names Latitude, Longitude, Accuracy and DtLocation. The no-argument
 * constructor keeps the field defaults, such as an accuracy of -1 and a null time, until readFrom
 * fills them.
 */
package app.clinical;

public class LocationData
  implements LookupConstants
{
  private double latitude = 1.401298464324817E-45D;
  private double longitude = 1.401298464324817E-45D;
  private int accuracy = -1;
  private DateTime dtLocation = null;
  
  public LocationData() {}
  
  public void readFrom(XmlTag de)
  {
    this.latitude = de.getDouble("Latitude");
    this.longitude = de.getDouble("Longitude");
    this.accuracy = de.getInt("Accuracy");
    this.dtLocation = de.getDateTimeAttrLegacy("DtLocation");
  }
  
  public void writeTo(XmlTag de)
  {
    de.setDouble("Latitude", this.latitude);
    de.setDouble("Longitude", this.longitude);
    de.setInt("Accuracy", this.accuracy);
    de.setDateTimeAttr("DtLocation", this.dtLocation);
  }
  
  public LocationData(double latitude, double longitude, int accuracy, DateTime dtLocation)
  {
    this.latitude = latitude;
    this.longitude = longitude;
    this.accuracy = accuracy;
    this.dtLocation = dtLocation;
  }
}
