/*
 * Carries the state of a signup flow: the matched patient, a code, a SignupDetails object and a
 * multi-value lookup map. The name accessors have no fields of their own: surname reads and writes
 * the details' user name, and forename its email verification code. Patient name returns the
 * patient's email, and patient id returns its core value.
 */
package app.clinical;

public class SignupParams {

  private Patient patient = new Patient();
  private String code = "";
  private SignupDetails names = new SignupDetails();
  private MultiValueMap<Integer, String> lookup = new MultiValueMap<>();

  public String getPatientName() {
    return patient.getEmail();
  }

  public String getForename() {
    return names.getEmailVerificationCode();
  }

  public MultiValueMap<Integer, String> getLookup() {
    return lookup;
  }

  public String getPatientId() {
    return patient.getCoreValue();
  }

  public String getCode() {
    return code;
  }

  public Patient getPatient() {
    return patient;
  }

  public SignupDetails getSignupDetails() {
    return names;
  }

  public String getSurname() {
    return names.getUserName();
  }

  public void setForename(String forename) {
    names.setEmailVerificationCode(forename);
  }

  public void setCode(String code) {
    this.code = code;
  }

  public void setPatient(Patient patient) {
    this.patient = patient;
  }

  public void setSurname(String surname) {
    names.setUserName(surname);
  }

}
