/*
 * Routes notifications by numeric id to screens, the session or a shared IssueSink, all through
 * static state. handleNotification first checks readiness; when not ready it stores the
 * notification as the single pending one and clears the handler, and replayPending later runs that
 * stored notification through the same path. canHandle filters ids before they are shown,
 * showNotification and forwardNotification pass items to the handler given to setHandler, and
 * encodeNotification flattens an id and its parameters into one string. The lock guards only the
 * pending slot; the handler field is read and written without it.
 */
package app.clinical;

public final class NotificationDispatcher
{
    /**
     * Guards pendingNotification so storing, clearing and reading it do not interleave across
     * threads.
     */
    private static final Object lock = new Object();
    private static IssueSink handler = null;

    /**
     * Holds at most one notification; a newer one arriving while not ready overwrites it.
     */
    private static PendingNotification pendingNotification = null;

    public static void forwardNotification(int id, SmartList<String> parms)
    {
        IssueSink l = getHandler();

        // With no handler registered the notification is dropped silently.
        if (l == null)
        {
            return;
        }

        l.reportIssues(id, parms);
    }

    public static void clearPending()
    {
        synchronized (lock)
        {
            pendingNotification = null;
        }
    }

    public static String encodeNotification(int id, SmartList<String> parms)
    {
        // Example: id 4 with parameters a and b gives 4, the separator, a, the separator, b.
        String payload = id + "\u00c2\u00ac" + SmartList.join(parms, "\u00c2\u00ac");

        return payload;
    }

    public static IssueSink getHandler()
    {
        return handler;
    }

    private static void showAppointment(SmartList<String> args)
    {
        // getSingle expects the list to carry exactly one value, the appointment source id.
        String source = args.getSingle();
        AppointmentEvent appt = Session.getBackgroundPatient().findMedicalDrawing(source);
        if (appt == null)
        {
            Logger.log("Not showing appointment as I can't find it. Id: " + source);
            // When the appointment is not found the facade is stopped instead of opening a screen.
            AppFacade.stop();
        }
        else
        {
            AppointmentDetailsScreen.openAppointment(appt);
        }
    }

    public static void handleMessageAction(int id, SmartList<String> parameters)
    {
        // Only id 1 has a message action, and only in the patient app. Parameter index 0 must
        // hold the unique id to mark as seen.
        if (id == 1)
        {
            if (AppState.isPatientApp())
            {
                ClinicalTask.markSeenByUniqueId(parameters.get(0));
            }
        }
    }

    public static void replayPending()
    {
        PendingNotification not = null;

        synchronized (lock)
        {
            // Only the read is locked; handling runs outside the lock, and the pending slot is
            // cleared inside handleNotification once ready.
            not = pendingNotification;
        }

        if (not != null)
        {
            handleNotification(not.getId(), not.getParameters());
        }
    }

    public static void handleNotification(int id, SmartList<String> parms)
    {
        // Not ready means no token, logging out, or the patient app without agreement. The
        // notification is kept for replayPending, and the handler's items are cleared.
        if (!isReadyToHandle())
        {
            synchronized (lock)
            {
                pendingNotification = new PendingNotification(id, parms);
            }

            // handler is used without a null check here, so setHandler must have been called
            // before any notification arrives while not ready.
            handler.clear();
            return;
        }
        else
        {
            // A notification handled while ready supersedes any stored one.
            clearPending();
        }

        Logger.log("Handling id [" + id + "] with parms [" + parms + "]");

        // The in-progress status check comes first, so an id it accepts opens a task even if it
        // equals one of the ids tested below.
        if (TaskStatusUtils.isInProgressStatus(id))
        {
            openTask(parms);
        }
        else if (id == 0)
        {
            openHome();
        }
        else if (id == 2)
        {
            showAppointment(parms);
        }
        else if (id == 3)
        {
            // parseInt throws on a non-numeric parameter; the single parameter is taken as the
            // mode number.
            int mode = Integer.parseInt(parms.getSingle());
            AppFacade.setMode(mode);
        }
        else if (id == 8)
        {
            openPatientRecord(parms);
        }
        else if (AppState.isPatientApp())
        {
            NotificationHandler.handle(id, parms);
        }
        else
        {
            String description = "Unknown notification ID: " + id;
            AppLogger.logLong(description, id);
        }
    }

