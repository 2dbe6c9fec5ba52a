/*
 * Stored record of one login attempt: the user ID, the time and the outcome. recordAttempt builds
 * one and saves it through the record service, and the field order in getChildren matches readFrom
 * and getExtras. The static lookups go to the key-value store from LogonManager2 rather than to
 * saved records.
 */
package app.clinical;

import java.util.HashMap;

/**
 * A login attempt
 */
public final class LoginAttempt extends AbstractRecord
{
    private String userId = null;
    /**
     * Set when the object is constructed, so recordAttempt stamps each attempt with its creation
     * time.
     */
    private DateTime dtAttempt = DateTime.now();
    private boolean success = false;

/**
 * Record an attempt to login
 *
 * @param userId the user ID used in the login attempt
 * @param success true if the login was successful
 */
public static void recordAttempt(String userId, boolean success)
    {
    LoginAttempt attempt = new LoginAttempt();
    attempt.setUserId(userId);
    attempt.setSuccess(success);
    // Saved straight away; the caller never receives the instance.
    RecordService.getInstance().saveStorable(attempt);
    }

public static SmartList<String> findAttemptUserIds(DateTime since)
    {
    return LogonManager2.getCardDriver().listKeysSince(since);
    }

public static long getLastAttemptTime(String nameOrEmail)
    {
    KeyValueStore store = LogonManager2.getCardDriver();
    // Writes the current time under the key; the date returned becomes the lower bound for
    // countSince, and a null return gives 0.
    DateTime last = store.putDate(nameOrEmail, DateTime.now());
    if (last == null)
        return 0L;
    return store.countSince(nameOrEmail, last);
    }

@Override
public SmartList<DataTypeInfo> getChildren()
    {
    SmartList<DataTypeInfo> children = new SmartList<>();
    children.add(new DataTypeInfo("UserId", 0, 255L, false, false));
    children.add(new DataTypeInfo("DtAttempt", 4));
    children.add(new DataTypeInfo("SUCCESS", 1));

    return children;
    }

@Override
public void readFrom(DataReader reader) throws Exception
    {
    userId = reader.readString();
    dtAttempt = reader.readDate();
    success = reader.readBoolean();
    }

@Override
public HashMap<String, Object> getAttributes()
    {
    return null;
    }

@Override
public int getRevision()
    {
    return 65;
    }

public void setSuccess(boolean success)
    {
    this.success = success;
    }

public void setUserId(String userId)
    {
    this.userId = userId;
    }

@Override
public SmartList<Object> getExtras()
    {
    SmartList<Object> extras = new SmartList<>();
    extras.add(userId);
    extras.add(dtAttempt);
    extras.add(Boolean.valueOf(success));
    return extras;
    }

@Override
public boolean isComplete()
    {
    return false;
    }

@Override
public SmartList<ChildLink> getItems()
    {
    ChildLink link = new ChildLink();
    link.addField("UserId");
    link.addField("DtAttempt");

    // Returns a single link over the user ID and the attempt time.
    return SmartList.singleton(link);
    }

@Override
public ChildLink getUniqueIndex()
    {
    return null;
    }
}
