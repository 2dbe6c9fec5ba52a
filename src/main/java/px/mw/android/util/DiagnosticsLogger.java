/*
 * Supplies the Android side of StackTraceLogger. It adds the current activity and focused view to
 * error reports, sends warnings and throwables to logcat, and decides which database failures
 * count as fatal. It also exports the stored log files, decrypted, into a new folder under the
 * public Documents directory on a background thread guarded by the log state's cancel flag. Heap
 * dumps are written there either on request or from flush, and isEnabled always returns false.
 */
package px.mw.android.util;

import android.app.Activity;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.util.PxLogDetailProvider;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.screen.widget.FragmentHost;
import px.mw.android.screen.widget.PxPasswordField;

import app.clinical.AppLogger;
import app.clinical.AppState;
import app.clinical.ByteCipher;
import app.clinical.DateTime;
import app.clinical.EncryptedDatabaseStore;
import app.clinical.FileStore3;
import app.clinical.FileUtils2;
import app.clinical.Dialogs;
import app.clinical.PasswordHashing;
import app.clinical.SessionHolder;
import app.clinical.SmartList;
import app.clinical.StackTraceLogger;
import app.clinical.StringUtils;

/**
 * Android-specific logging support: state dumps, log export and heap dumps.
 */
public class DiagnosticsLogger extends StackTraceLogger
{
	private static void appendActivityState(StringBuffer sb)
	{

		Activity current = PxApplication.getCurrentActivity();

		String clsName = null;
		if (current != null)
			clsName = current.getClass().getName();
		sb.append("Current activity = ");
		sb.append(clsName);
		sb.append("\r\n");

		if (current instanceof PxLogDetailProvider)
		{
			String detail = ((PxLogDetailProvider)current).getExtraDetailForLogging();
			sb.append("Detail = ");
			sb.append(detail);
			sb.append("\r\n");
		}

		String extra = "null";

		View focus = null;
		if (current != null)
			focus = current.getCurrentFocus();
		if (focus != null)
		{
			String name = focus.getClass().getSimpleName();
			extra = "null" + name + "" + focus.getId() + ", tag=" + focus.getTag();
			if (focus instanceof FragmentHost)
			{
				extra += ", sourceProperty=" + ((FragmentHost) focus).getSourceProperty();
			}
			if (focus instanceof TextView)
			{
				// The text of other TextViews goes into the report, but a PxPasswordField's text
				// is left out.
				if (!(focus instanceof PxPasswordField))
					extra += ", text=" + ((TextView)focus).getText();
			}
			extra += ")";
		}
		sb.append("Current focus = ");
		sb.append(extra);
		sb.append("\r\n");
	}


	private static void exportEncryptedLogs(File directoryFile)
	{
		// The export folder keeps the source directory's name with _DECRYPTED appended, and
		// passing null as the second password writes the logs as plain decrypted bytes.
		writeEncryptedLogs(directoryFile.getAbsolutePath(), directoryFile.getName() + "_DECRYPTED", getExportPassword().toCharArray(), null);
	}

	public static void exportLogs(final File directoryFile)
	{
		// The log state's cancel flag doubles as the export-in-progress marker; getAndSet claims
		// it atomically, so a second request while an export runs only shows an error.
		final AtomicBoolean exporting = AppLogger.getLogState().getCancelled();
		boolean wasExporting = exporting.getAndSet(true);
		if (wasExporting)
		{
			ViewUtils.showErrorMessage(AppContextHelper.getStringById(R.string.error_log_export_in_progress), "px.mw.core.message_util.generic_dialog");
			return;
		}
		Thread t = new Thread("Exporting Logs")
		{
			@Override
			public void run()
			{
				// Runs off the UI thread; the flag is cleared when the export returns, so another
				// export can start.
				exportEncryptedLogs(directoryFile);
				exporting.set(false);
			}
		};
		t.start();
	}
	
	public static String getExportPassword()
	{
		char[] password = "".toCharArray();
		// The hashed text is what exportEncryptedLogs passes, as characters, to decrypt each log.
		String encryptedPassword = PasswordHashing.hashPassword(password);
		return encryptedPassword;
	}