    /**
     * Returns true to let the notification through when there is no token, when the open screen is
     * not an escalation screen, or when that screen shows a different task; returns false when it
     * shows this very task.
     */
    private static boolean shouldSkipTask(SmartList<String> args)
    {
        String taskId = args.get(0);
        String taskIdTypeId = args.getOrNull(1);

        if (AppState.getUserSession().getToken() == null)
        {
            return true;
        }

        boolean isAvailable = ClinicalTask.isTaskAvailable(taskId,taskIdTypeId);

        Screen screen = ScreenRouter.getCurrentScreen();

        /// if task is currently open but has been completed
        if (screen instanceof EscalationScreen5)
        {
            EscalationScreen5 viewTask = (EscalationScreen5) screen;
            String openTaskId = viewTask.getTask().getUniqueId();

            boolean shouldSkip = taskId.equals(openTaskId);

            // When the open task is the notified one and is no longer available, an error dialog
            // is shown as well as the notification being held back.
            if (shouldSkip && (!isAvailable))
            {
                Dialogs.showLegacyShort("There was an error downloading new task updates.");
            }

            return (!shouldSkip);
        }

        return true;
    }

    public static void openTask(SmartList<String> args)
    {
        String taskId = args.get(0);
        // Looks the task up by the first parameter as its id; a null result is handled below.
        ClinicalTask task = (ClinicalTask) RecordService.getInstance().findEntity(5, taskId);
        if (task == null)
        {
            // In environment mode 2 a missing task is replaced by a newly created task of type 317
            // so the escalation view can still open; other modes go home.
            if (AppState.getEnvironmentMode() != 2)
            {
                openHome();
                return;
            }
            else
            {
                task = ClinicalTask.createTask(317);
            }
        }

        // create appropriate screen

        if (task.getTaskTypeId() == 317L)
        {
            EscalationScreen5.viewEscalation(task);
        }
        else
        {
            // Task types other than 317 open the escalation view only outside the patient app.
            if (AppState.isPatientApp())
            {
                openHome();
            }
            else
            {
                EscalationScreen5.viewEscalation(task);
            }
        }
    }

    /**
     * The non-short-circuit & evaluates every condition. The agreement check applies only
     * in the patient app.
     */
    private static boolean isReadyToHandle()
    {
        boolean ready = true;

        ready = ready & (AppState.getUserSession().getToken() != null);
        ready = ready & (!SessionManager.isLoggingOut());

        if (AppState.isPatientApp())
        {
            ready = ready & SignUpUtil.isAgreed(Session.getBackgroundPatientRaw());
        }

        return ready;
    }

    /**
     * In the patient app, this opens the notification list with focus. In the clinical app, it
     * stops the app facade.
     */
    private static void openHome()
    {
        if (AppState.isPatientApp())
        {
            NotificationListScreen.openWithFocus(true);
        }
        else
        {
            AppFacade.stop();
        }
    }

    /**
     * Id 1 is checked against the open task screen. Other ids are filtered by NotificationHandler
     * only in the patient app.
     */
    public static boolean canHandle(int id, SmartList<String> args)
    {
        if (id == 1)
        {
            return shouldSkipTask(args);
        }
        else
        {
            if (AppState.isPatientApp())
            {
                return NotificationHandler.shouldShow(id, args);
            }

            return true;
        }
    }

    public static void setHandler(IssueSink handler)
    {
        NotificationDispatcher.handler = handler;
    }

    private static void openPatientRecord(SmartList<String> args)
    {
        String patientId = args.get(0);

        // Only one foreground patient may be open, so a second retrieval is refused with a dialog.
        if (Session.getForegroundPatient() != null)
        {
            Dialogs.showLegacyShort("You cannot retrieve another patient as you are already viewing a patient record.");
            return;
        }

        Session.retrieveForCurrentMode(patientId);
    }

    public static void showNotification(int id, SmartList<String> parms, String message, int graphicId)
    {
        Logger.log("Showing id [" + id + "] with parms [" + parms + "]");
        // Unlike forwardNotification, this does not check for a missing handler, so one must have
        // been set.
        handler.addItem(id, parms, message, graphicId);
    }

    /** Passes the given level to the current handler, if any. */
    public static void removeListener(IssueSink.IssueLevel lvl)
    {
        IssueSink ls = getHandler();

        if (ls != null)
        {
            ls.setSeverity(lvl);
        }
    }

    /**
     * Immutable pair of id and parameters kept for replay; the list reference is stored as passed.
     */
    private static class PendingNotification
    {
        private final int notificationId;
        private final SmartList<String> parameters;

        public PendingNotification(int id, SmartList<String> list)
        {
            notificationId = id;
            parameters = list;
        }

        public int getId()
        {
            return notificationId;
        }

        public SmartList<String> getParameters()
        {
            return parameters;
        }
    }
}
