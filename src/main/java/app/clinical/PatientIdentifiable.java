package app.clinical;

/** Implemented by objects which can be associated with a patient */
public interface PatientIdentifiable
{
  /** Return the unique id of the patient associated with this object */
  String getPatientUniqueId();
}
