/*
 * Platform-neutral entry point for device reminders. A concrete subclass is registered with
 * setInstance and fetched with getInstance. scheduleReminder wraps one reminder's details in a
 * single-element list and hands it, with the caller's callback, to the subclass's submitReminders,
 * which also accepts several entries at once.
 */
package app.clinical;

/**
 * Reminders for the device/platform
 */
public abstract class ReminderManager
{
    public enum ReminderType
    {
        MEDICATION,
        APPOINTMENT
    }

    public final void scheduleReminder(ReminderType reminderType, DateTime startDate, DateTime endDate,
                                       String title, int recurrencePeriod, String reminderKey,
                                       Consumer<Boolean> callback)
    {

        SmartList<EntryDetails> entries = SmartList.singleton(new EntryDetails(reminderType, startDate,
                endDate, title, recurrencePeriod, reminderKey));

        submitReminders(entries, callback);
    }

    public abstract void submitReminders(SmartList<EntryDetails> entries, Consumer<Boolean> callback);

    public abstract void cancelAll();

    // --------------------------------------
    // Static members
    // --------------------------------------

    private static ReminderManager instance;

    public static void setInstance(ReminderManager instance)
    {
        ReminderManager.instance = instance;
    }

    /**
     * Returns null until setInstance has been called.
     */
    public static ReminderManager getInstance()
    {
        return instance;
    }
}
