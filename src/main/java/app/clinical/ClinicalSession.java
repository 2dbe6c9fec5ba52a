package app.clinical;

/**
 * Provides details of the current session.
 */
public interface ClinicalSession
{
    /**
     * Determines whether the session is currently active.
     *
     * @return Whether the session is active and valid.
     */
    boolean isActive();

    /**
     * Determines whether this session was opened offline.
     *
     * @return true if this session was opened offline, otherwise false
     */
    boolean isOffline();

    /**
     * Gets the name of the user who logged in to create this session.
     *
     * @return the user name
     */
    String getUserName();

    /**
     * Gets the display name.
     *
     * @return the display name
     */
    String getDisplayName();

    /**
     * Gets the current date and time for the session.
     *
     * @return the current date for the session
     */
    DateTime getCurrentDate();

    /**
     * The interface fixes no unit for the expiry. Implementers and callers must agree on one, as
     * they must for the start time and session length.
     */
    long getExpiry();

    /**
     * Returns true if the session has been locked.
     */
    boolean isLocked();

    /**
     * Returns the ward id of the current session.
     *
     * @return the ward id
     */
    long getWardId();


    /**
     * Returns the patient of the current session.
     *
     * @return The current patient
     */
    Patient getPatient();

    /**
     * Gets the site code associated with this session.
     */
    String getSiteCode();


    /**
     * Gets the timestamp when this session started.
     *
     * @return the timestamp
     */
    long getStartTime();

    /**
     * Gets the length of this session.
     *
     * @return the session length
     */
    long getSessionLength();

}
