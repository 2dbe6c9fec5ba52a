/*
 * Writes entry reminders into the Android calendar provider, under local calendars owned by one
 * fixed account name. submitReminders asks for read and write calendar permission, then for each
 * entry finds or creates the calendar named for its reminder type, inserts an event (repeating
 * daily when the entry has a level) and adds an alert at the event's start. cancelAll deletes the
 * medication calendar after the same permission request and reports the outcome in a dialog. Each
 * provider call either checks permission first or catches SecurityException, and every calendar
 * lookup uses the same name-and-account selection.
 */
package px.mw.android.util;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import androidx.core.content.ContextCompat;

import java.util.TimeZone;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.util.PermissionUtils;

import app.clinical.Consumer;
import app.clinical.DateTime;
import app.clinical.Dialogs;
import app.clinical.EntryDetails;
import app.clinical.Logger;
import app.clinical.ReminderManager;
import app.clinical.SmartList;

/**
 * Handles putting reminder events in the Android Calendar app.
 */
public final class CalendarReminders extends ReminderManager
{
    /** Adds an event for the entry to the calendar */
    private void addMedicationEvent(EntryDetails entry)
    {
        //Get or create a calendar for the appropriate reminder type
        ReminderType type = entry.getOutcome();
        Context context = PxApplication.getInstance();
        // MEDICATION and APPOINTMENT entries go to separate calendars, each with its own name; any
        // other type passes null as the calendar name.
        long calendarId = getOrCreateCalendarId(context,
                type == ReminderType.MEDICATION ? context.getString(R.string.pxpatmedicationentryfragment_calendar_name)
                        : type == ReminderType.APPOINTMENT ? context.getString(R.string.appointment_reminders)
                        : null);

        //If we were unable to get the calendar (no permission), don't add the event
        if (calendarId == -1) return;

        //All events need a reminder (silly?)
        Uri uri = insertMedicationEvent(context, calendarId, entry);
        addEventReminder(context, uri);
    }

