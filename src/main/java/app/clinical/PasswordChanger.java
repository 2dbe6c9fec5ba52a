package app.clinical;

import java.util.Arrays;

public final class PasswordChanger implements LookupConstants {
    private static AuthenticateUserReply validateOnline(FieldValidator<char[]> field,
            boolean noReAuth) {
        char[] password = field.getValue();
        String passwordHash = PasswordHashing.hashPassword(password);
        String username = AppState.getUsername();
        AuthenticateUserMessage message = new AuthenticateUserMessage(username, passwordHash, new String(password),
                noReAuth);
        ServerResponse response = ApiClient.sendMessage(message, true);
        switch (response.getStatus()) {
            case 0: {
                AuthenticateUserReply reply = (AuthenticateUserReply)response.getPayload();
                int replyStatus = reply.getStatus();
                if (replyStatus == 102 || replyStatus == 109) {
                    field.setLocalisedError("The password you have used is incorrect. " +
                            "Enter the correct password.");
                    return null;
                }
                if (LogonManager2.handleStatusCode(replyStatus)) {
                    return null;
                }
                return reply;
            }
            case 1: {
                Dialogs.showLegacyTextOnly("You cannot validate your password without access " +
                        "to the internet.");
                return null;
            }
            default: {
                LogonManager2.resetLogon();
                return null;
            }
        }
    }

    public static boolean changePassword(String action, ResultCallback callback, FieldValidator<char[]> oldField, FieldValidator<char[]> newField,
                                         FieldValidator<char[]> confirmField, char[] pin, char[] newPin, boolean showMessage) {
        char[] oldPassword = oldField.getValue();
        char[] newPassword = newField.getValue();
        try {
            if (PasswordChanger.validateInput(action, oldField, newField, confirmField, pin, newPin)) {
                // Get smart card key
                char[] smartCardKey = PasswordChanger.deriveSmartCardKey(pin, newPin);
                if (smartCardKey != null) {
                    // Matching or un-matching a smart card keeps the current password
                    if (action.equals("Match smart card") || action.equals("Un-match smart card")) {
                        newPassword = oldPassword;
                    }
                    String username = AppState.getUsername();
                    char[] oldKey = PasswordChanger.buildPasswordBytes(action, oldPassword, smartCardKey, newPassword, false);
                    char[] newKey = PasswordChanger.buildPasswordBytes(action, oldPassword, smartCardKey, newPassword, true);
                    if (!PasswordChanger.verifySmartCardPin(oldKey)) {
                        Dialogs.showLegacyTextOnly("Invalid password or smart card.");
                    } else {
                        if ((action.equals("Change password") || action.equals("Change expired password"))
                                && !PasswordChanger.checkChangePasswordOnline(action, newField, oldPassword)) {
                            return false;
                        }
                        AuthenticateUserReply reply = null;
                        if (action.equals("Resolve password conflict")) {
                            reply = PasswordChanger.validateOnline(newField, true);
                            if (reply == null) {
                                return false;
                            }
                        }
                        if (!PasswordChanger.changeDevicePassword(newKey, oldKey, username)) {
                            Dialogs.showLegacyTextOnly("Failed to change password on device.");
                            AppLogger.reportMessage("Database encryption failed.");
                        } else {
                            if (action.equals("Resolve password conflict") || action.equals("Change expired password")) {
                                AppState.setPermanentOfflineStatus(0);
                            }
                            if (showMessage) {
                                PasswordChanger.showSuccessMessage(action);
                            }
                            char[] oldKeyHash = PasswordHashing.hashPassword(oldKey).toCharArray();
                            char[] newKeyHash = PasswordHashing.hashPassword(newKey).toCharArray();
                            synchronized (DatabaseService.lock) {
                                PasswordChanger.storePassword(action, newPassword);
                                PasswordChanger.reencryptSharedFiles(oldKeyHash, newKeyHash);
                            }
                            synchronized (AppLogger.logLock) {
                                PasswordChanger.reencryptLocalFiles(oldKeyHash, newKeyHash);
                            }
                            if ((action.equals("Un-match smart card")) && (AppState.getUserProfile().hasPreference("ForceSmartCardUse"))) {
                                AppState.setPermanentlyOfflineSmartCard();
                            }
                            if (callback != null) {
                                callback.onResult(reply);
                            }
                            boolean success = true;
                            return success;
                        }
                    }
                }
            }
            return false;
        } finally {
            Arrays.fill(oldPassword, '\u0000');
            Arrays.fill(newPassword, '\u0000');
            Arrays.fill(confirmField.getValue(), '\u0000');
            Arrays.fill(pin, '\u0000');
            Arrays.fill(newPin, '\u0000');
        }
    }

