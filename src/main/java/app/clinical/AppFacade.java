package app.clinical;

import java.io.File;

/**
 * Static access to the platform's actions. The platform sets its PlatformActions as the
 * controller at start-up, and each call here is handed to it.
 */
public final class AppFacade
{
    private static PlatformActions controller = null;

    private AppFacade()
    {
    }

    public static PlatformActions getController()
    {
        return controller;
    }

    public static void setController(PlatformActions platformActions)
    {
        controller = platformActions;
    }

    /**
     * Opens the url in the system browser.
     */
    public static boolean canAccessScreen(String url)
    {
        return canAccessScreen(url, null);
    }

    public static boolean canAccessScreen(String url, Runnable onClose)
    {
        return canAccessScreen(url, onClose, true);
    }

    /**
     * True opens the url in the system browser; false opens it in the app's own web view, which
     * runs onClose when it is left.
     */
    public static boolean canAccessScreen(String url, Runnable onClose, boolean external)
    {
        return controller.launchAppOrFallback(url, onClose, external, true);
    }

    /**
     * Shows the login screen.
     */
    public static void clearCachesForLogin()
    {
        controller.clearItems();
    }

    /**
     * Shows the logged-out screen.
     */
    public static void refresh()
    {
        controller.loadItems();
    }

    public static void openHome()
    {
        controller.refresh();
    }

    public static void openLogin()
    {
        controller.onCancel();
    }

    /**
     * Shows the navigation item with the given id.
     */
    public static void setMode(int navigationId)
    {
        controller.setStatus(navigationId);
    }

    /**
     * Starts the app again from its launcher.
     */
    public static void stop()
    {
        controller.resetState();
    }

    public static void reset()
    {
        controller.resetState();
    }

    public static void closeSession()
    {
        SessionManager.logout();
    }

    /**
     * Performs a native action of the platform, such as logout.
     */
    public static void setListener(RecordAction action)
    {
        controller.sendMessage(action);
    }

    /**
     * Sets up PIN logon with the PIN.
     */
    public static void showAlert(SecureTextBuffer pin)
    {
        controller.setListener(pin);
    }

    public static void openFile(String subject, File file)
    {
        controller.shareFile(subject, file);
    }

    public static void openEscalationOutcome(Escalation escalation, Runnable onSuccess, Runnable onFailure)
    {
        controller.openLink(escalation, onSuccess, onFailure);
    }

    public static void startSaveFlow(ClinicalEntity document, ScheduledItem scheduledItem, Runnable onSuccess, Runnable onFailure)
    {
        controller.openDocument(document, scheduledItem, onSuccess, onFailure);
    }

    /**
     * Opens the screen that schedules the next observation of the action, amending the observation
     * when one is given.
     */
    public static void showDialog(PxIdentifier action, DateTime dueDate, long frequencyMins, String comment, String description, ScheduledItem dueSchedule, ScheduledObsAction observation)
    {
        ScreenRouter.openScreen(new ScheduleObsScreen(action, dueDate, frequencyMins, comment, description, observation, dueSchedule, null));
    }

    /**
     * Opens the record of the patient just retrieved, at its first page.
     */
    public static void finishAndGetPatient()
    {
        MedicalRecordScreen.openAtNavigationId(-1);
    }
}
