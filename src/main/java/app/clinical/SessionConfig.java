/*
 * Holds the state of one logon session as plain fields with getters and setters. Several methods
 * are aliases that read or write the same field under logon-specific names: the AuthenticateUser
 * reply (handler), the credentials, the password characters (secret), failed attempts (retries),
 * password expiry (end and timeoutMs), the offline logon (source) and the logged-on flag (active).
 * A value set through one name is therefore seen through all its aliases. isOnline and
 * getCredentialType are not stored here and are read from other classes on each call.
 */
package app.clinical;

import java.util.Arrays;

public final class SessionConfig
{
    private String label;
    /**
     * Read through getCredentials, getPassword and getPasswordBox, and written by setCredentials
     * and setLogonCredentials.
     */
    private SecureTextBuffer credentials;
    private String key;
    /**
     * The password expiry date, also read through getExpiryDate and getLockoutDate. It starts as
     * DateTime.maxValue().
     */
    private DateTime end;
    private DateTime start;
    private DateTime createdAt;
    private String prefix;
    /**
     * The logged-on flag, also exposed through isLoggedOn and setLoggedIn.
     */
    private boolean active;
    private boolean enabled;
    private int limit;
    /**
     * Milliseconds until the password expires. It starts at Long.MAX_VALUE, meaning unknown, and
     * is also read by getExpiryValue and getLockoutStart.
     */
    private long timeoutMs;
    private boolean needsReset;
    private int counter;
    /**
     * The offline logon snapshot, also exposed through getOfflineLogin and setOfflineLogin.
     */
    private OfflineLogin source;
    private String tag;
    /**
     * The password characters, also written by setPassword. It starts as an empty array rather
     * than null.
     */
    private char secret[];
    private String code;
    private int count;
    /**
     * Failed logon count, shared with getFailedAttempts and setFailedAttempts.
     */
    private int retries;
    private String reason;
    private boolean verified;
    private boolean locked;
    private Boolean flagOverride;
    private String reference;
    private short sortOrder;
    /**
     * The AuthenticateUser reply, also exposed through getAuthReply and setAuthReply.
     */
    private AuthenticateUserReply handler;
    /** 0 completes logon from the kept reply, 1 from the cached organisations. */
    private int secondaryAuthMode = -1;
    /**
     * Starts blank rather than null until a session start is recorded.
     */
    private DateTime lastSessionStart = DateTime.blank();
    /**
     * -1 until a unit is set.
     */
    private int unitId = -1;
    /** The last permanent offline status the connectivity listeners were told about. */
    private int storedStatus = 0;
    /** The organisation database key from the CompleteLogon reply, until it is moved to a preference. */
    private String orgEncKey = null;
    /** The SessionId of the AuthenticateUser reply, sent with later requests. */
    private String sessionId = null;
    /**
     * Read back through isInitialised.
     */
    private boolean userAuthenticated = false;
    /**
     * Read back through isNhsLoginEnabled.
     */
    private boolean openIdLogon = false;
    /** Set when the terms were already handled: a new account, or a switch to another record. */
    private boolean offlineFlag = false;

    public SessionConfig()
    {
        label = null;
        key = null;
        secret = new char[0];
        flagOverride = null;
        tag = null;
        // -1 until a sort order is set.
        sortOrder = -1;
        limit = 0;
        active = false;
        // Stamped when the object is built, not when a logon completes.
        createdAt = DateTime.now();
        code = null;
        enabled = false;
        count = 0;
        handler = null;
        needsReset = false;
        retries = 0;
        start = null;
        timeoutMs = 0x7fffffffffffffffL;
        end = DateTime.maxValue();
        prefix = "";
        counter = 0;
        reason = null;
        new SmartList<Integer>();
        verified = false;
        credentials = null;
        locked = false;
        source = null;
        reference = null;
    }

    public boolean isVerified()
    {
        return verified;
    }

    public void setVerified(boolean verified)
    {
        this.verified = verified;
    }

    public String getReason()
    {
        return reason;
    }