    public static boolean changePasswordWithDefaults(String action, ResultCallback callback, char[] oldPassword, char[] newPassword,
                                                     char[] confirmPassword, char[] pin, char[] newPin) {
        return PasswordChanger.changePassword(action, callback, Dialogs.wrapWithErrorSink(oldPassword),
                Dialogs.wrapWithErrorSink(newPassword),
                Dialogs.wrapWithErrorSink(confirmPassword), pin, newPin, true);
    }

    private static boolean checkChangePasswordOnline(String action, FieldValidator<char[]> newField, char[] oldPassword) {
        char[] newPassword = newField.getValue();
        String newHash = PasswordHashing.hashPassword(newPassword);
        String oldHash = PasswordHashing.hashPassword(oldPassword);
        boolean expired = action.equals("Change expired password");
        ChangePasswordRequest request = new ChangePasswordRequest(newHash, oldHash,
                new String(newPassword), new String(oldPassword));
        ServerResponse response = ApiClient.sendMessage(request, expired);
        int status = response.getStatus();
        if (status == 3 && action.equals("Change expired password")) {
            AppState.setPermanentOfflineStatus(0);
            return false;
        }
        switch (status) {
            case 1: {
                Dialogs.showLegacyTextOnly("You must be online to change your password.");
                return false;
            }
            case 0: {
                switch (((ChangePasswordReply)response.getPayload()).getStatus()) {
                    case 104: {
                        Dialogs.showLegacyTextOnly("Failed to change password because the new " +
                                "password is too weak.");
                        return false;
                    }
                    case 105: {
                        newField.setLocalisedError("Your new password has been used recently.");
                        return false;
                    }
                    case 107: {
                        Dialogs.showLegacyTextOnly("You failed to change your password too many " +
                                "times. Try again later.");
                        return false;
                    }
                    case 101: {
                        break;
                    }
                    default: {
                        Dialogs.showLegacyTextOnly("Failed to change password.");
                        return false;
                    }
                }
                return true;
            }
            default: {
                LogonManager2.resetLogon();
                return false;
            }
        }
    }

    public static boolean verifyPassword(char[] password) {
        boolean valid;
        if (AppState.isPatientApp()) {
            valid = PasswordChanger.verifySmartCardPin(password);
        } else {
            valid = PasswordHashing.hashPassword(password).equals(AppState.getPassword());
        }
        return valid;
    }

    private static boolean changeDevicePassword(char[] newKey, char[] oldKey, String username) {
        return PasswordChanger.verifyOldPassword(newKey, oldKey, username);
    }

    private static char[] buildPasswordBytes(String action, char[] oldPassword, char[] smartCardKey, char[] newPassword, boolean asNew) {
        char[] key;
        if (!asNew) {
            key = !AppState.isSettingsValid() ? new char[0] : smartCardKey;
            return ArrayUtils.concatChars(oldPassword, key);
        }

        if (action.equals("Un-match smart card")) {
            key = new char[0];
        } else {
            key = smartCardKey;
        }
        oldPassword = newPassword;
        return ArrayUtils.concatChars(oldPassword, key);
    }

    private static char[] deriveSmartCardKey(char[] oldPassword, char[] newPassword) {
        String username = AppState.getUsername();
        char[] emptyKey = new char[0];
        char[] oldKey = CollectionUtils.isNullOrEmptyChars(oldPassword)
                ? emptyKey : PasswordChanger.decryptWithSmartCard(oldPassword, username);
        return CollectionUtils.isNullOrEmptyChars(newPassword)
                ? oldKey : PasswordChanger.decryptWithSmartCard(newPassword, username);
    }

