package app.clinical;

import java.util.ArrayList;

/**
 * Response to a request to obtain attachment data
 */
public final class GetBinaryDataReply implements ReplyMessage {

    /**
     * Stays -1 until readXml runs; 101 is the value isDataReady tests for.
     */
    private int status = -1;
    private PackableList<AttachmentData> attachments = new PackableList<AttachmentData>();
    private String uniqueId = null;

    /**
     * @param uid unique id
     */
    public GetBinaryDataReply(String uid) {

        super();
        uniqueId = uid;
    }

    /**
     * A compressed payload yields a single attachment named "Attachment.html". Nothing is added if
     * decompression returns null.
     */
    private void decodeCompressedData(XmlTag node) {

        byte[] inData = CompressedDataDecoder.decode(node.getValue());
        byte[] outData = FileUtils2.getFileStore().decompress(inData);
        if (outData != null) {

            AttachmentData data = new AttachmentData();
            data.setData(outData);
            data.setFileName("Attachment.html");
            attachments.add(data);
        }
    }

    /**
     * @return attachments
     */
    public PackableList<AttachmentData> getAttachments() {
        return attachments;
    }
    
    public int getStatus() {
        return status;
    }
    
    /**
     * Stores the attachments as a user image record
     *
     * @param targetId The unique id of the user image
     * @return the cachedData object if saved, otherwise null
     */
    public CachedData2 sendUserImage(String targetId) {

        DatabaseService db = DatabaseService.getInstance();
        PackableList<AttachmentData> attachmentList = getAttachments();

        CachedData2 data = new CachedData2();
        data.setType(5);
        data.setItems(attachmentList);
        data.generateUniqueId();
        data.setParam("UserImageUniqueId", targetId);

        boolean success = db.saveStorable(data);

        // Returns null when the save fails.
        if (!success) {
            data = null;
        }
        return data;
    }

    public boolean isDataReady() {
        return status == 101;
    }

    /**
     * @param node the reply body
     * @return true if the reply is for the requested unique id, false otherwise
     */
    public boolean isValid(XmlTag node) {

        String id = node.getAttributeValue("UniqueId");
        // A blank id or a mismatched id rejects the reply. Both ids are logged.
        boolean ok = StringUtils.isBlank(id) == false && id.equals(uniqueId);
        if (!ok) {
            AppLogger.logInfo("ID received from server [" + id + "] is different to ID on client [" + uniqueId + "]");
        }
        return ok;
    }

    /**
     * Reads the XML data from the given XML root tag node.
     * @param node The XML tag to read the XML data from.
     * @throws BookingException if there is a problem while reading the XML data.
     */
    public void readXml(XmlTag node) throws BookingException {

        status = node.getInt("Status");
        // Integer.MIN_VALUE is treated as an absent Status value.
        if (status == Integer.MIN_VALUE) {
            throw new BookingException("Missing status");
        }
        if (status == 101) {
            // A ThirdPartyCompressedData child takes precedence. Otherwise every child element is
            // read as one attachment.
            XmlTag child = node.findChild("ThirdPartyCompressedData");
            if (child != null) {
                decodeCompressedData(child);
            } else {
                ArrayList items = node.getChildren();
                for (int i = 0; i < items.size(); i++) {
                    XmlTag item = (XmlTag) items.get(i);

                    AttachmentData data = new AttachmentData();
                    data.setFileName(item.getAttributeValue("FileName"));

                    String iot = item.getValue();
                    // Children with a blank value are skipped entirely, including their file name.
                    if (!StringUtils.isBlank(iot)) {
                        data.setData(BinaryDataDecoder.decode(iot));
                        attachments.add(data);
                    }
                } // for        
            }
        }
    }

    public String getTagName() {
        return "GetBinaryDataReply";
    }
}
