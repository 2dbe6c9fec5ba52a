package app.clinical;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * This class provides facilities for setting up and using PIN logon. When PIN logon is
 * enabled, the PIN is used to secure a file on the hard drive. The file is encrypted
 * using the PIN. The PIN will work as an alternative to using a normal logon username
 * and password as long as the PIN file is recent enough.
 */
public class PinLogon
{
	/**
	 * Check if PIN logon is available for a specified PIN.
	 * 
	 * @param pin The entered PIN
	 */
	public static boolean isPinLogonAvailable(SecureTextBuffer pin)
	{
		// A null PIN means PIN logon is not offered at all, and the card driver is never
		// consulted.
		if (pin == null)
		{
			return false;
		}
		boolean available = false;
		if (LogonManager2.getCardDriver().hasNoItems() )
		{
			String user = pin.getText();
			if (!hasValidPin(user))
			{
				available = true;
			}
		}
		return available;
	}

	/**
	 * Check if the current user has set up a PIN.
	 */
	public static boolean hasPinFile()
	{
		// Only the primary file is checked here, so a user who still has only the fallback file
		// reports false.
		return getPrimaryPinFile(AppState.getUsername()).exists();
	}

	/**
	 * Enable a PIN.
	 * 
	 * @param pin A SecureTextBuffer containing the PIN in its suffix. Nothing is done if
	 * the suffix is empty.
	 */
	public static void enablePin(SecureTextBuffer pin)
	{
		if (pin == null)
		{
			return;
		}
		// Both files are written only when the suffix holds a PIN; a null or empty suffix leaves
		// the existing files untouched.
		boolean enforceStrongPassword = !StringUtils.isNullOrEmpty(pin.getSuffix());
		if (enforceStrongPassword)
		{
			// Deletes both the primary and fallback files first, so after this only the newly
			// written primary file is left.
			resetPin(pin.getText());
			writePinFile(pin);
		}
	}

