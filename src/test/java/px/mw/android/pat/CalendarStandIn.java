/*
 * Answers content-provider calls from an in-memory SQLite database that onCreate builds, so
 * onCreate has to run before any query, insert, update or delete. Each call takes its table from
 * the URI's first path segment (calendars, events or reminders) and passes the selection, values
 * and sort order to SQLite unchanged.
 */
package px.mw.android.pat;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the device's calendar (the provider of {@code android.provider.CalendarContract},
 * authority com.android.calendar), which a device has and Robolectric's does not: calendars,
 * events and reminders kept in an in-memory database, with the columns the app's reminders write.
 * A test registers it with {@code Robolectric.setupContentProvider(CalendarStandIn.class, "com.android.calendar")}.
 */
public class CalendarStandIn extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null cursor factory gives an in-memory database, so rows last only as long as this
        // provider instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars(_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, name TEXT,"
                + " calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, ownerAccount TEXT)");
        db.execSQL("CREATE TABLE events(_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, description TEXT,"
                + " dtstart INTEGER, dtend INTEGER, rrule TEXT, eventTimezone TEXT, eventLocation TEXT)");
        db.execSQL("CREATE TABLE reminders(_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, method INTEGER, minutes INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The first path segment must name one of the three tables; grouping and having are never
        // applied.
        return db.query(uri.getPathSegments().get(0), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLite returns the new row id, or -1 if the insert fails, and that value ends up in the
        // returned URI.
        long id = db.insert(uri.getPathSegments().get(0), null, values);
        // The query string is dropped, so for example events?a=1 with new id 5 comes back as
        // events/5.
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getPathSegments().get(0), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
