/*
 * Holds one attachment's file name, icon id and raw bytes, and converts them to and from a "Data"
 * XmlTag. The two strings travel as attributes and the bytes travel as the tag's value, passed
 * through ByteCodec in both directions.
 */
package app.clinical;

public class AttachmentData {

    private String fileName = "";
    private byte[] data = null;
    private String iconUniqueId = null;

    public byte[] getData() {
        return data;
    }

    public String getFileName() {
        return fileName;
    }
    
    public String getIconUniqueId() {
        return iconUniqueId;
    }

    public void readFromRecord(XmlTag data) {
        this.fileName = data.getAttributeValue("FileName");
        this.iconUniqueId = data.getAttributeValue("IconUniqueId");
        this.data = ByteCodec.decode(data.getValue());
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
    
    public void setIconUniqueId(String iconUniqueId) {
        this.iconUniqueId = iconUniqueId;
    }

    public XmlTag toRecord() {
        XmlTag dataElement = new XmlTag("Data");
        dataElement.setStringIfNotNull("FileName", this.fileName);
        dataElement.setStringIfNotNull("IconUniqueId", this.iconUniqueId);
        // The bytes are encoded with ByteCodec here and decoded with ByteCodec in readFromRecord,
        // so both directions have to use the same codec for a record to read back unchanged.
        dataElement.setValueFlagged(ByteCodec.encode(this.data));
        return dataElement;
    }
}
