/*
 * Defines the operations a platform-specific implementation must supply, such as files, stored
 * items, app launching, list pickers, barcodes and file selection. Lifecycle hooks and a few
 * actions have default bodies that only report an invalid method call, so a platform must override
 * the ones it uses. checkConnectivity fixes the order of checks and leaves the actual network
 * probe to probeConnectivity.
 */
package app.clinical;

import java.io.File;

/**
 * Base class for platform specific operations; each platform supplies its own implementation.
 *
 */
public abstract class PlatformActions {

    protected static String noAppFoundMessage() {
        return Localizer.translate("We were unable to find an app to perform this action.");
    }

    /**
     * The default only reports that this method was called without a platform override.
     */
    public void onPause() {
        AppLogger.reportInvalidMethod();
    }

    public void openDocument(ClinicalEntity document, ScheduledItem scheduledItem, Runnable onSuccess, Runnable onFailure) {
        AppLogger.reportInvalidMethod();
    }

    public void onDestroy() {
        AppLogger.reportInvalidMethod();
    }

    public void openLink(Escalation escalation, Runnable onSuccess, Runnable onFailure) {
        AppLogger.reportInvalidMethod();
    }

    public abstract void onStart();

    public abstract void onReady();

    public abstract void setListener(SecureTextBuffer stringBuffer);

    public abstract void onCancel();

    protected abstract void probeConnectivity(Consumer<Boolean> resultCallback);

    /**
     * If fingerprint authentication is enabled, the result comes from its enrolment check and
     * connectivity is not tested. Otherwise, if the settings say the app is online, the callback
     * gets TRUE at once, and only when neither applies does the platform probe run.
     */
    public final void checkConnectivity(Consumer<Boolean> resultCallback) {
        if (FingerprintAuth2.isEnabled()) {
            FingerprintAuth2.getInstance().checkEnrolled(resultCallback);
        } else if (AppState.getSettings().isOnline()) {
            resultCallback.accept(Boolean.TRUE);
        } else {
            probeConnectivity(resultCallback);
        }
    }

    public abstract String getMimeType(String extension);

    public abstract SmartList<BinaryPayload> getItems();

    public abstract void refresh();

    public abstract void clearItems();

    public abstract void loadItems();

    public abstract void resetState();

    public abstract void setStatus(int status);

    public abstract void saveBytes(String fileName, byte[] fileContent);

    public abstract void deleteFile(String fileName);

    public abstract void deleteEntry(String keyToDelete);

    /**
     * Always passes false for isUrl, so the name is treated as an app to launch; the fallback
     * handles the case where that app is missing.
     */
    public boolean launchApp(String packageName, Runnable fallback, boolean display) {
        return launchAppOrFallback(packageName, fallback, display, false);
    }

    public abstract boolean launchAppOrFallback(String packageName, Runnable fallback, boolean display, boolean isUrl);

    public abstract void sendMessage(RecordAction recordAction);

    public abstract <E> void pickFromList(String title, SmartList<KeyValueItem<E, String>> options, Consumer<E> onPicked);

    public abstract <E> void pickFromListWithFlag(String baseTitle, SmartList<KeyValueItem<E, String>> valueItems, Consumer<E> onPicked, boolean isOutgoing);

    public void onSave() {
        AppLogger.reportInvalidMethod();
    }

    public void onError() {
        AppLogger.reportInvalidMethod();
    }

    public abstract void sendAll(BarcodeFormat2[] codes, Consumer<String> output);

    /**
     * Wraps the single format in a one-element array and delegates to sendAll.
     */
    public final void sendSingle(BarcodeFormat2 codes, Consumer<String> output) {
        sendAll(new BarcodeFormat2[]{codes}, output);
    }

    public abstract void fetchResults(Consumer<PersonNameInfo> result);

    public void shareFile(String mimetype, File targetFile) {
        AppLogger.reportInvalidMethod();
    }

    public abstract void showSelectionDialog(Consumer<SmartList<SelectedFile>> callback, SelectedFile.SelectSource source, int limit, boolean multiple);
}
