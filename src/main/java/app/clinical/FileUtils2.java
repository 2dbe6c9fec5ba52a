/*
 * Static file helpers that do their path work through one shared FileStore3, which setFileStore
 * must install first. attachFile saves file bytes as a CachedData record tied to the patient and
 * links an Attachment entry to it. copyAll makes timestamped backups through createBackupFile and
 * copyPath. readTextFile and writeTextFile first resolve names through FileStore2. Failures are
 * mostly logged and returned as false or null rather than thrown.
 */
package app.clinical;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class FileUtils2 {
	/**
	 * Shared by all methods that use it; until setFileStore runs it is null, and those methods
	 * then fail with a NullPointerException.
	 */
	private static FileStore3 fileStore;

	public static Attachment attachFile(Event event, Patient patient, byte[] fileData,
										String fileName, int cachedDataType) {
		int fileSize = fileData.length;

		Attachment docEntry = new Attachment();
		docEntry.setFileName(fileName);
		docEntry.setFileSize(fileSize);
		docEntry.markNew();
		docEntry.setEvent(event);
		// The entry joins the patient's list before the data is saved, and a failed save removes
		// it again, so a failed attach leaves the list as it was.
		ArrayList docList = patient.getGoalsFromCare();
		docList.add(docEntry);

		String storeKey = null;
		{
			AttachmentData attachData = new AttachmentData();
			attachData.setData(fileData);
			attachData.setFileName(fileName);

			SmartList<AttachmentData> list = new SmartList<AttachmentData>();
			list.add(attachData);

			CachedData cachedData = new CachedData();
			cachedData.setType(cachedDataType);
			cachedData.setData(list);

			cachedData.markNew();
			// The key is read after markNew() and later stored on the entry through setDataId,
			// which links the attachment to this CachedData record.
			storeKey = cachedData.getUniqueId();

			cachedData.setParam("PatientUniqueId", patient.getUniqueId());

			boolean success = DatabaseService.getInstance().saveStorable(cachedData);
			if (!success) {
				docList.remove(docEntry);
				Dialogs.showLegacyObjectText("Failed to attach {0}. Please try again.", fileName);
				return null;
			}
		}

		docEntry.setDataId(storeKey);
		return docEntry;
	}

	/**
	 * Backs up each existing file and returns the backups in input order, skipping missing files.
	 * The first failed copy returns null, and backups already written stay on disk.
	 */
	public static SmartList<File> copyAll(SmartList<File> strings) {
		SmartList<File> copies = new SmartList<File>();
		for (int i = 0, size = strings.size(); i < size; i++) {
			File src = strings.get(i);
			if (!src.exists()) continue;
			File dst = createBackupFile(src);
			if (!copyFile(src, dst)) {
				return null;
			}
			copies.add(dst);
		}
		return copies;
	}

	public static boolean copyFile(File src, File dst) {
		return copyPath(src.getAbsolutePath(), dst.getAbsolutePath());
	}

	/**
	 * Reads the whole source into memory, then writes it out. Only IOException is caught; it is
	 * logged with both paths and turned into false.
	 */
	public static boolean copyPath(String srcPath, String dstPath) {
		try {
			FileStore3 fileStore = FileUtils2.fileStore;
			byte[] data = fileStore.readBytes(srcPath);
			fileStore.writeFile(data, dstPath);
		} catch (IOException ex) {
			AppLogger.logInfo("Failed to copy [" + srcPath + "] to [" + dstPath + "]");
			AppLogger.logThrowable(ex);
			return false;
		}
		return true;
	}

	public static boolean deleteFile(File file) {
		return deletePath(file.getAbsolutePath());
	}

	public static boolean deletePath(String path) {
		return fileStore.delete(path);
	}

	public static boolean createDirectory(File file) {
		String path = file.getAbsolutePath();
		try {
			fileStore.createParentDirectory(path);
			return true;
		} catch (IOException ex) {
			AppLogger.logThrowable(ex);
			return false;
		}
	}

	public static boolean fileExists(File file) {
		String path = file.getAbsolutePath();
		return fileStore.exists(path);
	}

	// Replaces double spaces until none are left.
	public static String collapseSpaces(String function) {
		String oldFunction;
		// A pass can only shorten runs of spaces, so the loop stops once a pass changes nothing
		// and no double space is left.
		do {
			oldFunction = function;
			function = StringUtils.replaceAll(function, "  ", " ");
		} while (!function.equals(oldFunction));
		return function;
	}

	// Backup goes into a "backup" subfolder, or next to the file if that folder can't be made.
	private static File createBackupFile(File file) {
		File parent = file.getParentFile();
		File backupDir = new File(parent, "backup");
		if (!createDirectory(backupDir)) {
			AppLogger.logInfo("Failed to create backup directory, will put file in parent instead ["
					+ backupDir.getAbsolutePath() + "]");
			backupDir = parent;
		}

		// For example, notes.txt becomes the stamp followed by _notes.txt.
		String nameWithStamp = DateTime.nowStamp() + "_" + file.getName();
		return new File(backupDir, nameWithStamp);
	}

	public static FileStore3 getFileStore() {
		return fileStore;
	}

	// Appends _0, _1, ... to the name until the joined path is free.
	public static String uniqueFileName(String fileName, String parent) {
		int index = 0;
		// The suffix goes after the full name, extension included. If a.txt and a.txt_0 already
		// exist under parent, the joined path for a.txt_1 is returned: a path, not a bare name.
		String tmpName = fileStore.joinPath(parent, fileName);
		while (fileStore.exists(tmpName)) {
			tmpName = fileStore.joinPath(parent, fileName + '_' + index);
			index++;
		}
		return tmpName;
	}

	public static boolean moveFile(String sourcePath, String destPath, boolean overwrite) {
		if (overwrite) {
			// With overwrite set, a false result from deleting the destination stops the move
			// before any rename.
			if (!deletePath(destPath)) return false;
		}
		return fileStore.renameFile(sourcePath, destPath);
	}

	public static String readTextFile(String fileName) {
		try {
			FileStore2 storeDir = FileStore2.getInstance();
			File file = storeDir.toPrivateFile(new File(fileName));
			// Returns null when the resolved file is missing, when its bytes come back null, or on
			// IOException; the text is decoded as UTF-8.
			if (!file.exists()) return null;
			byte[] data = FileUtils2.getFileStore().readBytes(file.getAbsolutePath());
			if (data == null) return null;
			return StringUtils.decodeString(data, "UTF-8");
		} catch (IOException e) {
			Logger.logError(e);
		}
		return null;
	}

	public static void setFileStore(FileStore3 fileStore) {
		FileUtils2.fileStore = fileStore;
	}

	public static void writeTextFile(String text, String fileName, boolean oneWrite) {
		try {
			FileStore2 storeDir = FileStore2.getInstance();
			File outputFile = storeDir.toPrivateFile(new File(fileName));
			String filePath = outputFile.getAbsolutePath();
			byte[] data = StringUtils.stringToBytes(text);
			// An IOException is only logged, so callers get no sign that the write failed.
			FileUtils2.getFileStore().writeBytes(data, filePath, oneWrite);
		} catch (IOException e) {
			Logger.logError(e);
		}
	}

}
