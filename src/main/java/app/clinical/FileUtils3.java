package app.clinical;

import java.io.File;

public abstract class FileUtils3 {

	/**
	 * Computed once, when the class is initialised.
	 */
	public static final String THREE_MB_LABEL = formatByteSize(1024 * 1024 * 3);

	/**
	 * Success means the file no longer exists afterwards, so a file that was already missing
	 * counts as deleted. Exceptions are logged, not thrown.
	 */
	public static boolean deleteFile(String fileName) {
		try {
			new File(fileName).delete();

		} catch (Throwable t) {
			AppLogger.logInfo("Failed to delete " + fileName + " " + t);
		}

		// Stays false if the existence check itself throws.
		boolean deleted = false;
		try {
			deleted = !new File(fileName).exists();

		} catch (Throwable t) {
			AppLogger.logInfo("Failed to check existance of " + fileName + " " + t);
		}
		return deleted;
	}


	/**
	 * Saves the content first, then builds a record with its byte length and stored path for the
	 * background patient.
	 */
	public static StoredRecord createAttachment(SelectedFile file, String extension) {
		byte[] bytes = file.getContent();
		String filePath = CachedData.saveDocument(bytes, extension);
		String patientUniqueId = Session.getBackgroundPatientId();
		StoredRecord attachment = StoredRecord.create(extension, bytes.length, filePath, patientUniqueId);
		return attachment;
	}


	/**
	 *
	 * @param bytes number of bytes
	 * @return formatted string suitable for display in KB, MB, GB, TB, PB
	 */
	public static String formatByteSize(long bytes) {
		return FileUtils3.formatByteSizeUnit(bytes, -1);
	}


	/**
	 *
	 * Format bytes to a string, rounded to 1 decimal place from bytes to combination of PB, TB, GB, MB KB and bytes.
	 *
	 * @see #THREE_MB_LABEL cached result for 3MB
	 * @param roundBase unit to stop at (0 bytes, 1 KB, 2 MB, 3 GB), or -1 for no limit
	 */
	public static String formatByteSizeUnit(long bytes, int roundBase) {
		// Values below 1024 are always shown in bytes, whatever roundBase is. Otherwise roundBase
		// stops the scaling at its unit. Example: 1536 gives "1.5 KB".
		long scale = 1024;
		if (bytes < scale || roundBase == 0) {
			return String.valueOf(bytes) + " bytes";
		} else if (bytes < scale * scale || roundBase == 1) {
			return CachedDecimalFormat.formatFloatTrimmed(true, 1, bytes / (float)scale) + " KB";
		} else if (bytes < scale * scale * scale || roundBase == 2) {
			return CachedDecimalFormat.formatFloatTrimmed(true, 1, bytes / (float)scale / scale) + " MB";
		} else if (bytes < scale * scale * scale * scale || roundBase == 3) {
			return CachedDecimalFormat.formatFloatTrimmed(true, 1, bytes / (float)scale / scale / scale) + " GB";
		}

		// Reached only when roundBase is -1 or above 3.
		if (bytes < scale *scale * scale * scale * scale) {
			return CachedDecimalFormat.formatFloatTrimmed(true, 1, bytes / (float)scale / scale / scale / scale) + " TB";
		}

		if (bytes < scale *scale * scale * scale * scale * scale) {
			return CachedDecimalFormat.formatFloatTrimmed(true, 1, bytes / (float)scale / scale / scale / scale / scale) + " PB";
		}

		// Values of 1024^6 or more fall back to a plain byte count.
		return String.valueOf(bytes) + " bytes";
	}
}
