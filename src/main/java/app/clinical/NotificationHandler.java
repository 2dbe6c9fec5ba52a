/*
 * Decides whether a task or message notification should be shown and what a tap on it does. Type 7
 * is a message notification and paused-status types are task notifications; any other type is
 * always shown and is only logged as unknown when tapped. For messages the split list carries the
 * job id, update id and patient unique id, while task notifications take the last element as the
 * job id. Both checks hide a notification when the matching screen is already showing, and show a
 * short error when the task could not be loaded.
 */
package app.clinical;

/**
 * Handlers for task and message notifications.
 */
public class NotificationHandler implements LookupConstants {
    /**
     * Always replaces the current screen with the MessagesScreen first. It opens the conversation
     * only when the background patient matches the notification's patient and both the task and
     * the update are found; a matching patient with a missing task or update gets an error message
     * instead.
     */
    private static void downloadMessages(SmartList<String> jobIdSplit) {

        String jobId = jobIdSplit.get(0);
        String updateId = jobIdSplit.get(1);
        String patientUid = jobIdSplit.get(2);

        ScreenRouter.popScreen();
        ScreenRouter.push(new MessagesScreen());

        Patient patient = Session.getBackgroundPatient();
        if (patient == null || !(patient.getUniqueId().equals(patientUid))) {
            return;
        }
        ClinicalTask task = patient.findTask(jobId);

        if (task != null && task.findUpdateById(updateId) != null) {
            ConversationUpdateScreen.openTask(task);
        } else {
            String notDownloadedMessage = "There was an error downloading new messages. Please check you are online, and then refresh this screen.";
            Dialogs.showLegacyShort(notDownloadedMessage);
        }
    }

    private static void clearNotification(SmartList<String> jobIdSplit) {
        // Launches the task when the background patient already has it, otherwise hands the whole
        // list to NotificationDispatcher; with no background patient nothing happens.
        String jobId = jobIdSplit.peekLast();

        Patient patient = Session.getBackgroundPatient();
        if (patient == null) {
            return;
        }

        ClinicalTask task = patient.findTask(jobId);
        if (task != null) {
            task.launch();
        } else {
            NotificationDispatcher.openTask(jobIdSplit);
        }
    }

    private static boolean shouldShowMessageNotification(SmartList<String> jobIdSplit) {
        String jobId = jobIdSplit.get(0);
        String updateId = jobIdSplit.get(1);
        String patientUid = jobIdSplit.get(2);

        boolean shouldShow;

        // With no session token, no background patient, or a different patient, the notification
        // is always shown, because none of this patient's screens can be showing it.
        if (AppState.getUserSession().getToken() == null) {
            shouldShow = true;
        } else {
            ClinicalEntity backgroundPatient = Session.getBackgroundPatient();
            if (backgroundPatient == null) {
                shouldShow = true;
            } else if (!(patientUid.equals(backgroundPatient.getUniqueId()))) {
                shouldShow = true;
            } else {
                // ensureTaskLoaded runs before the screen checks, and its result only decides
                // whether an error is shown; whether the notification is hidden depends on the
                // screen alone. It is hidden on the inbox when the inbox is selected, or in the
                // same task's conversation.
                boolean taskExists = ClinicalTask.ensureTaskLoaded(jobId, updateId);
                String notDownloadedMessage = "There was an error downloading new messages. Please check you are online, and then refresh this screen.";

                Screen screen = ScreenRouter.getCurrentScreen();
                if (screen instanceof MessagesScreen) {
                    MessagesScreen inboxScreen = (MessagesScreen) screen;
                    boolean threadSelected = inboxScreen.isInboxSelected();
                    if (threadSelected && !taskExists) {
                        Dialogs.showLegacyShort(notDownloadedMessage);
                    }
                    shouldShow = !threadSelected;
                } else if (screen instanceof ConversationUpdateScreen) {
                    ConversationUpdateScreen messageScreen = (ConversationUpdateScreen) screen;
                    String currentTid = messageScreen.getTask().getUniqueId();
                    boolean sameTask = jobId.equals(currentTid);
                    if (sameTask && !taskExists) {
                        Dialogs.showLegacyShort("There was an error downloading new messages.");
                    }
                    shouldShow = !sameTask;
                } else {
                    shouldShow = true;
                }
            }
        }
        return shouldShow;
    }

    private static boolean shouldShowNotification(SmartList<String> jobIdSplit) {
        boolean show = true;

        String jobId = jobIdSplit.peekLast();

        boolean patientListOutOfDate = false;
        if (AppState.getUserSession().getToken() == null) {
            show = true;

        } else {
            ClinicalEntity backgroundPatient = Session.getBackgroundPatient();
            if (backgroundPatient == null) {
                patientListOutOfDate = true;
            }

            if (patientListOutOfDate) {
                show = true;
            } else {
                // Here the task is checked with an empty update id. The notification is hidden
                // only while the notification list is showing, and is shown on any other screen.
                boolean taskExists = ClinicalTask.ensureTaskLoaded(jobId, "");
                String notDownloadedMessage = "There was an error downloading new notifications. Please check you are online, and then refresh this screen.";

                Screen currentScreen = ScreenRouter.getCurrentScreen();

                if (currentScreen instanceof NotificationListScreen) {
                    if (!taskExists) {
                        Dialogs.showLegacyShort(notDownloadedMessage);
                    }
                    show = false;
                }
            }
        }

        return show;
    }

    /**
     * Does any checking necessary to determine whether this notification should be on the list.
     */
    public static boolean shouldShow(int notificationType, SmartList<String> jobIdSplit) {
        if (notificationType == 7) {
            return shouldShowMessageNotification(jobIdSplit);

        } else if (TaskStatusUtils.isPausedStatus(notificationType)) {
            return shouldShowNotification(jobIdSplit);

        } else {
            // Default flow - show notification
            return true;
        }
    }

    /**
     * Handles click on a notification.
     */
    public static void handle(int notificationType, SmartList<String> jobIdSplit) {
        if (notificationType == 7) {
            downloadMessages(jobIdSplit);
        } else if (TaskStatusUtils.isPausedStatus(notificationType)) {
            clearNotification(jobIdSplit);
        } else {
            Logger.logWarning("Unknown notification id: " + notificationType);
        }
    }

}
