package app.clinical;

/**
 * The cached list of the patients stored on the device. Deleting patients drops it.
 */
public final class PatientListCache
{
    private static SmartList<String> patientIds = null;

    public static synchronized void invalidate()
    {
        patientIds = null;
    }
}
