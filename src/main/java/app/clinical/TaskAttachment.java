/*
 * Describes a file attached to a task: sender and recipient organisations, file name, blob id and
 * size, persisted as attributes of an UpdateAttachment tag. Setters fill in a new attachment
 * before it is written. isImage decides by the file name's extension alone.
 */
package app.clinical;

public final class TaskAttachment extends ClinicalEntity {
    public static final SmartList<String> ALLOWED_IMAGE_EXTENSIONS = SmartList.of(new String[]{"jpg", "png", "gif"});
    private String senderOrg = null;
    private String recipientOrg = null;
    private String fileName = null;
    private String blobId = null;
    /**
     * -1 stands for a size that has not been set or read.
     */
    private long fileSize = -1;

    @Override
    public void readFields(final XmlTag tag) {
        senderOrg = tag.getAttributeValue("SenderOrg");
        recipientOrg = tag.getAttributeValue("RecipientOrg");
        fileName = tag.getAttributeValue("fileName");
        blobId = tag.getAttributeValue("blobId");
        fileSize = tag.getLong("TaskAttachmentFileSize");
    }

    @Override
    public void writeFields(final XmlTag tag, final boolean writeAll) {
        tag.setStringIfNotNull("SenderOrg", senderOrg);
        tag.setStringIfNotNull("RecipientOrg", recipientOrg);
        tag.setStringIfNotNull("fileName", fileName);
        tag.setStringIfNotNull("blobId", blobId);
        tag.setLongIfPresent("TaskAttachmentFileSize", fileSize);
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new TaskAttachment();
    }

    public String getFileName() {
        return fileName;
    }

    public String getBlobId() {
        return blobId;
    }

    public boolean isImage() {
        final String extension = FileUtils.getExtension(fileName);
        // "scan.png" gives "png", which is in the three-entry list, while "scan.pdf" does not
        // match.
        return ALLOWED_IMAGE_EXTENSIONS.contains(extension);
    }

    @Override
    public String getTagName() {
        // The tag name differs from the class name, so stored attachments are found under
        // UpdateAttachment.
        return "UpdateAttachment";
    }

    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(final long fileSize) {
        this.fileSize = fileSize;
    }

    public void setRecipientOrg(final String recipientOrg) {
        this.recipientOrg = recipientOrg;
    }

    public void setSenderOrg(final String senderOrg) {
        this.senderOrg = senderOrg;
    }

    public void setBlobId(final String blobId) {
        this.blobId = blobId;
    }
}
