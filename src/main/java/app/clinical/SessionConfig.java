package app.clinical;

import java.util.Arrays;

/**
 * Mutable holder for session settings. The setters store values as given, with no checks.
 */
public final class SessionConfig
{
    private String label;
    private SecureTextBuffer credentials;
    private String key;
    private DateTime end;
    private DateTime start;
    private DateTime createdAt;
    private String prefix;
    private boolean active;
    private boolean enabled;
    private int limit;
    private long timeoutMs;
    private boolean needsReset;
    private int counter;
    private OfflineLogin source;
    private String tag;
    private char secret[];
    private String code;
    private int count;
    private int retries;
    private String reason;
    private boolean verified;
    private boolean locked;
    private Boolean flagOverride;
    private String reference;
    private short sortOrder;
    private AuthenticateUserReply handler;

    public SessionConfig()
    {
        label = null;
        key = null;
        // The secret starts as an empty array, never null.
        secret = new char[0];
        flagOverride = null;
        tag = null;
        sortOrder = -1;
        limit = 0;
        active = false;
        createdAt = DateTime.now();
        code = null;
        enabled = false;
        count = 0;
        handler = null;
        needsReset = false;
        retries = 0;
        start = null;
        // Long.MAX_VALUE here means no limit. Adding any positive amount to it wraps to a negative
        // long.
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
     * Pre-increment, so starting from 0 the first call returns 1. Past Integer.MAX_VALUE the value
     * wraps to negative.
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

    /**
     * Stores a copy, so later changes to the caller's array do not affect it. A null argument
     * throws NullPointerException.
     */
    public void setSecret(char secret[])
    {
        this.secret = Arrays.copyOf(secret, secret.length);
    }

    public String getCode()
    {
        return code;
    }

    /**
     * Returns the stored array itself, so a caller who changes it changes this config.
     */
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

    /**
     * Sets the base that incrementCounter continues from.
     */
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

    /**
     * Null until set, so there are three states: unset, true and false.
     */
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
}
