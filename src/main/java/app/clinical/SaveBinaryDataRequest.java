package app.clinical;

/**
 * An outbound message to save data of some given type.
 */
public class SaveBinaryDataRequest extends XmlMessage {

  private String patientId = null;
  private String dataUniqueId = null;
  private byte[] data = null;

  /**
   * Creates a new message to put the data for the given patient.
   * @param patientId The unique id of the patient.
   * @param uniqueId The unique id to save the binary data under.
   * @param data The data to save under the given id.
   */
  public SaveBinaryDataRequest(String patientId, String uniqueId, byte[] data) {
    this.patientId = patientId;
    this.dataUniqueId = uniqueId;
    this.data = data;
  }

  @Override
  public ReplyMessage getViewModel() {
    // The reply is given the same data id this request sends.
    return new SaveBinaryDataReply(this.dataUniqueId);
  }

  @Override
  public boolean isNew() {
    return true;
  }

  @Override
  public XmlTag buildXml() {
    XmlTag dataTag = new XmlTag("Data");
    dataTag.setAttribute("DataUniqueId", this.dataUniqueId);
    dataTag.setValueFlagged(ByteEncoder.encode(this.data));
    // The CRC-32 covers the raw bytes, not the encoded text, so the receiver can check the decoded
    // payload.
    dataTag.setLong("Crc", FileUtils.crc32Of(this.data));

    XmlTag rootTag = new XmlTag("SaveBinaryData");
    rootTag.setAttribute("PatientId", this.patientId);
    rootTag.addChildTag(dataTag);
    return rootTag;
  }
}
