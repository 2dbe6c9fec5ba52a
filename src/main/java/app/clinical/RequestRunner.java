package app.clinical;

/**
 * Sends messages for screens: in the background with a callback, or while a wait message shows.
 */
public final class RequestRunner {

    private RequestRunner() {
    }

    /**
     * Sends on a background thread and passes the response to onResponse.
     */
    public static void runInBackground(PatientRecordModel message, Consumer<ServerResponse> onResponse, String loggingName) {
        ApiClient.sendAsync(message, onResponse, loggingName);
    }

    /**
     * Sends on the calling thread, which must not be the UI thread, telling the user to wait.
     */
    public static ServerResponse sendWithDialog(PatientRecordModel message) {
        BackgroundTasks.reportMessage("Please wait...");
        return ApiClient.send(message);
    }
}