    public void setReason(String reason)
    {
        this.reason = reason;
    }

    /**
     * Increments first and returns the new value, so the first call on a fresh object returns 1.
     */
    public int incrementCounter()
    {
        return ++counter;
    }

    public int getRetries()
    {
        return retries;
    }

    public void setRetries(int retries)
    {
        this.retries = retries;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public void setSecret(char secret[])
    {
        // A copy is kept, so later changes to the caller's array do not reach this object.
        this.secret = Arrays.copyOf(secret, secret.length);
    }

    public String getCode()
    {
        return code;
    }

    public char[] getSecret()
    {
        return secret;
    }

    public void setTag(String tag)
    {
        this.tag = tag;
    }

    public int getCount()
    {
        return count;
    }

    public String getTag()
    {
        return tag;
    }

    public void setSource(OfflineLogin source)
    {
        this.source = source;
    }

    public OfflineLogin getSource()
    {
        return source;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public long getTimeoutMs()
    {
        return timeoutMs;
    }

    public void setTimeoutMs(long durationMs)
    {
        timeoutMs = durationMs;
    }

    public DateTime getStart()
    {
        return start;
    }

    public void setStart(DateTime start)
    {
        this.start = start;
    }

    public DateTime getEnd()
    {
        return end;
    }

    public void setEnd(DateTime end)
    {
        this.end = end;
    }

    public int getLimit()
    {
        return limit;
    }

    public void setItems(SmartList<Integer> items)
    {
    }

    public void setMessage(String message)
    {
    }

    public void setLimit(int limit)
    {
        this.limit = limit;
    }

    public void setCounter(int counter)
    {
        this.counter = counter;
    }

    public SecureTextBuffer getCredentials()
    {
        return credentials;
    }

    public void setCredentials(SecureTextBuffer credentials)
    {
        this.credentials = credentials;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isNeedsReset()
    {
        return needsReset;
    }

    public void setNeedsReset(boolean needsReset)
    {
        this.needsReset = needsReset;
    }

    public DateTime getCreatedAt()
    {
        return createdAt;
    }

    public void setCreatedAt(DateTime createdAt)
    {
        this.createdAt = createdAt;
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public short getSortOrder()
    {
        return sortOrder;
    }

    public void setSortOrder(short sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public Boolean getFlagOverride()
    {
        return flagOverride;
    }

    public void setFlagOverride(Boolean flagOverride)
    {
        this.flagOverride = flagOverride;
    }

    public String getReference()
    {
        return reference;
    }

    public void setReference(String reference)
    {
        this.reference = reference;
    }

    public AuthenticateUserReply getHandler()
    {
        return handler;
    }

    public void setHandler(AuthenticateUserReply hh)
    {
        handler = hh;
    }

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public int getSecondaryAuthMode()
    {
        return secondaryAuthMode;
    }

    public void setSecondaryAuthMode(int secondaryAuthMode)
    {
        this.secondaryAuthMode = secondaryAuthMode;
    }

    /**
     * The AuthenticateUser reply kept for completing the logon; the same value as getHandler.
     */
    public AuthenticateUserReply getAuthReply()
    {
        return handler;
    }

    public void setAuthReply(AuthenticateUserReply authReply)
    {
        handler = authReply;
    }

    /**
     * The credentials of the logon in progress; the same value as getCredentials. The reply
     * handler sets the login key on them as their title.
     */
    public void setLogonCredentials(SecureTextBuffer credentials)
    {
        this.credentials = credentials;
    }

    /**
     * Returns the same buffer as getCredentials and getPasswordBox.
     */
    public SecureTextBuffer getPassword()
    {
        return credentials;
    }

    public SecureTextBuffer getPasswordBox()
    {
        return credentials;
    }

    /**
     * The plain password; the same value as getSecret.
     */
    public void setPassword(char password[])
    {
        setSecret(password);
    }

    public DateTime getLastSessionStart()
    {
        return lastSessionStart;
    }

    public void setLastSessionStart(DateTime lastSessionStart)
    {
        this.lastSessionStart = lastSessionStart;
    }

    /**
     * Consecutive failed local logons; the same value as getRetries.
     */
    public int getFailedAttempts()
    {
        return retries;
    }

    public void setFailedAttempts(int failedAttempts)
    {
        retries = failedAttempts;
    }

    /**
     * Not stored; asks the key store on each call.
     */
    public boolean isOnline()
    {
        return AppState.getKeyStore().isOnline();
    }

    /**
     * Logged on from the end of the logon until the session is reset; the same value as isActive.
     */
    public boolean isLoggedOn()
    {
        return active;
    }

    /**
     * Writes the same field that isLoggedOn and isActive read.
     */
    public void setLoggedIn(boolean loggedIn)
    {
        active = loggedIn;
    }

    public void setUserAuthenticated(boolean userAuthenticated)
    {
        this.userAuthenticated = userAuthenticated;
    }

    /**
     * True once the server has authenticated the user, which also gives the last API message id.
     */
    public boolean isInitialised()
    {
        return userAuthenticated;
    }

    public int getUnitId()
    {
        return unitId;
    }

    public void setUnitId(int unitId)
    {
        this.unitId = unitId;
    }

    public int getStoredStatus()
    {
        return storedStatus;
    }

    public void setStoredStatus(int storedStatus)
    {
        this.storedStatus = storedStatus;
    }

    public String getOrgEncKey()
    {
        return orgEncKey;
    }

    public void setOrgEncKey(String orgEncKey)
    {
        this.orgEncKey = orgEncKey;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public void setIntegrationSessionId(String sessionId)
    {
        // Writes the value that getSessionId returns.
        this.sessionId = sessionId;
    }

    /**
     * The password expiry date of the AuthenticateUser reply, null when it gave none; the same
     * value as getEnd.
     */
    public void setPasswordExpiryDate(DateTime expiryDate)
    {
        end = expiryDate;
    }

    /**
     * Both this and getLockoutDate return the value set by setEnd or setPasswordExpiryDate.
     */
    public DateTime getExpiryDate()
    {
        return end;
    }

    public DateTime getLockoutDate()
    {
        return end;
    }

    /**
     * Milliseconds until the password expires, Long.MAX_VALUE when unknown; the same value as
     * getTimeoutMs.
     */
    public void setMillisUntilPasswordExpiry(long millis)
    {
        timeoutMs = millis;
    }

    /**
     * Both this and getLockoutStart return the value set by setTimeoutMs or
     * setMillisUntilPasswordExpiry.
     */
    public long getExpiryValue()
    {
        return timeoutMs;
    }

    public long getLockoutStart()
    {
        return timeoutMs;
    }

    /**
     * The offline logon snapshot; the same value as getSource.
     */
    public OfflineLogin getOfflineLogin()
    {
        return source;
    }

    public void setOfflineLogin(OfflineLogin offlineLogin)
    {
        source = offlineLogin;
    }

    public void setOpenIdLogon(boolean openIdLogon)
    {
        this.openIdLogon = openIdLogon;
    }

    /**
     * Returns the flag set by setOpenIdLogon.
     */
    public boolean isNhsLoginEnabled()
    {
        return openIdLogon;
    }

    /**
     * This and setSessionReady write the same flag, so whichever is called last decides
     * getOfflineFlag.
     */
    public void setAccountCreated(boolean accountCreated)
    {
        offlineFlag = accountCreated;
    }

    public void setSessionReady(boolean sessionReady)
    {
        offlineFlag = sessionReady;
    }

    public boolean getOfflineFlag()
    {
        return offlineFlag;
    }

    /**
     * This and the next two methods return fixed values and read no state.
     */
    public boolean isSessionExpired()
    {
        return false;
    }

    public boolean hideCodes()
    {
        return false;
    }

    public String getEmailVerificationCode()
    {
        return "";
    }

    public int getCredentialType()
    {
        // Not stored; read from UserKeyPreference on each call.
        return UserKeyPreference.getCurrentKeyType();
    }
}