    private static char[] decryptWithSmartCard(char[] password, String username) {
        char[] result = LogonManager.encryptPassword(password, username);
        if (result == null) {
            Dialogs.showLegacyLocalizedKeyed("Failed to access the smart card.\n\nYou should " +
                    "check that\n-you have entered the correct PIN,\n" +
                    "-the smart card is in the reader,\n-the smart card reader is attached and\n" +
                    "-the card software is installed correctly.");
        }
        return result;
    }

    private static void reencryptFiles(String directory, String suffix, char[] oldKey,
            char[] newKey) {
        if (AppState.isEncryptionEnabled()) {
            return;
        }
        FileStore3 fileStore = FileUtils2.getFileStore();
        ByteCipher cipher = SessionHolder.getSession();
        SmartList<String> files = fileStore.listFiles(directory, suffix);
        if (SmartList.isNullOrEmpty(files)) {
            return;
        }
        int count = files.size();
        for (int idx = 0; idx < count; idx++) {
            String filePath = files.get(idx);
            try {
                byte[] original = fileStore.readBytes(filePath);
                byte[] reencrypted = cipher.encrypt(cipher.decrypt(original, oldKey), newKey);
                boolean deleted = fileStore.delete(filePath);
                if (deleted) {
                    try {
                        fileStore.writeFile(reencrypted, filePath);
                    } catch (Exception writeError) {
                        fileStore.writeFile(original, filePath);
                        throw writeError;
                    }
                }
            } catch (Exception e) {
                AppLogger.logThrowable(e);
            }
        }
    }

    private static void reencryptLocalFiles(char[] oldKey, char[] newKey) {
        String logDir = AppLogger.getLogDirectory();
        PasswordChanger.reencryptFiles(logDir, AppLogger.LOG_EXTENSION, oldKey, newKey);
    }

    private static void reencryptSharedFiles(char[] oldKey, char[] newKey) {
        String username = AppState.getUsername();
        DatabaseService dbService = DatabaseService.getInstance();
        String dbPath = dbService.getUserDatabaseName(username);
        if (!StringUtils.isNullOrEmpty(dbPath)) {
            PasswordChanger.reencryptFiles(dbPath, "", oldKey, newKey);
        }
    }

    private static void showSuccessMessage(String action) {
        if (action.equals("Change password")) {
            Dialogs.showSuccess("Successfully changed password.");
            return;
        }
        if (action.equals("Match smart card")) {
            Dialogs.showSuccess("Successfully matched smart card.");
            return;
        }
        if (action.equals("Un-match smart card")) {
            Dialogs.showSuccess("Successfully un-matched smart card.");
            return;
        }
        if (action.equals("Resolve password conflict")) {
            Dialogs.showSuccess("Successfully resolved password difference.");
            return;
        }
        if (action.equals("Change expired password")) {
            Dialogs.showSuccess("Successfully changed password.");
            return;
        }
        AppLogger.reportMessage("Unexpected passwordAction " + action);
    }

    private static void storePassword(String action, char[] password) {
        String hash = PasswordHashing.hashPassword(password);
        AppState.setPin(hash);
        if (AppState.isPatientApp()) {
            SessionConfig settings = AppState.getSettings();
            settings.setPassword(password);
        }
        if (action.equals("Un-match smart card")) {
            AppState.setAutoLogin(false);
            return;
        }
        if (action.equals("Match smart card")) {
            AppState.setAutoLogin(true);
        }
    }

    private static boolean validateInput(String action, FieldValidator<char[]> oldField,
            FieldValidator<char[]> newField, FieldValidator<char[]> confirmField, char[] pin,
            char[] newPin) {
        if (oldField.isEmpty()) {
            oldField.setLocalisedError("You must enter your current password.");
            return false;
        }
        if (AppState.isSettingsValid() && CollectionUtils.isNullOrEmptyChars(pin)) {
            Dialogs.showLegacyTextOnly("You must insert your smart card and enter the PIN.");
            return false;
        }
        if (action.equals("Match smart card")
                && CollectionUtils.isNullOrEmptyChars(newPin)) {
            Dialogs.showLegacyTextOnly("You must insert your smart card and enter the PIN.");
            return false;
        }
        if (AppState.isSettingsValid() && !PasswordChanger.checkSmartCardPresent(pin)) {
            return false;
        }
        if (PasswordChanger.checkSmartCardPresent(newPin)) {
            if (!PasswordChanger.verifyPassword(oldField.getValue())) {
                oldField.setLocalisedError("Your old password is incorrect.");
                return false;
            }
            if (action.equals("Resolve password conflict")
                    && newField.isEmpty()) {
                newField.setLocalisedError("You must enter your new password.");
                return false;
            }
            return !action.equals("Change password")
                    && !action.equals("Change expired password")
                    || PasswordChanger.validateNewPassword(oldField, newField,
                            confirmField);
        }
        return false;
    }

