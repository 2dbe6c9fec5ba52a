/*
 * Plain record of a name, timestamp and string value, built by the create factory. The defaults
 * are a null name, a timestamp of -1 and an empty value. setLabel has an empty body, so the label
 * given to create is not kept.
 */
package app.clinical;

public class StoredRecord
{
  private String name = null;
  private long timestamp = -1L;
  private String value = "";
  
  public static StoredRecord create(String name, long timestamp, String value, String label)
  {
    StoredRecord rec = new StoredRecord();
    rec.setName(name);
    rec.setTimestamp(timestamp);
    rec.setValue(value);
    rec.setLabel(label);
    return rec;
  }
  
  public String getName()
  {
    return this.name;
  }
  
  public long getTimestamp()
  {
    return this.timestamp;
  }
  
  public String getValue()
  {
    return this.value;
  }
  
  public void setLabel(String label) {}
  
  public void setName(String name)
  {
    this.name = name;
  }
  
  public void setTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }
  
  public void setValue(String value)
  {
    this.value = value;
  }
}
