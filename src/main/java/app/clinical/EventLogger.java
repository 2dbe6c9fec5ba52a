/*
 * Buffers audit events in memory and flushes them to the database on a timer. Each log method
 * builds an XmlTag, and addEvent stamps the current staff ID and time and appends the event under
 * the pendingEvents monitor. startTimers schedules a flush every second under lock. The flush
 * drains the buffer into a copy and saves it only if the database is ready, giving each event a
 * unique ID and marking it dirty first. Otherwise the copy is put back ahead of newer events. A
 * second timer queues a PressKeySyncTask every ten minutes.
 */
package app.clinical;

/**
 * Collects UI events in memory until they are flushed to the database.
 */
public abstract class EventLogger
{
    /**
     * Every access is synchronized on this list, and the field is never reassigned, so all callers
     * share one monitor.
     */
    private static SmartList<AuditKeyEvent> pendingEvents = new SmartList<>();
    private static boolean loggingEnabled = false;
    /**
     * This is separate from the buffer monitor. The flush timer holds it for a whole flush, and
     * getLock hands it out, so code synchronized on it cannot overlap a timed flush.
     */
    private static final Object lock = new Object();

    // --------------------------------------
    // Public static methods
    // --------------------------------------

    static void flushPending()
    {
        sendPendingEvents();
    }

    public static void clearPendingEvents()
    {
        // Events a running flush has already copied are not removed and may still be saved or put
        // back.
        synchronized (pendingEvents)
        {
            pendingEvents.clear();
        }
    }

    public static boolean isLoggingEnabled()
    {
        return loggingEnabled;
    }

    public static Object getLock()
    {
        return lock;
    }

    public static void logLifecycleEvent(String activityClassName, String eventType)
    {
        XmlTag xml = new XmlTag("AndroidLifecycleEvent");
        xml.setAttribute("Event", eventType);
        xml.setAttribute("ActivityClass", activityClassName);
        addEvent(xml);
    }

    public static void logAssignKeyEvent(String entityTagName, String uniqueId)
    {
        XmlTag xml = new XmlTag("AssignKeyEvent");
        xml.setAttribute("EntityTagName", entityTagName);
        xml.setAttribute("UniqueId", uniqueId);
        addEvent(xml);
    }

    public static void logButtonEvent(String text)
    {
        XmlTag xml = new XmlTag("ButtonEvent");
        xml.setAttribute("ButtonText", text);
        addEvent(xml);
    }

    public static void logDataConnect(short connectType, String sourceName, Object value)
    {
        XmlTag xml = new XmlTag("DataConnect");
        xml.setShort("ComponentType", connectType);
        xml.setAttribute("SourceProperty", sourceName);
        // String concatenation writes a null value as the text null instead of throwing.
        xml.setAttribute("Value", ""+value);
        addEvent(xml);
    }

    public static void logException(StackTraceElement method, String exceptionName)
    {
        XmlTag xml = new XmlTag("ExceptionEvent");
        xml.setAttribute("ExceptionType", exceptionName);

        // Without a stack frame, only the exception type is recorded.
        if (method != null)
        {
            int line = method.getLineNumber();
            String className = method.getClassName();
            String methodName = method.getMethodName();

            xml.setInt("Line", line);
            xml.setAttribute("ClassName", className);
            xml.setAttribute("MethodName", methodName);
        }

        addEvent(xml);
    }

    private static void sendPendingEvents()
    {
        // The buffer is drained under its monitor, so addEvent is not blocked while saving.
        // Drained events are put back ahead of newer ones when the save is skipped or aborted.
        SmartList<AuditKeyEvent> copy = new SmartList<>();
        synchronized (pendingEvents)
        {
            copy.addAll(pendingEvents);
            pendingEvents.clear();
        }

        // An empty copy is also sent through requeueEvents, which then leaves the buffer
        // unchanged.
        if (!DatabaseService.getInstance().hasDatabaseId(2) ||
            CollectionUtils.isNullOrEmpty(copy))
        {
            requeueEvents(copy);
            return;
        }

        boolean success = true;
        for (int i = 0; i < copy.size(); i++)
        {
            // The checks run before each event, so a database that becomes unavailable partway
            // through stops the flush. Earlier events in the copy, already given IDs and marked
            // dirty, are then put back with the rest.
            if (!DatabaseService.getInstance().hasDatabaseId(0) ||
                !DatabaseService.getInstance().hasDatabaseId(2))
            {
                // entity type not registered
                success = false;
                break;
            }
            if (DatabaseService.getInstance().isUninitialised())
            {
                success = false;
                break;
            }

            AuditKeyEvent event = copy.get(i);
            event.generateUniqueId();
            event.setDirty(true);
        }

        if (success)
        {
            // The whole copy is saved in one call, and only after every event has its ID.
            DatabaseService.getInstance().saveEvents(copy);
        }
        else
        {
            requeueEvents(copy);
        }
    }