	/**
	 * Read and decrypt an encrypted file.
	 * 
	 * @param file The encrypted file to read
	 * @param password The password used to encrypt the file
	 * @return The decrypted contents of the file
	 */
	public static String readEncryptedFile(File file, char[] password)
	{
		// Every failure below returns null: a read error, a decrypt error, a null decrypt result,
		// or a decoding error.
		String filename = file.getAbsolutePath();
		byte[] encryptedBytes;
		try
		{
			encryptedBytes = FileUtils2.getFileStore().readBytes(filename);
		}
		catch (IOException e)
		{
			Logger.log("Error reading " + filename);
			Logger.logError(e);
			return null;
		}

		byte[] decryptedBytes;
		try
		{
			// A decrypt failure is logged without its stack trace because it is the normal outcome
			// of a wrong PIN.
			decryptedBytes = SessionHolder.getSession().decrypt(encryptedBytes, password);
		}
		catch (IOException e)
		{
			Logger.log("Error decrypting " + filename + " - Probably just an incorrect password");
			return null;
		}
		if (decryptedBytes == null)
		{
			Logger.log("Error decrypting " + filename + " - Probably just an incorrect password");
			return null;
		}
		try
		{
			return new String(decryptedBytes, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.log("Error decoding " + filename);
			Logger.logError(e);
			return null;
		}

	}

	/**
	 * Read and decrypt an encrypted PIN setup file for a given user. See readEncryptedFile()
	 * which contains most of the functionality used by this method.
	 * 
	 * @param user The user whose PIN file to read
	 * @param password The password used to encrypt the file
	 * @return The decrypted contents of the file
	 */
	public static String readEncryptedSetup(String user, char[] password)
	{
		// Only the primary file is read here; the fallback file is read directly by logonWithPin.
		File file = getPrimaryPinFile(user);
		if (!file.exists())
		{
			Logger.log("File does not exist: " + file.getAbsolutePath());
			return null;
		}
		return readEncryptedFile(file, password);
	}

	/**
	 * Retrieve the File that would be used as a fallback to store the PIN information for a
	 * specified user.
	 * 
	 * @param user The user whose PIN file to read
	 * @return A File object pointing to the PIN file for the user
	 */
	private static File getFallbackPinFile(String user)
	{
		// The user name is lower-cased, so "Bob" and "bob" share a file. For example, "Bob" maps
		// to "bobSetup.dat".
		return FileStore2.getInstance().copyFile(new File(user.toLowerCase() + "Setup.dat") );

	}

	/**
	 * Retrieve the File that is used to store the PIN information for a specified user.
	 * If you just want to check if the user has a PIN setup you should use
	 * hasValidPin() instead since a valid PIN file may be in one of several locations.
	 * 
	 * @param user The user whose PIN file to read
	 * @return A File object pointing to the PIN file for the user
	 */
	private static File getPrimaryPinFile(String user)
	{
		// This differs from the fallback name only by the "x". For example, "Bob" maps to
		// "bobxSetup.dat".
		return FileStore2.getInstance().copyFile(new File(user.toLowerCase() + "xSetup.dat") );
	}

	/**
	 * Checks which users have enabled PIN authentication.
	 * 
	 * @return The list of users who have enabled PIN authentication.
	 */
	public static SmartList<String> getPinEnabledUsers()
	{
		// If the device database cannot be opened, an empty list is returned rather than null.
		if (LogonManager2.openDeviceDb())
		{
			ArrayList usersWithLogonProfiles = LoginAttempt.findAttemptUserIds(DateTime.addToNow(-2184, 10));
			SmartList<String> usersWithPinFiles = new SmartList<String>();
			for (int i = 0; i < usersWithLogonProfiles.size(); i++)
			{
				String username = (String) usersWithLogonProfiles.get(i);
				// hasValidPin can delete stale files, so building this list can also reset PINs.
				if (hasValidPin(username))
				{
					usersWithPinFiles.add(username);
				}
			}
			return usersWithPinFiles;
		}
		else
		{
			return new SmartList<String>();
		}
	}

	/**
	 * Checks whether a PIN file is valid for a specified user. If a
	 * PIN file is stale, then it is deleted.
	 * 
	 * @param user The user whose PIN file to check
	 * @return true if a valid PIN file could be found.
	 */
	private static boolean hasValidPin(String user)
	{
		// A PIN is valid only when the user's database file exists, whatever PIN files are
		// present.
		if (!DatabaseService.getInstance().databaseFileExists(user))
		{
			return false;
		}
		// The primary file takes precedence; the fallback is checked only when the primary is
		// absent.
		File pinFile = getPrimaryPinFile(user);
		if (!pinFile.exists())
		{
			pinFile = getFallbackPinFile(user);
			if (!pinFile.exists())
			{
				return false;
			}
		}
		DateTime expiryDate = DateTime.addToNow( -2184, 10);
		// A file modified exactly at the cutoff counts as stale.
		if (!FileUtils.getLastModified(pinFile).isAfter(expiryDate))
		{
			// Just call so that it also performs cleanup on stale files.
			resetPin(user);
			return false;
		}
		return true;
	}

	/**
	 * Perform a PIN logon.
	 * 
	 * @param user The username.
	 * @param enteredPIN The PIN to use.
	 * @return A SecureTextBuffer containing the users password.
	 */
	public static SecureTextBuffer logonWithPin(String user, char[] enteredPIN)
	{
		// The format is checked before any file is touched, so a badly formed PIN is not recorded
		// as a failed attempt.
		String logonError = validatePinFormat(enteredPIN);
		if (!StringUtils.isNullOrEmpty(logonError) )
		{
			Dialogs.showError(logonError);
			return null;
		}
		boolean legacy = false;

		File pinFile = getPrimaryPinFile(user);
		File fallbackPinFile = getFallbackPinFile(user);
		// Decrypt the PIN file.
		String password = null;

		if (pinFile.exists())
		{
			password = readEncryptedSetup(user, enteredPIN);
			// The fallback is deleted whenever a primary file exists, even if the PIN turns out to
			// be wrong.
			deleteFile(fallbackPinFile); // Clean up any old fallback file
		}
		else if (fallbackPinFile.exists())
		{
			try
			{
				// See if we can read the PIN using the old mechanism.
				String pin = readEncryptedFile(fallbackPinFile, enteredPIN);
				if (pin != null)
				{
					// See if we can decrypt the user key file using the PIN.
					char[] pinAsChars = pin.toCharArray();
					File keyFile = DatabaseService.getInstance().getUserDatabaseFile(user);
					byte[] decrypted = DatabaseService.getInstance().decryptFile(keyFile, pinAsChars);
					if (decrypted != null)
					{
						// In the legacy path the PIN file yields a PIN, and that PIN decrypts the
						// user key file, whose contents become the password.
						password = new String(decrypted);
						legacy = true;
					}
				}

			}
			catch (IOException e)
			{
				Logger.logError(e);
			}

		}
		if (password == null)
		{
			LoginAttempt.recordAttempt(user, false);
			Dialogs.showError("Incorrect PIN entered");
			if (LoginAttempt.getLastAttemptTime(user) > 3L)
			{
				Dialogs.showError("PIN logon has been disabled for this user because an incorrect PIN has been entered too many times. They will need to logon with their username and password.");
				resetPin(user);
			}
			return null;
		}

		SecureTextBuffer rc;

		// An empty decrypted password counts as unavailable, not as an incorrect PIN, so no failed
		// attempt is recorded.
		if (password.length() == 0)
		{
			Dialogs.showError("PIN logon is unavailable for this user. They will need to logon with their username and password.");
			rc = null;
		}
		else
		{
			// The returned buffer carries the password in its title, not in its character content.
			rc = SecureTextBuffer.create(user, new char[0], null);
			rc.setTitle(password);
		}
		if (legacy)
		{
			if (rc != null)
			{
				// Store the PIN in the suffix so a new PIN file is created after this logon.
				rc.setSuffix(new String(enteredPIN));
			}
		}
		return rc;
	}

	/**
	 * Store the PIN logon so that subsequent logons can be carried out with just the
	 * PIN.
	 * 
	 * @param pin A SecureTextBuffer containing the PIN.
	 */
	public static void storePinLogon(SecureTextBuffer pin)
	{
		if (isPinLogonAvailable(pin))
		{
			AppFacade.showAlert(pin);
		}
	}

	/**
	 * Deletes a file from the File system, prints a message upon failure.
	 * 
	 * @param file The file to delete.
	 */
	private static void deleteFile(File file)
	{
		String filename = file.getAbsolutePath();
		Logger.log("Deleting " + filename);
		if (!FileUtils2.getFileStore().delete(filename))
		{
			Logger.log("Failed to delete " + filename);
		}
	}

	/**
	 * Delete the primary and fallback PIN files of a user.
	 * 
	 * @param user The user whose PIN to reset
	 */
	public static void resetPin(String user)
	{
		Logger.log("Resetting PIN authentication for " + user);
		deleteFile(getPrimaryPinFile(user));
		deleteFile(getFallbackPinFile(user));
	}

	/**
	 * Write an encrypted PIN file. The PIN file is encrypted using the PIN.
	 * 
	 * @param pin A SecureTextBuffer containing the PIN in its suffix.
	 */
	public static void writePinFile(SecureTextBuffer pin)
	{
		String user = pin.getText();
		File file = getPrimaryPinFile(user);
		String filename = file.getAbsolutePath();
		String password = pin.getSuffix();

		String passwordString = DatabaseEntry.getTagForType(0);

		byte[] contentBytes;
		try
		{
			contentBytes = passwordString.getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			Logger.log("Error encoding " + filename);
			Logger.logError(e);
			return;
		}
		char[] passwordAsChars = password.toCharArray();
		byte[] encryptedBytes;
		try
		{
			encryptedBytes = SessionHolder.getSession().encrypt(contentBytes, passwordAsChars);
		}
		catch (IOException e)
		{
			Logger.log("Error encrypting " + filename);
			Logger.logError(e);
			return;
		}

		try
		{
			FileUtils2.getFileStore().writeFile(encryptedBytes, filename);
			Dialogs.showInfo("PIN logon successfully enabled.");
		}
		catch (IOException e)
		{
			Logger.log("Error writing " + filename);
			Logger.logError(e);
			return;
		}
	}

	/**
	 * Validates a PIN.
	 * 
	 * @param pin the PIN to validate.
	 * @return The reason for a failure, or blank for a success.
	 */
	public static String validatePinFormat(char[] pin)
	{
		// The checks run in order: empty, then too short, then non-numeric. For example, "123"
		// gets the length message and "12a4" gets the numeric message. A null array throws
		// NullPointerException.
		if (pin.length == 0)
		{
			return Localizer.translateSimple("You must enter a PIN.");
		}
		if (pin.length < 4)
		{
			return Localizer.formatInt("Your PIN must be at least {0} digits long.", 4);
		}
		if (!StringUtils.isNumeric( pin) )
		{
			return Localizer.translateSimple("Your PIN must be numeric.");
		}
		// Success is an empty string, and callers test it with isNullOrEmpty.
		return "";
	}
}
