/*
 * Parses a RegistrationSearchReply XML element into either a validation error or a list of
 * patients. If any ValidationError child exists, only the first one's value is kept and patients
 * stays null. Otherwise each Patient child is read into a new Patient through processXml.
 */
package app.clinical;

import java.util.ArrayList;

public final class PatientSearchReply implements ResponseHandler {
  private SmartList<Patient> patients = null;
  private String validationError = null;

  public SmartList<Patient> getPatients() {
    return patients;
  }

  public String getValidationError() {
    return validationError;
  }

  @Override
  public void readXml(XmlTag tag)
          throws BookingException {
    final SmartList<XmlTag> errors = tag.getChildrenNamed("ValidationError");
    if (!CollectionUtils.isNullOrEmpty(errors)) {
      validationError = errors.first().getValue();
    } else {
      final ArrayList<XmlTag> patientTags = tag.getChildrenNamed("Patient");
      // The list is created even when there are no Patient tags, so an empty reply gives an empty
      // list rather than null.
      patients = new SmartList<>();
      final int count = patientTags.size();
      for (int i = 0; i < count; ++i) {
        final XmlTag patientTag = patientTags.get(i);
        final Patient patient = new Patient();
        patient.processXml(patientTag);
        patients.add(patient);
      }
    }
  }

  @Override
  public String getTagName() {
    return "RegistrationSearchReply";
  }

  /**
   * Accepts every tag without checking it.
   */
  @Override
  public boolean isValid(XmlTag tag) {
    return true;
  }

}
