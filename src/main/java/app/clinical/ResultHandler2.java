package app.clinical;

/**
 * Gets the patient info for a result through onResult.
 */
public interface ResultHandler2 extends PatientIdentifiable {
   void onResult(PatientInfo info);
}
