package app.clinical;

public interface PreferenceStore
{
    String getSessionKey();

    /**
     * <p>Returns the flag value corresponding to {@code flagCode} or the default value,
     * if not.</p>
     *
     */
    boolean getFlag(String flagCode, boolean defaultValue);

    /**
     * Stores the flag value that getFlag returns later.
     */
    void setFlag(String flagCode, boolean value);
}
