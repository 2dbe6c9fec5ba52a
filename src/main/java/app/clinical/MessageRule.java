/*
 * Storable rule holding a message type, id and text, plus an age range and a sex id, described to
 * the storage layer through columns, values, attributes and indexes. getChildren declares six
 * columns and getExtras supplies six values in the same order, so the two lists must change
 * together.
 */
package app.clinical;

import java.util.HashMap;

public class MessageRule extends AbstractRecord {
 private String messageType = null;
 private int messageId = -1;
 private String messageText = null;
 private float ageMin = 0.0f;
 private float ageMax = 0.0f;
 private int sexId = -1;
 
 @Override
 public int getRevision() {
  return 25;
 }
 
 @Override
 public void readFrom(DataReader reader) throws Exception {}
 
 @Override
 public HashMap<String, Object> getAttributes() {
  // Only type, id and text are exposed as attributes; the age bounds and sex id are not.
  HashMap map = new HashMap<>();
  map.put("MessageType", this.messageType);
  map.put("MessageId", Integer.valueOf(this.messageId));
  map.put("MessageText", this.messageText);
  return map;
 }
 
 @Override
 public SmartList<DataTypeInfo> getChildren() {
  SmartList columns = new SmartList<>();
  // The message type column is declared with length 1 and the text column with length 500.
  columns.add(new DataTypeInfo("MessageType", (byte) 0, 1L, false, false));
  columns.add(new DataTypeInfo("MessageId", (byte) 3));
  columns.add(new DataTypeInfo("MessageText", (byte) 0, 500L, false, false));
  columns.add(new DataTypeInfo("AgeMin", (byte) 5));
  columns.add(new DataTypeInfo("AgeMax", (byte) 5));
  columns.add(new DataTypeInfo("SexId", (byte) 3));
  return columns;
 }
 
 @Override
 public IndexSpec getUniqueIndex() {
  // There is no unique index; the only index is the one getItems builds over MessageId and
  // MessageText.
  return null;
 }
 
 @Override
 public SmartList<Object> getExtras() {
  SmartList values = new SmartList<>();
  values.add(this.messageType);
  values.add(Integer.valueOf(this.messageId));
  values.add(this.messageText);
  values.add(Float.valueOf(this.ageMin));
  values.add(Float.valueOf(this.ageMax));
  values.add(Integer.valueOf(this.sexId));
  return values;
 }
 
 @Override
 public SmartList<IndexSpec> getItems() {
  IndexSpec spec = new IndexSpec();
  spec.addColumn("MessageId");
  spec.addColumn("MessageText");
  SmartList specs = new SmartList<>();
  specs.add(spec);
  return specs;
 }
}