    private static boolean checkCharacterSet(FieldValidator<char[]> field) {
        char[] value = field.getValue();
        SmartList<Character.UnicodeBlock> allowedBlocks = SmartList.ofAll(new Character.UnicodeBlock[]{Character.UnicodeBlock.BASIC_LATIN, Character.UnicodeBlock.LATIN_1_SUPPLEMENT, Character.UnicodeBlock.ARABIC});
        int idx = 0;
        while (idx < value.length) {
            char c = value[idx];
            if (!allowedBlocks.contains(Character.UnicodeBlock.of(c))) {
                field.setLocalisedError("The new password you have entered contains non-standard characters which are not permitted.");
                return false;
            }
            idx++;
        }
        return true;
    }

    private static boolean checkNameNotInPassword(String password, FieldValidator<char[]> field) {
        StaffRole staff = AppState.getCurrentStaffMember();
        String firstName = staff.getFirstName();
        String surname = staff.getSurname();
        String username = AppState.getUsername();
        if (StringUtils.contains(password, firstName)
                || StringUtils.contains(password, surname)
                || StringUtils.contains(password, username)) {
            field.setLocalisedError("Your password cannot contain your first name, surname or username.");
            return false;
        }
        return true;
    }

    public static boolean verifySmartCardPin(char[] password) {
        return DatabaseService.getInstance().checkPassword(password);
    }

    private static boolean verifyOldPassword(char[] newKey, char[] oldKey, String username) {
        if (CollectionUtils.isNullOrEmptyChars(oldKey)) {
            AppLogger.logInfo("Blank old password");
            return false;
        }

        DatabaseEntry entry = DatabaseEntry.getByType(0);
        DatabaseService dbService = DatabaseService.getInstance();
        return dbService.changeKey(newKey, oldKey, entry);
    }

    private static boolean validateNewPassword(FieldValidator<char[]> oldField,
            FieldValidator<char[]> newField, FieldValidator<char[]> confirmField) {
        if (newField.isEmpty()) {
            newField.setLocalisedError("You must enter a new password.");
            return false;
        }
        if (confirmField.isEmpty()) {
            confirmField.setLocalisedError("You must re-type your new password.");
            return false;
        }
        char[] newChars = newField.getValue();
        char[] confirmChars = confirmField.getValue();
        if (!Arrays.equals(newChars, confirmChars)) {
            confirmField.setLocalisedError("The new passwords do not match.");
            return false;
        }
        boolean sameAsOld = Arrays.equals(newChars, oldField.getValue());
        if (!sameAsOld) {
            boolean hasNonStandard = !PasswordChanger.checkCharacterSet(newField);
            if (!hasNonStandard) {
                String password = String.valueOf(newChars);
                String validationError = CredentialValidator.validatePassword(password);
                boolean validationPassed = StringUtils.isNullOrEmpty(validationError);
                if (!validationPassed) {
                    newField.setError(validationError);
                    return false;
                }
                return PasswordChanger.checkNameNotInPassword(password, newField);
            }
            return false;
        }

        newField.setLocalisedError("Your new password must be different from the old one.");
        return false;
    }

    public static boolean checkSmartCardPresent(char[] password) {
        if (password.length > 0) {
            KeyValueStore cardDriver = LogonManager2.getCardDriver();
            if (!cardDriver.isReady()) {
                Dialogs.showLegacyTextOnly("You cannot log in using a smart card because " +
                        "the Gemalto smart card driver is not installed.");
                return false;
            }
            if (!cardDriver.isOpen()) {
                Dialogs.showLegacyTextOnly("Cannot find an attached smart card.");
                return false;
            }
        }
        return true;
    }
}
