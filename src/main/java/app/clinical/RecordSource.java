/*
 * Patient record model that also exposes the patient id and an online flag.
 */
package app.clinical;

public interface RecordSource extends PatientRecordModel
{
    String getPatientId();

    boolean isOnline();
}