    /** Adds a reminder for the event */
    public static void addEventReminder(Context context, Uri uri)
    {
        // Without write permission nothing is inserted, and the method returns quietly.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) return;

        long eventID = Long.parseLong(uri.getLastPathSegment());
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Reminders.EVENT_ID, eventID);
        values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        // Zero minutes makes the alert fire at the event's start time rather than ahead of it.
        values.put(Reminders.MINUTES, 0);
        cr.insert(Reminders.CONTENT_URI, values);
    }

    /** Returns whether a calendar with the specified name exists */
    public static boolean calendarExists(Context context, String calendarName)
    {
        ContentResolver cr = context.getContentResolver();
        String selection = buildCalendarSelection(calendarName);
        Cursor query = null;
        try
        {
            query = cr.query(Calendars.CONTENT_URI, new String[] { Calendars._ID }, selection, null, null);
            // Only whether a first row exists matters; the _ID value itself is never read.
            return query.moveToNext();
        }
        catch (SecurityException se)
        {
            Logger.log("Do not have permission to access the calendar.");
            Logger.logError(se);
        }
        finally
        {
            // The cursor is closed on both the normal path and the SecurityException path.
            if (query != null) query.close();
        }
        return false;
    }

    /** Creates a calendar and returns a long value uniquely identifying the calendar */
    private static long createCalendar(Context context, String calendarName)
    {
        // Returns -1, the same value getOrCreateCalendarId uses for missing permission, so
        // addMedicationEvent skips the event.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) return -1;

        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(Calendars.ACCOUNT_NAME, "ExampleCorp");
        // A local account type keeps the calendar on the device with no sync server behind it.
        values.put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(Calendars.NAME, calendarName);
        values.put(Calendars.CALENDAR_DISPLAY_NAME, calendarName);
        values.put(Calendars.CALENDAR_COLOR, ContextCompat.getColor(context, R.color.app_primary)); //Apply application theme colour to the calendar
        values.put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER);
        values.put(Calendars.OWNER_ACCOUNT, "ExampleCorp");

        // The calendar provider only lets sync adapters create calendars, so the insert URI
        // identifies the caller as a sync adapter for the same account name and type that are put
        // in the values.
        Uri built = Calendars.CONTENT_URI.buildUpon()
                .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, "ExampleCorp")
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL).build();
        Uri uri = cr.insert(built, values);

        // The last segment of the returned URI is the new calendar's row id, which events then use
        // as their CALENDAR_ID.
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** Deletes a calendar and returns whether the deletion was successful */
    public static boolean deleteCalendar(Context context, String calendarName)
    {
        String selection = buildCalendarSelection(calendarName);
        ContentResolver cr = context.getContentResolver();
        try
        {
            int retval = cr.delete(Calendars.CONTENT_URI, selection, null);
            // Zero rows (no match) and more than one row (several calendars with that name under
            // the account) both count as failure and return false.
            if (retval != 1)
            {
                Logger.logWarning("Unexpected retval " + retval + " when deleting the following calendar. CalendarName [" + calendarName + "].");
                return false;
            }
            else
            {
                return true;
            }
        }
        catch (SecurityException se)
        {
            Logger.log("Do not have permission to access the calendar.");
            Logger.logError(se);
        }
        return false;
    }

    /** Returns the id of the calendar and creates one with the specified name if it doesn't exist */
    public static long getOrCreateCalendarId(Context context, String calendarName)
    {
        // Read access is needed to look up an existing calendar and write access to create one; -1
        // tells callers that either is missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED)
        {
            return -1;
        }

        ContentResolver cr = context.getContentResolver();
        String selection = buildCalendarSelection(calendarName);
        Cursor query = cr.query(Calendars.CONTENT_URI, new String[] { Calendars._ID }, selection, null,  null);

        long id;
        // Column 0 is _ID, the only column projected; when several calendars share the name, the
        // first row's id is used.
        if (query.moveToNext()) id = query.getLong(0);
        else id = createCalendar(context, calendarName);

        query.close();
        return id;
    }

    /** Returns the selection for queries targeting a calendar with the specified name */
    private static String buildCalendarSelection(String calendarName)
    {
        //Quotes in the name are doubled so they stay inside the SQL string literal
        return Calendars.NAME + " = '" + String.valueOf(calendarName).replace("'", "''") + "' AND " + Calendars.ACCOUNT_NAME + " = 'ExampleCorp'";
    }

    /** Inserts a calendar event for the current entry */
    public static Uri insertMedicationEvent(Context context, long calendarId, EntryDetails entry)
    {
        // Returns null instead of an event URI when write permission is missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) return null;

        //Get details from entry
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        String title = entry.getTitle();
        DateTime startTime = entry.getStartTime();
        DateTime endTime = entry.getEndTime();
        int level = entry.getLevel();
        String label = entry.getLabel();

        //Construct arguments
        String calendarApptTitle = context.getString(R.string.pxpatmedicationentryfragment_medication_event_title, title);
        long startMillis = startTime.toEpochMillis();
        values.put(Events.DTSTART, startMillis);
        values.put(Events.TITLE, calendarApptTitle);
        values.put(Events.DESCRIPTION, title);

        //Set optional end/repeat rule
        String untilTime = endTime.formatForRrule();

        // A level of -1 marks a one-off event; any other level is the day interval of a repeating
        // event. For example, level 3 with no end time gives FREQ=DAILY;INTERVAL=3, which is one
        // occurrence every third day.
        if (level != -1)
        {
            // Repeating events get DTEND equal to DTSTART, so each occurrence has zero length and
            // the RRULE alone sets how long the series runs.
            values.put(Events.DTEND, startMillis);

            // An unset end time leaves the series open-ended; otherwise UNTIL holds the end time
            // in rule format, and no occurrences follow it.
            if (endTime.isUnset()) values.put(Events.RRULE, "FREQ=DAILY;INTERVAL=" + level);
            else values.put(Events.RRULE, "FREQ=DAILY;INTERVAL=" + level + ";UNTIL=" + untilTime);
        }
        else
        {
            // One-off events run from the entry's start time to its end time.
            values.put(Events.DTEND, endTime.toEpochMillis());
        }

        values.put(Events.CALENDAR_ID, calendarId);
        // The device's default zone is stored with the event, and the provider reads DTSTART in
        // that zone.
        values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(Events.EVENT_LOCATION, label);

        // Returns the new event's URI; addEventReminder reads its last segment as the event id.
        return cr.insert(Events.CONTENT_URI, values);
    }

    /** IMPLEMENTS ReminderManager.submitReminders() */
    @Override public void submitReminders(final SmartList<EntryDetails> entries, final Consumer<Boolean> callback)
    {
        //Run with the correct permission
        PermissionUtils.runWithPermissions(SmartList.of(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR),

                //Add all entries to calendar and exit
                new Runnable()
                {
                    // Runs only once both calendar permissions are granted; entries are added in
                    // list order, and the callback then receives true whatever each individual add
                    // did.
                    @Override public void run()
                    {
                        for (int i = 0; i < entries.size(); i++)
                        {
                            EntryDetails entry = entries.get(i);
                            addMedicationEvent(entry);
                        }
                        callback.accept(true);
                    }
                },

                new PermissionDeniedRunnable(this, callback));
    }

    /** IMPLEMENTS ReminderManager.cancelAll() */
    @Override public void cancelAll()
    {
        // Uses the same permission pair as submitReminders; only the medication calendar's name is
        // targeted, so the appointment calendar is left in place.
        PermissionUtils.runWithPermissions(SmartList.of(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR),

                //Try and delete the calendar created for medication reminders
                new Runnable()
                {
                    @Override public void run()
                    {
                        BaseActivity currentActivity = PxApplication.getCurrentActivity();
                        // Checking that the calendar exists first means the user is told there was
                        // nothing to delete, instead of deleteCalendar's zero-row result being
                        // shown as an error.
                        if (!calendarExists(currentActivity, AppContextHelper.getStringById(R.string.pxpatmedicationentryfragment_calendar_name)))
                        {
                            Dialogs.showLegacyDirect(AppContextHelper.getStringById(R.string.pxspatmyaccountfragment_delete_medication_reminders_no_calendar));
                        }
                        else if (deleteCalendar(currentActivity, AppContextHelper.getStringById(R.string.pxpatmedicationentryfragment_calendar_name)))
                        {
                            Dialogs.showLegacyDirect(AppContextHelper.getStringById(R.string.pxspatmyaccountfragment_delete_medication_reminders_success));
                        }
                        else
                        {
                            // Reached when the delete matched zero or several rows, or when
                            // deleteCalendar caught a SecurityException.
                            Dialogs.showLegacyText(AppContextHelper.getStringById(R.string.pxspatmyaccountfragment_delete_medication_reminders_error));
                        }
                    }
                },

                //Show "permission not granted" error if we can't get permission
                new Runnable()
                {
                    @Override public void run()
                    {
                        Dialogs.showLegacyText(AppContextHelper.getStringById(R.string.pxspatmyaccountfragment_delete_medication_reminders_permission_not_granted));
                    }
                });
    }
}
