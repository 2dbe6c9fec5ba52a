/*
 * Callback that receives patient info through onResult for an identifiable patient.
 */
package app.clinical;

public interface PatientInfoReceiver extends PatientIdentifiable {
   void onResult(PatientInfo info);
}
