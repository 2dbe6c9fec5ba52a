/*
 * Holds a file picked by the user as bytes, a name and a lower-cased extension, and checks whether
 * it may be saved. getValidationError runs its checks in order: size, extension support,
 * executable content, then storage-name length. It returns the first message it hits, or an empty
 * string. findValidator tries the controller's payload handlers, then a default one, and returns
 * the first that accepts the content. Equality and hash use only the byte content.
 */
package app.clinical;

import java.util.Arrays;

public final class SelectedFile {
    private byte[] content = null;
    private String fileName = null;
    private String fileExtension = null;

    public enum SelectSource {
        TAKE_PHOTO,
        SELECT_IMAGE,
        SELECT_DOCUMENT
    }

    public SelectedFile(byte[] bArr, String str, String str2) {
        this.content = bArr;
        this.fileName = str;
        // The extension must be non-null. It is lower-cased once here, so later checks see a
        // single case.
        this.fileExtension = str2.toLowerCase();
    }

    /**
     * DefaultBinaryPayload is appended last, so it is tried only after every controller-supplied
     * payload.
     */
    private static SmartList<BinaryPayload> createValidators() {
        SmartList<BinaryPayload> items = AppFacade.getController().getItems();
        items.add(new DefaultBinaryPayload());
        return items;
    }

    public byte[] getContent() {
        return this.content;
    }

    public String getExtension() {
        return this.fileExtension;
    }

    public String getFileName() {
        return this.fileName;
    }

    public long getSize() {
        byte[] bArr = this.content;
        if (bArr == null) {
            return 0;
        }
        return bArr.length;
    }

    /**
     * Example: name "scan 1" with extension "pdf" becomes "scan 1.pdf" before spaces are
     * collapsed. An empty extension adds no dot.
     */
    public String getStorageName() {
        String fileName = getFileName();
        if (!StringUtils.isNullOrEmpty(this.fileExtension)) {
            fileName = fileName + "." + this.fileExtension;
        }
        return FileUtils2.collapseSpaces(fileName);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Uses an exact class match rather than instanceof. Name and extension are ignored, so two
        // files with the same bytes are equal.
        if (obj != null && SelectedFile.class == obj.getClass()) {
            return Arrays.equals(this.content, ((SelectedFile) obj).content);
        }
        return false;
    }

    public BinaryPayload findValidator() {
        SmartList<BinaryPayload> validators = createValidators();
        for (int i = 0; i < validators.size(); i++) {
            BinaryPayload binaryPayload = validators.get(i);
            // Each candidate is loaded with this file's data before isValid runs, so the payload
            // returned already holds it.
            binaryPayload.setPayload(this.content, this.fileName, this.fileExtension);
            if (binaryPayload.isValid()) {
                return binaryPayload;
            }
        }
        return null;
    }

    public void setFileName(String str) {
        this.fileName = str;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.content);
    }

    public String getValidationError() {
        String validationError = getSizeError();
        if (!StringUtils.isNullOrEmpty(validationError)) {
            return validationError;
        }
        String extension = getExtension();
        // The 255 limit below counts the whole storage name, including the dot and extension, and
        // is only checked once the extension and content pass.
        if (!DatabaseService.getInstance().isStringRoundTripSafe(extension) || !FileUtils.isPreviewable(extension)) {
            return Localizer.formatObject("Files with extension '{0}' cannot currently be saved.", extension);
        } else if (FileUtils.isExecutable(getContent(), extension)) {
            return Localizer.translateSimple("You cannot save executable files.");
        } else {
            if (getStorageName().length() > 255) {
                return Localizer.formatInt("Enter a file name shorter than {0} characters.", 255);
            }
            return "";
        }
    }

    public String getSizeError() {
        // 3145728 is 3 × 1024 × 1024 bytes. Null content has size 0 and so gets the empty-file
        // message.
        if (getSize() > 3145728L) {
            return Localizer.formatObject("You cannot select files larger than {0}", FileUtils3.THREE_MB_LABEL);
        }
        if (getSize() == 0) {
            return Localizer.translateSimple("Select a non-empty file");
        }
        return "";
    }

    @Override
    public String toString() {
        return "PxSelectedFileWrapper{fileName='" + this.fileName + "', fileExtension='" + this.fileExtension + "'}";
    }
}
