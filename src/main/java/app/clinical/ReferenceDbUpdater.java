/*
 * Builds the encrypted reference database and watches disk space while doing so. updateReferenceDb
 * imports a packaged copy from the ContentSource stream when the stored reference version is
 * older, while downloadUpdate first fetches a given remote version into "Reference.gzip" and
 * imports from that file. Both paths go through importReferenceDb, which runs prepareReferenceDb
 * (copy, index, encrypt into a _NEW location, delete the temp file) with at most two attempts. The
 * source is read from the static referenceDb field, so setReferenceDb must come first.
 * runUpdateLoop and waitForUnpack share syncLock and the unpacking flag so a caller can stop the
 * background loop and wait for the running pass.
 */
package app.clinical;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReferenceDbUpdater {

	/**
	 * Total partition size captured by initFreeSpace; while it stays -1, checkFreeSpace does
	 * nothing.
	 */
	private static long totalSpace;
	/**
	 * Usable-space floor that checkFreeSpace compares against; -1 until initFreeSpace sets it.
	 */
	private static long freeSpaceThreshold;
	/**
	 * Limits the low-space report to one per initFreeSpace call.
	 */
	private static boolean spaceWarned;

	private static ContentSource referenceDb;

	/**
	 * Claimed with compareAndSet so only one thread runs updateReferenceDb at a time.
	 */
	private static AtomicBoolean updating;
	/**
	 * Set when updateReferenceDb exits by any path; read by isUpdateDone.
	 */
	private static AtomicBoolean updateDone;
	/**
	 * Cleared by waitForUnpack to make runUpdateLoop stop at its next check.
	 */
	private static final AtomicBoolean unpacking;
	/**
	 * Held by runUpdateLoop during each download pass, so acquiring it in waitForUnpack waits for
	 * that pass.
	 */
	private static final Object syncLock;

	static {
		totalSpace = -1;
		freeSpaceThreshold = -1;
		spaceWarned = false;

		referenceDb = null;

		updating = new AtomicBoolean(false);
		updateDone = new AtomicBoolean(false);
		unpacking = new AtomicBoolean(false);
		syncLock = new Object();
	}

	/**
	 * Runs one import attempt and closes the stream in every case, so a retry must open a new
	 * stream. It returns true on success and false on a plain failure; a RuntimeException is
	 * logged and swallowed on attempt 1 but rethrown on attempt 2, so the last attempt surfaces
	 * the error to the caller.
	 */
	public static boolean importReferenceDb(ContentSource remoteSource, File dbFile, InputStream remoteStream, int attemptNumber) {
		boolean success = false;
		RuntimeException rte = null;

		Logger.log("Preparing reference DB. Attempt: " + attemptNumber);
		try {
			success = prepareReferenceDb(remoteSource, dbFile, remoteStream);
		} catch (RuntimeException re) {
			rte = re;
		} finally {
			FileUtils.closeQuietly(remoteStream);
		}

		if (success) {
			return true;
		}
		Logger.log("Preparing reference DB failed. Attempt: " + attemptNumber);
		if (rte == null) {
			// Attempt 2 is the final one, matching the two-pass loops in prepareFromFile and
			// prepareFromStream.
			if (attemptNumber == 2) {
				Logger.logWarning("Failed all attempts at reference data import");
			}
			return false;
		}

		if (attemptNumber == 2) {
			throw rte;
		}

		AppLogger.logThrowableWithFlags(rte, false, "", false);
		return false;
	}

	/**
	 * Checksum failures are logged and swallowed so this diagnostic never stops the caller.
	 */
	private static void logCrc(File refDbFile) {
		try {
			long crc = FileChecksum.checksum(refDbFile);
			String msg = "CRC of reference file " + refDbFile.getName() + " : " + crc;
			Logger.log(msg);
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	/**
	 * Inactive until initFreeSpace has set both values above zero. Each call logs usable space
	 * against the initial total, and the first time usable space is below the threshold it logs a
	 * message with a stack trace; for example a threshold of 3,711,509,812 and 3,000,000,000
	 * usable gives one report, and later calls stay quiet until initFreeSpace resets spaceWarned.
	 */
	public static void checkFreeSpace() {
		long threshold = freeSpaceThreshold;
		long initialSpace = totalSpace;
		if (initialSpace > 0 && threshold > 0) {
			long space = FileStore2.getInstance().getUsableSpace();
			String freeSpaceText = StringUtils.formatBytes(space);
			String initialSpaceText = StringUtils.formatBytes(initialSpace);
			Logger.log("Free space check: have " + freeSpaceText + " / " + initialSpaceText + " free");
			if (space < threshold) {
				// 0 here means no report yet since the last initFreeSpace.
				long n2 = spaceWarned ? 1 : 0;
				if (n2 == 0) {
					StringBuilder sb = new StringBuilder();
					sb.append("Looks like I'm using a lot of of disk space in the import (more than ");
					sb.append(StringUtils.formatBytes(1288490188L));
					sb.append(", or there's less than this and I've used it all). This stacktrace is just to tell us about this problem (as we suspect it causes a corrupt reference database.) If we confirm this, then let's stick a proper size check in the app.");
					AppLogger.logMessageWithTrace(sb.toString(), false);
					spaceWarned = true;
				}
			}
		}
	}

	/**
	 * Streams the remote file "Reference.gzip" under "SQLCipherDB" for the given version into
	 * dbFile and returns the status from readChunk; downloadUpdate treats -1 as success. An
	 * IOException, such as failing to open dbFile, gives 0, and the output is closed in every
	 * case.
	 */
	private static int downloadReferenceDb(File dbFile, int version, ProgressCallback progress) {
		BufferedOutputStream output = null;

		try {
			output = new BufferedOutputStream(new FileOutputStream(dbFile));
			String str = "Reference.gzip";
			String filePath = "SQLCipherDB";
			ChunkedDownloader downloader = createImportWriter(version, str, filePath, output);
			downloader.setProgressListener(progress);
			ContentSource svc = getReferenceDb();
			boolean useGet = true;
			return svc.readChunk(null, version, useGet, downloader);
		} catch (IOException ioe) {
			AppLogger.logInfo("Error downloading " + dbFile);
			AppLogger.logThrowable(ioe);
			return 0;
		} finally {
			IoUtils.closeQuietly(output);
		}
	}

	/**
	 * Maps a downloader status to a result: 1 stays 1, 0 becomes -1 and any other value becomes 0.
	 * For example status 5 gives 0. When retries are off, status 102 is handed to svc.resolve
	 * instead.
	 */
	public static int readImportStatus(PlaceholderJob svc, int version, boolean retryOnFailure, ChunkedDownloader raw) {
		int status = raw.download(0, false);
		if (status == 1) {
			return 1;
		}
		if (!retryOnFailure && status == 102) {
			svc.resolve(version, true);
			// not expected to be reached
			throw null;
		}
		return status != 0 ? 0 : -1;
	}

	private static RetrieveFileRequest createSettings(int version, String filename, String path) {
		RetrieveFileRequest params = new RetrieveFileRequest();
		params.setFileName(filename);
		params.setFilePath(path);
		params.setVersion(version);
		return params;
	}

	/**
	 * Same request as createSettings plus reference type 1, wrapped as a writer into the given
	 * stream.
	 */
	public static ChunkedDownloader createImportWriter(int version, String fileName, String filePath, OutputStream outputStream) {
		RetrieveFileRequest params = createSettings(version, fileName, filePath);
		params.setReferenceType(1);
		return new FileDownloadWriter(params, outputStream);
	}

	public static ContentSource getReferenceDb() {
		return referenceDb;
	}

	/**
	 * Records the partition size and derives the threshold for checkFreeSpace. If either size is
	 * not above zero, nothing changes and earlier values stay in force. Resetting spaceWarned lets
	 * each new run report low space once.
	 */
	public static void initFreeSpace() {
		totalSpace = FileStore2.getInstance().getTotalSpace();
		long space = FileStore2.getInstance().getUsableSpace();
		if (space > 0 && totalSpace > 0) {
			// Warns once getUsableSpace has dropped by more than 1288490188 bytes (about 1.2 GiB)
			// since this call. For example, 5,000,000,000 at start gives a threshold of
			// 3,711,509,812. If the result is negative, the threshold becomes 1048576 bytes (1
			// MiB).
			long threshold = space - 1288490188L;
			freeSpaceThreshold = threshold;
			StringBuilder sb = new StringBuilder();
			sb.append("freeSpaceThreshold = ");
			sb.append(StringUtils.formatBytes(threshold));
			Logger.log(sb.toString());
			if (freeSpaceThreshold < 0) {
				StringBuilder sb2 = new StringBuilder();
				sb2.append("Have ");
				sb2.append(StringUtils.formatBytes(space));
				sb2.append(" / ");
				sb2.append(StringUtils.formatBytes(totalSpace));
				sb2.append(" free");
				Logger.log(sb2.toString());
				StringBuilder sb3 = new StringBuilder();
				sb3.append("Less than ");
				sb3.append(StringUtils.formatBytes(1288490188L));
				sb3.append(" left on this partition!");
				AppLogger.logMessageWithTrace(sb3.toString(), false);
				freeSpaceThreshold = 1048576L;
			}
			spaceWarned = false;
		}
	}

	/**
	 * Logs CRC, last-modified time and name of a temp file that exists, or notes that it is
	 * absent. Called before an import, when absence is expected after the deletion, and again
	 * after a failed import.
	 */
	private static void logTempDb(File tempDbFile) {
		boolean exists = tempDbFile.exists();
		if (exists) {
			logCrc(tempDbFile);
			long time = tempDbFile.lastModified();
			DateTime lastModified = DateTime.ofMillis(time);
			String name = tempDbFile.getName();
			AppLogger.reportMessage("tempDb file exists. Last modified: " + lastModified + " Name: " + name);
			return;
		}
		AppLogger.logInfo("As we expect the tempDb file " + tempDbFile.getName() + " does not exist.");
	}

	/**
	 * Steps run in a fixed order: copy the stream into dbFile, index it in place, remove any
	 * existing _NEW path, encrypt dbFile into _NEW with the device id as key, then delete the
	 * plain dbFile. Any step that returns false ends the attempt with false and leaves the files
	 * as they are. Size and CRC are logged after the copy and after indexing so the two states can
	 * be compared.
	 */
	private static boolean prepareReferenceDb(ContentSource remoteSource, File dbFile, InputStream remoteStream) {
		AppLogger.logInfo("Decompressing " + remoteStream + " to " + dbFile);

		FileUtils.ensureFileExists(dbFile);

		if (!FileUtils2.getFileStore().copyStream(remoteStream, dbFile)) {
			AppLogger.logInfo("Failed to unzip " + remoteStream);
			return false;
		}

		long dbSize = dbFile.length();
		Logger.log("Size of tempDbFile " + StringUtils.formatBytes(dbSize));

		long crc = FileUtils.crc32OfFileSafe(dbFile);
		Logger.log("CRC of tempDbFile " + crc);
		checkFreeSpace();

		AppLogger.logInfo("Indexing " + dbFile);
		if (!DatabaseService.getInstance().indexReferenceDatabase(dbFile, 1)) {
			AppLogger.logInfo("Failed to index " + dbFile);
			return false;
		}

		long indexedDbSize = dbFile.length();
		Logger.log("Size of tempDbFile " + StringUtils.formatBytes(indexedDbSize));

		long indexedCrc = FileUtils.crc32OfFileSafe(dbFile);
		Logger.log("CRC of tempDbFile " + indexedCrc);
		checkFreeSpace();

		String refDir = DatabaseService.getInstance().getReferenceDirectory();
		String refDirName = DatabaseService.getInstance().getReferenceDirectoryName();
		String newRefDbPath = FileStore2.getInstance().joinPath(refDir, refDirName + "_NEW");
		// Clears a _NEW left by an earlier run before encryption writes there; if it cannot be
		// removed, the import stops.
		if (!FileUtils2.getFileStore().delete(newRefDbPath)) {
			AppLogger.logInfo("Failed to delete " + newRefDbPath);
			return false;
		}

		checkFreeSpace();

		AppLogger.logInfo("Encrypting " + dbFile + " to " + newRefDbPath);

		String dbFileName = DatabaseService.getInstance().getReferenceFileName();
		String refDirName2 = DatabaseService.getInstance().getReferenceDirectoryName();
		String encryptionKey = AppState.getDeviceIdForEncryption();
		if (!DatabaseService.getInstance().encryptDatabase(dbFile, newRefDbPath, refDirName2, dbFileName, encryptionKey)) {
			AppLogger.logInfo("Failed to create new database " + newRefDbPath);
			return false;
		}

		checkFreeSpace();
		// The plain copy is removed only after the encrypted one exists; failing here fails the
		// attempt even though _NEW was written.
		if (!FileUtils2.getFileStore().delete(dbFile.getAbsolutePath())) {
			AppLogger.logInfo("Failed to delete " + dbFile);
			return false;
		}

		checkFreeSpace();

		AppLogger.logInfo("Done preparing " + newRefDbPath);
		return true;
	}

	/**
	 * Up to two attempts, each on a fresh FileInputStream because importReferenceDb closes the one
	 * it gets. Returns 1 on success and 0 if the file is missing or both attempts fail, dismissing
	 * the progress in those cases. A RuntimeException on attempt 2 propagates.
	 */
	private static int prepareFromFile(ContentSource remoteSource, ProgressCallback progress, File dbFile, File remoteFile) {
		progress.showMessage(Localizer.translateSimple("Preparing new files"));

		for (int attempt = 0; attempt < 2; attempt++) {
			FileInputStream fis;
			try {
				fis = new FileInputStream(remoteFile);
			} catch (FileNotFoundException fnf) {
				Logger.logError(fnf);
				progress.dismiss();
				return 0;
			}

			int attemptNumber = attempt + 1;
			boolean success = importReferenceDb(remoteSource, dbFile, fis, attemptNumber);
			if (success) {
				progress.show();
				return 1;
			}
		}
		progress.dismiss();
		return 0;
	}

	/**
	 * Same two-attempt pattern as prepareFromFile, reopening the source stream for each attempt
	 * and reporting success as a boolean.
	 */
	private static boolean prepareFromStream(ContentSource remoteSource, ProgressCallback progress, File dbFile) {
		progress.showMessage(Localizer.translateSimple("Preparing new files"));

		for (int attempt = 0; attempt < 2; attempt++) {
			InputStream stream = remoteSource.openStream();
			int attemptNumber = attempt + 1;
			boolean success = importReferenceDb(remoteSource, dbFile, stream, attemptNumber);
			if (success) {
				progress.show();
				return true;
			}
		}
		progress.dismiss();
		return false;
	}

	public static void setReferenceDb(ContentSource source) {
		referenceDb = source;
	}

	public static boolean isUpdateDone() {
		// Always true in the clinical app; in the patient app it turns true once updateReferenceDb
		// has finished, successfully or not.
		return !AppState.isPatientApp() || updateDone.get();
	}

	public static void showDownloadFinished() {
		String updates = SessionManager.getVersion();
		String msg = Localizer.formatObject("The download has finished. You can restart {0} to complete the updates.", updates);
		Dialogs.showLongMessage(msg);
	}

	/**
	 * Runs runUpdateLoop on a pool thread so the caller does not block on the download.
	 */
	public static void startUpdateThread(final int localVersion, final int remoteVersion) {
		ThreadUtils.executeOnPool(new Runnable() {
			@Override
			public void run() {
				runUpdateLoop(localVersion, remoteVersion);
			}
		});
	}

	/**
	 * A second caller returns at once without waiting for the running update. An update happens
	 * only when the stored version is strictly lower than the source's value, for example stored
	 * 12 against packaged 13. The new version is written only after prepareFromStream succeeds, so
	 * a failed import is tried again next time. The finally block clears the guard and sets
	 * updateDone on every exit after it was claimed, early returns included.
	 */
	public static void updateReferenceDb() {
		boolean isUpdating = updating.compareAndSet(false, true);
		if (!isUpdating) {
			Logger.log("Not updating reference database as another thread is already doing it");
			return;
		}

		ContentSource remoteSource = getReferenceDb();
		ProgressCallback progress = remoteSource.getFile("Updating reference files");
		try {
			initFreeSpace();
			checkFreeSpace();

			int packagedVersion = remoteSource.getLength();
			int currentVersion = DatabaseService.getInstance().getReferenceVersion();
			boolean needsUpdate = currentVersion < packagedVersion;
			if (!needsUpdate) {
				StringBuilder sb2 = new StringBuilder();
				sb2.append("Not updating reference DB. packagedVersion=");
				sb2.append(packagedVersion);
				sb2.append(", ");
				sb2.append("currentVersion=");
				sb2.append(currentVersion);
				AppLogger.logInfo(sb2.toString());
				return;
			}

			progress.cancel();
			progress.showMessage(Localizer.translateSimple("Preparing for update"));

			String refDir = DatabaseService.getInstance().getReferenceDirectory();
			String refDirName = DatabaseService.getInstance().getReferenceDirectoryName();
			// The temp file is deleted first so the import starts from nothing; if it cannot be
			// deleted, the update stops.
			File dbFile = new File(refDir, refDirName + "_TEMP");
			boolean deleted = FileUtils.deleteFile(dbFile);
			if (!deleted) {
				progress.dismiss();
				StringBuilder sb3 = new StringBuilder();
				sb3.append("Failed to delete ");
				sb3.append(dbFile);
				AppLogger.reportMessage(sb3.toString());
				return;
			}

			logTempDb(dbFile);

			if (prepareFromStream(remoteSource, progress, dbFile)) {
				DatabaseService.getInstance().writeReferenceVersion(packagedVersion);
			} else {
				logTempDb(dbFile);

				AppLogger.showUserError("There has been a serious error on this device. If you continue to get this error after restarting, reinstall the application.");
			}
			checkFreeSpace();
		} catch (RuntimeException e) {
			progress.dismiss();
			Logger.logError(e);
			AppLogger.showUserError("There has been a serious error on this device. If you continue to get this error after restarting, reinstall the application.");
		} finally {
			updating.set(false);
			updateDone.set(true);
		}
	}

	/**
	 * Deletes stale temp and archive files, downloads the archive, imports it and removes the
	 * archive. A failed download returns its status unchanged, and every other path returns 0, so
	 * runUpdateLoop repeats only when the download status is 1.
	 */
	public static int downloadUpdate(int localVersion, int remoteVersion) {
		int success = 0;

		StringBuilder sbLegacy = new StringBuilder();
		sbLegacy.append("Updating reference DB. remoteVersion=");
		sbLegacy.append(remoteVersion);
		sbLegacy.append(", ");
		sbLegacy.append("localVersion=");
		sbLegacy.append(localVersion);
		AppLogger.logLegacy(sbLegacy.toString());

		initFreeSpace();
		checkFreeSpace();

		ContentSource remoteSource = getReferenceDb();
		ProgressCallback progress = remoteSource.getFile("Updating reference files");
		progress.cancel();
		progress.showMessage(Localizer.translateSimple("Preparing for download"));

		int dbType = 1;
		DatabaseEntry dbEntry = DatabaseEntry.getByType(dbType);
		String dbPath = DatabaseService.getFilePath(dbEntry);
		File dbFile = new File(dbPath + "_TEMP");
		boolean deleted = FileUtils2.getFileStore().delete(dbFile.getAbsolutePath());
		if (!deleted) {
			progress.dismiss();
			StringBuilder sbTemp = new StringBuilder();
			sbTemp.append("Failed to delete ");
			sbTemp.append(dbFile);
			AppLogger.logLegacy(sbTemp.toString());
			return 0;
		}

		// The archive is stored next to the temp database; deleting both first keeps stale files
		// from an earlier run out of this import.
		File remoteFile = new File(dbFile.getParent(), "Reference.gzip");
		deleted = FileUtils2.getFileStore().delete(remoteFile.getAbsolutePath());
		if (!deleted) {
			progress.dismiss();
			StringBuilder sbRemote = new StringBuilder();
			sbRemote.append("Failed to delete ");
			sbRemote.append(remoteFile);
			AppLogger.logLegacy(sbRemote.toString());
			return 0;
		}

		progress.showMessage(Localizer.translateSimple("Downloading new files"));

		int downloadResult = downloadReferenceDb(remoteFile, remoteVersion, progress);
		boolean downloadSuccess = downloadResult == -1;

		if (!downloadSuccess) {
			progress.dismiss();
			StringBuilder sbError = new StringBuilder();
			sbError.append("Failed to download new reference DB: errorStatus=");
			sbError.append(downloadResult);
			AppLogger.logLegacy(sbError.toString());
			return downloadResult;
		}

		AppLogger.logLegacy("Completed new reference DB download");
		checkFreeSpace();

		int importResult = prepareFromFile(remoteSource, progress, dbFile, remoteFile);
		success = importResult;
		if (success == 0) {
			return 0;
		}

		// Failing to delete the archive is reported but does not change the result.
		String remotePath = remoteFile.getAbsolutePath();
		boolean deletedRemote = FileUtils2.getFileStore().delete(remotePath);
		if (!deletedRemote) {
			progress.dismiss();
			StringBuilder sbDelRemote = new StringBuilder();
			sbDelRemote.append("Failed to delete ");
			sbDelRemote.append(remotePath);
			AppLogger.reportMessage(sbDelRemote.toString());
		}

		checkFreeSpace();
		showDownloadFinished();
		return 0;
	}

	/**
	 * Each pass runs one downloadUpdate while holding syncLock and stops when the flag is cleared
	 * or the result is not 1. The 5-second sleep happens outside the lock, so waitForUnpack can
	 * take the lock between passes.
	 */
	public static void runUpdateLoop(int localVersion, int remoteVersion) {
		unpacking.set(true);

		while (true) {
			synchronized (syncLock) {
				boolean shouldUnpack = unpacking.get();
				if (!shouldUnpack) {
					break;
				}

				int downloadResult = downloadUpdate(localVersion, remoteVersion);
				if (downloadResult != 1) {
					return;
				}
			}

			ThreadUtils.sleep(5000);
		}
	}

	/**
	 * The flag is cleared before locking so the loop exits at its next check. Entering syncLock
	 * blocks only while a pass is running and returns at once otherwise.
	 */
	public static void waitForUnpack() {
		unpacking.set(false);
		Logger.log("Waiting for reference database unpack to finish...");
		synchronized (syncLock) {
			Logger.log("Got sync object, so reference database unpack in transient thread must have finished.");
		}

	}
}
