/*
 * Contract for items that check their validity, give a tag and title, and write themselves into an
 * XML holder.
 */
package app.clinical;

public interface XmlSerializable {

  boolean isValid();
  
  String getTag();

  void writeTo(XmlTag holder, PatientRecordModel mainRecord, ServerResponse response);

  String getTitle();
}