	/**
	 * Writes the log files, processed with the given passwords, to a directory in the public documents directory
	 */
	private static void writeEncryptedLogs(String folder, String subDir, char[] pw, char[] pw2)
	{
		SmartList<String> encFileList = FileUtils2.getFileStore().listFiles(folder, AppLogger.LOG_EXTENSION);
		if (SmartList.isNullOrEmpty(encFileList))
		{
			ViewUtils.showErrorMessage(AppContextHelper.getStringById(R.string.error_no_logs_to_export), "px.mw.core.message_util.generic_dialog");
			return;
		}
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			ViewUtils.showErrorMessage(AppContextHelper.getStringById(R.string.error_external_storage_unavailable), "px.mw.core.message_util.generic_dialog");
			return;
		}
		else
		{
			// Create the directory

			File documentsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
			File newDirectory = new File(documentsDirectory, subDir);
			// mkdirs returns false when the folder already exists as well as when creation fails,
			// so an export into an existing folder of the same name stops here with the storage
			// error.
			if (!newDirectory.mkdirs())
			{
				ViewUtils.showErrorMessage(AppContextHelper.getStringById(R.string.error_external_storage_unavailable), "px.mw.core.message_util.generic_dialog");
				return;
			}
			// Shown before any file is written; the success message with the folder path follows
			// only if every file was written.
			ViewUtils.showInfoMessage(AppContextHelper.getStringById(R.string.info_log_export_in_progress), "px.mw.core.message_util.generic_dialog");
			boolean requestResult = writeLogFiles(encFileList, newDirectory, pw, pw2);
			if (requestResult == true)
			{
				// Show results:
				ViewUtils.showInfoMessage(AppContextHelper.getFormattedString(R.string.info_logs_exported_with_location, newDirectory.getAbsolutePath()), "px.mw.core.message_util.generic_dialog");
			}
			return;
		}
	}

	private static boolean writeLogFiles(SmartList<String> files, File directory, char[] pw, char[] pw2)
	{
		try
		{
			// Each file keeps its base name in the target folder; the first IOException stops the
			// loop, shows the storage error and leaves files already written in place.
			for (int i = 0; i < files.size(); i++)
			{
				String fileName = files.get(i);
				String decFileName = new File(fileName).getName();
				File decFile = new File(directory, decFileName);
				String decLocation = decFile.getAbsolutePath();
				encryptLogFile(pw, pw2, fileName, decLocation);
			}
		}
		catch (IOException e)
		{
			ViewUtils.showErrorMessage(AppContextHelper.getStringById(R.string.error_external_storage_unavailable), "px.mw.core.message_util.generic_dialog");
			return false;
		}
		return true;
	}

	private static void encryptLogFile(char[] pw, char[] pw2, String encFile, String decFile) throws IOException
	{
		FileStore3 store = FileUtils2.getFileStore();

		ByteCipher session = SessionHolder.getSession();
		// Decrypts with the first password through the session cipher; pw2, when given,
		// re-encrypts the plain bytes under that second password before writing.
		byte[] decryptedContents = session.decrypt(store.readBytes(encFile), pw);
		byte[] contentRaw;
		if (pw2 != null)
		{
			contentRaw = session.encrypt(decryptedContents, pw2);
		}
		else
		{
			contentRaw = decryptedContents;
		}

		store.writeFile(contentRaw, decFile);
	}

	public static void dumpHeap(boolean isUserAction)
	{
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			// isUserAction decides whether the failure is also shown on screen; otherwise it is
			// only logged with an out-of-memory prefix.
			if (isUserAction)
			{
				ViewUtils.showErrorMessage(AppContextHelper.getStringById(R.string.error_external_storage_unavailable), "px.mw.core.message_util.generic_dialog");
				AppLogger.logInfo("Unable to access external storage so could not create a .hprof file");
			}
			else
				AppLogger.logInfo("Out of memory error. Unable to access external storage so could not create a .hprof file");
			return;
		}

		File baseDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		// Each dump gets a new timestamped folder under Documents, so repeated dumps avoid the
		// mkdirs failure on an existing folder.
		File newDirectory = new File(baseDirectory, "/data/AndroidMobileWorking/HeapDumps" + System.currentTimeMillis());
		if (!newDirectory.mkdirs())
		{
			if (isUserAction)
			{
				ViewUtils.showErrorMessage(AppContextHelper.getStringById(R.string.error_external_storage_unavailable), "px.mw.core.message_util.generic_dialog");
				AppLogger.logInfo("Unable to access external storage so could not create a .hprof file");
			}
			else
				AppLogger.logInfo("Out of memory error. Unable to access external storage so could not create a .hprof file");
			return;
		}

		// Create the file
		String fileName = newDirectory + "/AndroidMobileWorkingHeapDump_" + System.currentTimeMillis() + ".hprof";
		try
		{
			Debug.dumpHprofData(fileName);
		}
		catch (IOException ex)
		{
			AppLogger.logInfo("Unable to save a heap dump file. This may be due to the directory " + fileName + " being inaccessible");
			AppLogger.logThrowable(ex);
			return;
		}
		if (isUserAction)
		{
			AppLogger.logInfo("Heap dump file for has been saved at " + fileName);
			ViewUtils.showInfoMessage(AppContextHelper.getFormattedString(R.string.hprof_saved_at, fileName), "px.mw.core.message_util.generic_dialog");
		}
		else
			AppLogger.logInfo("Out of memory error. " + "Heap dump file for has been saved at " + fileName);
	}


	@Override
	public void appendLogs(StringBuffer sb)
	{
		// Adds a Build time line rendered from a fixed epoch-millisecond constant.
		StringUtils.appendProperty(sb, "Build time", DateTime.fromMillis(1643124661050L).toDisplayString());
	}

	@Override
	public void appendErrors(StringBuffer sb)
	{
		// Failures while describing the activity are logged rather than thrown, so they do not
		// replace the report of the original error.
		try
		{
			appendActivityState(sb);
		}
		catch (Throwable t)
		{
			AppLogger.logInfo("Exception dumping state to log:");
			AppLogger.logThrowable(t);
			AppLogger.logInfo("Original uncaught exception:");
		}
	}

	@Override
	public void logMessage(String message, int exceptionCode)
	{
		PxApplication.exitWithMessage(message, exceptionCode);
	}

	@Override
	public String formatMessage(String message)
	{
		return EncryptedDatabaseStore.resolveKeyedPath(message, "log");
	}

	@Override
	public boolean isFatal(Throwable t)
	{
		// Corrupt-database exceptions are always fatal. Other SQLite errors are fatal only for
		// three message prefixes, such as database disk image is malformed, and an
		// IllegalStateException only when its message starts with database not open. Anything
		// else, including a null message, is not fatal.
		if (t instanceof SQLiteDatabaseCorruptException)
		{
			return true;
		}
		else if (t instanceof SQLiteException)
		{
			String msg = t.getMessage();
			return msg != null
				&& (msg.startsWith("attempt to write a readonly database")
				|| msg.startsWith("SQL logic error or missing database")
				|| msg.startsWith("database disk image is malformed"));
		}
		else if (t instanceof IllegalStateException)
		{
			String msg = t.getMessage();
			return msg != null && msg.startsWith("database not open");
		}
		return false;
	}

	@Override
	public boolean isEnabled()
	{
		return false;
	}

	@Override
	public void logWarning(String messsage)
	{
		Log.d("MobileWorking", messsage);
	}

	@Override
	public void logThrowable(Throwable t)
	{
		// Coder and dev modes also show the message in a dialog; the full stack always goes to
		// logcat.
		if (AppState.isCoderMode() || AppState.isDevEnvironment())
		{
			Dialogs.showLongMessage("There has been an error, check logs.\r\n\r\n" + t.getMessage());
		}
		Log.e("MobileWorking", t.getMessage(), t);
		if (AppState.isCoderMode())
		{
			// In coder mode the direct cause is logged again as its own entry.
			Throwable tCause = t.getCause();
			if (tCause != null)
			{
				Log.e("MobileWorking", "CODER MODE: Extra Caused by logging in case previous was trucated by logcat:");
				Log.e("MobileWorking", tCause.getMessage(), tCause);			// The original cause
			}
		}
	}
	
	@Override
	public void flush()
	{
		// flush writes an automatic heap dump, which reports failure or success only in the log,
		// never in a dialog.
		this.dumpHeap(false);
	}
}
