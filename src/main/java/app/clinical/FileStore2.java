package app.clinical;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;

public abstract class FileStore2 {

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

	private static final Object lock = new Object();

	private static FileStore2 instance = null;

	/**
	 * A null list or an empty list shows a message and returns null. More than one entry needs
	 * setInstance to have run; if the PDF comes back null, a message is shown and null returned. A
	 * single null entry dumps the list to the log, warns and returns null.
	 */
	public static AttachmentData selectAttachment(SmartList<AttachmentData> list) {
		if (list==null) {
			Dialogs.showLegacyDefault(Localizer.translateSimple("Unable to show attachment. This could be because of a bad connection, try again later."));
			return null;
		}

		// If there is more than one element, try to create a PDF from the data
		if(list.size() > 1) {
			FileStore2 implementation = FileStore2.getInstance();
			AttachmentData pdf = implementation.createPdfAttachment(list);

			if(pdf != null) {
				return pdf;
			}
		}

		// If there is only one element just return it to the caller
		if(list.size() == 1) {
			AttachmentData attachmentData = list.first();

			if(attachmentData == null) {
				SmartList.dumpVector(list);
				Logger.logWarning("Null first element in downloaded data");
				String errorMessageText = "An unexpected error occurred.";
				Dialogs.showLegacyDefault(Localizer.translateSimple(errorMessageText));
			}
			return attachmentData;
		}

		// If there was more than one element, and the PDF creation failed, there is not much more
		// we can do...
		String errorMessageText = "This type of file cannot currently be displayed.";
		Dialogs.showLegacyDefault(Localizer.translateSimple(errorMessageText));
		return null;
	}

	public static void setInstance(FileStore2 instance) {
		FileStore2.instance = instance;
	}

	public static FileStore2 getInstance() { return instance; }

	public abstract File toPrivateFile(File file);
	protected abstract byte[] toBytes(SmartList<AttachmentData> list);

	/**
	 * The list must be non-empty. The name comes from the first attachment with its extension
	 * replaced, e.g. scan.jpg gives scan.pdf.
	 */
	public AttachmentData createPdfAttachment(SmartList<AttachmentData> list) {
		byte[] pdfData = toBytes(list);
		AttachmentData firstAttachment = list.first();
		String firstName = firstAttachment.getFileName();
		String fileName = FileUtils.removeExtension(firstName) + ".pdf";
		AttachmentData attachmentData = new AttachmentData();

		attachmentData.setFileName(fileName);
		attachmentData.setData(pdfData);
		return attachmentData;
	}

	public abstract void setServerUrl(String url);
	

	public abstract String hashPassword(String password);

	/**
	 * A persisted id always wins over the argument. With no persisted id, the argument is written
	 * for later calls. The lock keeps the read and write together within this process. Any failure
	 * is logged and the argument returned.
	 */
	public String loadDeviceId(String deviceId) {
		try {
			synchronized(lock) {
				String persisted = FileUtils2.readTextFile("devlist.txt");

				if(!StringUtils.isBlank(persisted)) {
					persisted = StringUtils.normalizeId(persisted, false);
					if(!persisted.equals(deviceId)) {
						Logger.log("Persisted device id (" + persisted + ") is different to current device id (" + deviceId +")- using persisted id");
					}
					return persisted;
				} else {
					FileUtils2.writeTextFile(StringUtils.normalizeId(deviceId, true), "devlist.txt", false);
				}
			}
		} catch(Throwable cause) {
			Logger.logError(cause);
		}


		return deviceId;
	}

	public abstract InputStream openStream(String fileName, String string);

	public abstract File copyFile(File originalFile);

	public void saveLastChecked(DateTime dtLastChecked) {
        // Written as a 14-digit year-to-second string.
        FileUtils2.writeTextFile(dtLastChecked.format(dateFormat), "lastchecked.txt", false);
	}

	public void saveStaffMember(String uniqueId) {
		FileUtils2.writeTextFile(uniqueId, "staffmember.txt", false);
	}

	public abstract File getStorageDirectory();
	public abstract long getTotalSpace();
	public abstract long getUsableSpace();
	public abstract String joinPath(String... parts);
	public abstract String getCacheDirectory();

	public abstract File resolveFile(String string, String string2);

}
