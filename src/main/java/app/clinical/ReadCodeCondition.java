package app.clinical;

import java.util.HashMap;

/**
 * Describes a record that pairs a Read code with a patient condition id. It exposes the two values
 * as attributes and as an ordered value list, declares them as two typed columns and as the fields
 * of a single child link, and has no unique index. readFrom leaves both fields unchanged, so they
 * stay at null and -1.
 */
public class ReadCodeCondition extends AbstractRecord
{
  private String readCode = null;
  private int patientConditionId = -1;

  @Override
  public HashMap<String, Object> getAttributes()
  {
    HashMap<String, Object> map = new HashMap<String, Object>();
    map.put("ReadCode", readCode);
    map.put("PatientConditionId", patientConditionId);
    return map;
  }

  @Override
  public SmartList<DataTypeInfo> getChildren()
  {
    SmartList<DataTypeInfo> al = new SmartList<DataTypeInfo>();
    al.add(new DataTypeInfo("ReadCode", 0, 50L, false, true));
    al.add(new DataTypeInfo("PatientConditionId", 3));
    return al;
  }

  @Override
  public SmartList<Object> getExtras()
  {
    // Values are added in the same order in which getChildren declares the columns.
    SmartList<Object> al = new SmartList<Object>();
    al.add(readCode);
    al.add(patientConditionId);
    return al;
  }

  @Override
  public int getRevision()
  {
    return 29;
  }
  
  @Override
  public SmartList<ChildLink> getItems()
  {
    ChildLink w = new ChildLink();
    w.addField("ReadCode");
    w.addField("PatientConditionId");
    SmartList<ChildLink> al = new SmartList<ChildLink>();
    al.add(w);
    return al;
  }

  @Override
  public ChildLink getUniqueIndex()
  {
    return null;
  }

  @Override
  public void readFrom(DataReader reader) throws Exception
  {
    
  }
}