    private static void requeueEvents(SmartList<AuditKeyEvent> events)
    {
        synchronized (pendingEvents)
        {
            // For example, putting back [a, b] while c was logged in the meantime leaves the
            // buffer as [a, b, c], so the original order is kept.
            SmartList<AuditKeyEvent> merged = new SmartList<>();
            merged.addAll(events);
            merged.addAll(pendingEvents);
            pendingEvents.clear();
            pendingEvents.addAll(merged);
        }
    }

    public static void logMemoryEvent(int total, int free)
    {
        XmlTag xml = new XmlTag("MemoryEvent");
        xml.setInt("Total", total);
        xml.setInt("Free", free);
        addEvent(xml);
    }

    public static void logMouseEvent(boolean pressed, int clicks, short x, short y, String component, String text)
    {
        XmlTag xml = new XmlTag("MouseEvent");
        xml.setYesFlag("Pressed", pressed);
        xml.setInt("ClickCount", clicks);
        xml.setShort("X", x);
        xml.setShort("Y", y);
        xml.setStringIfNotEmpty("ClassName", component);
        xml.setStringIfNotEmpty("ExtraInfo", text);
        addEvent(xml);
    }

    public static void logNetworkEvent(String value)
    {
        XmlTag xml = new XmlTag("NetworkEvent");
        xml.setAttribute("Value", value);
        addEvent(xml);
    }

    public static void logOnlineStatus(boolean online)
    {
        if (online)
        {
            EventLogger.logNetworkEvent("Online");
        }
        else
        {
            EventLogger.logNetworkEvent("Offline");
        }
    }

    public static void logPatientDiscard(String patientUniqueId)
    {
        logPatientEvent(patientUniqueId, "Discard");
    }

    private static void logPatientEvent(String patientUniqueId, String event)
    {
        // Patients whose ID starts with UNSAVED_ produce no event.
        if (patientUniqueId.startsWith("UNSAVED_"))
        {
            // ignore patients that have not been saved yet
            return;
        }

        XmlTag xml = new XmlTag("PatientEvent");
        xml.setAttribute("PatientUniqueId", patientUniqueId);
        xml.setAttribute("Event", event);
        addEvent(xml);
    }

    public static void logPatientRetrieve(String patientUniqueId)
    {
        logPatientEvent(patientUniqueId, "Retrieve");
    }

    public static void logPatientSave(String patientUniqueId)
    {
        logPatientEvent(patientUniqueId, "Save");
    }

    private static void addEvent(XmlTag xml)
    {
        // Events logged with no current staff member carry no StaffUniqueId.
        ClinicalEntity staff = AppState.getCurrentStaffMember();
        if (staff != null)
        {
            xml.setAttribute("StaffUniqueId", staff.getUniqueId());
        }

        // The timestamp is taken when the event is logged, not when it is flushed.
        long now = System.currentTimeMillis();
        AuditKeyEvent event = new AuditKeyEvent(xml, now);
        synchronized (pendingEvents)
        {
            pendingEvents.add(event);
        }
    }

    public static void logToastEvent(String formattedText, String length)
    {
        XmlTag xml = new XmlTag("ToastEvent");
        xml.setAttribute("Message", formattedText);
        xml.setAttribute("Duration", length);
        addEvent(xml);
    }

    public static void logWindowEvent(String screenClass, short w, short h, boolean activated, String extraInfo,
        boolean isDialog)
    {
        // For example, screen Main with extra info Details gives Main: Details. The extra info is
        // first cut to at most 100 characters.
        if (!StringUtils.isEmpty(extraInfo))
        {
            screenClass += ": " + StringUtils.truncate(extraInfo, 100);
        }

        XmlTag xml = new XmlTag("WindowEvent");
        xml.setAttribute("ScreenClass", screenClass);
        xml.setShort("W", w);
        xml.setShort("H", h);
        xml.setYesFlag("Activated", activated);
        xml.setYesFlag("Dialog", isDialog);
        addEvent(xml);
    }

    public static void setLoggingEnabled(boolean enabled)
    {
        loggingEnabled = enabled;
    }

    public static void startTimers()
    {
        // flushes the buffered events every second
        final SafeTimerTask switchTask = new SafeTimerTask()
        {
            @Override
            public void doWork()
            {
                synchronized (lock)
                {
                    EventLogger.flushPending();
                }
            }
        };
        // The first flush runs after one second, then every second after that.
        TaskScheduler.scheduleTask(switchTask, 1000L, 1000L);

        final SafeTimerTask uploadTask = new SafeTimerTask()
        {
            @Override
            public void doWork()
            {
                JobQueue.getInstance().addIfNotQueued(new PressKeySyncTask(false));
            }
        };
        // The first upload is queued after one minute, then once every upload interval.
        TaskScheduler.scheduleTask(uploadTask, 60000L, getUploadIntervalMs());
    }

    private static long getUploadIntervalMs()
    {
        // 1000 * 60 * 10 = 600000 ms, computed in int and widened to long.
        return 1000 * 60 * 10; // every 10 minutes
    }
}
