package app.clinical;

/**
 * The patient-app user's own record, as held in the session's background slot.
 */
public final class PatientState
{
    /** The user's own patient record, or null if it is not loaded. */
    public static Patient getCurrent()
    {
        return Session.getBackgroundPatient();
    }

    public static String getBackgroundPatientId()
    {
        return Session.getBackgroundPatientId();
    }
}
