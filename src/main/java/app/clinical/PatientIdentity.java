/*
 * Declares accessors for a patient's authority id, unique id, display name and surname.
 */
package app.clinical;

public interface PatientIdentity {
  public abstract String getAuthorityId();

  public abstract String getPatientUniqueId();

  public abstract String getDisplayName();
  
  public abstract String getPatientSurname();
}
