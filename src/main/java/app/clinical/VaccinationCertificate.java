/*
 * Builds a vaccination certificate from a JWT credential. parse takes the token id, not-before
 * date and subject id, then fills the patient and vaccine details from the first credential
 * subject through populateFromJson. The result has no setters apart from the identifier type, and
 * isValid checks that the required fields have been filled in.
 */
package app.clinical;

import java.text.ParseException;

public class VaccinationCertificate {
   private String certificateIdentifier = null;
   private DateTime issueDate = null;
   private String patientIdentifier = null;
   /**
    * Starts at -1, and parse sets it to -2 when the identifier code matches no default id type.
    */
   private short patientIdentifierType = -1;
   private String patientName = null;
   private DateTime patientDob = null;
   private String patientGender = null;
   private String vaccId = null;
   private String vaccName = null;
   private long vaccDose = -1L;
   private String vaccBatchNo = null;
   private DateTime given = null;

   /**
    * A date of birth that fails to parse is logged and leaves patientDob unchanged from null. A
    * missing dose becomes -1 and a missing given date becomes DateTime.none().
    */
   private void populateFromJson(JsonObject credentialSubject) {
      this.patientName = credentialSubject.getString("name");

      try {
         this.patientDob = credentialSubject.getParsedDate("dob");
      } catch (ParseException e) {
         Logger.logError(e);
      } catch (ValidationException ex) {
         Logger.logError(ex);
      }

      this.patientGender = credentialSubject.getStringOrEmpty("sex");
      JsonObject vaccJson = credentialSubject.getObject("vacc");
      this.vaccId = JwtCredential.getIdFromClaim(vaccJson, "id");
      this.vaccName = vaccJson.getString("name");
      this.vaccDose = vaccJson.getLong("dose", -1L);
      this.vaccBatchNo = vaccJson.getString("batchNo");
      this.given = vaccJson.getDateOr("given", DateTime.none());
   }

   public static VaccinationCertificate parse(JwtCredential jwtCredential) {
      VaccinationCertificate instance = new VaccinationCertificate();
      instance.certificateIdentifier = jwtCredential.getJwtId();
      instance.issueDate = jwtCredential.getNotBefore();
      // The subject id pair holds the identifier first and its type code second.
      Pair<String, String> summary = jwtCredential.getSubjectId();
      instance.patientIdentifier = summary.getFirst();
      String patientIdentifierCode = summary.getSecond();
      Pair patientIdentifierType = KeyValueItem.findKey(PasIdTypes.defaultIdTypes(), patientIdentifierCode);
      instance.setPatientIdentifierType(patientIdentifierType != null ? patientIdentifierType.getFirstShort() : (short) -2);
      SmartList<?> credentialSubjects = jwtCredential.getCredentialSubjects();
      // With no credential subjects the half-built instance is discarded and null is returned;
      // otherwise only the first subject is used.
      if (SmartList.isNullOrEmptyList(credentialSubjects)) {
         return null;
      } else {
         instance.populateFromJson((JsonObject)credentialSubjects.first());
         return instance;
      }
   }

   public DateTime getGiven() {
      return this.given;
   }

   public DateTime getIssueDate() {
      return this.issueDate;
   }

   public DateTime getPatientDob() {
      return this.patientDob;
   }

   public String getPatientGender() {
      return this.patientGender;
   }

   public String getPatientIdentifier() {
      return this.patientIdentifier;
   }

   public short getPatientIdentifierType() {
      return this.patientIdentifierType;
   }

   public String getPatientName() {
      return this.patientName;
   }

   public String getVaccBatchNo() {
      return this.vaccBatchNo;
   }

   public long getVaccDose() {
      return this.vaccDose;
   }

   public String getVaccId() {
      return this.vaccId;
   }

   public String getVaccName() {
      return this.vaccName;
   }

   public void setPatientIdentifierType(short i) {
      this.patientIdentifierType = i;
   }

   /**
    * Every certificate, patient and vaccine field must be filled in, with a dose other than -1 and
    * a recognised gender code; the patient identifier and its type are not checked.
    */
   public boolean isValid() {
      return !StringUtils.isEmpty(this.certificateIdentifier) && !DateTime.isUnknown(this.issueDate) && !StringUtils.isEmpty(this.patientName) && !DateTime.isUnknown(this.patientDob) && GenderCodes.isValidGender(this.patientGender) && !StringUtils.isEmpty(this.vaccId) && !StringUtils.isEmpty(this.vaccName) && this.vaccDose != -1L && !StringUtils.isEmpty(this.vaccBatchNo) && !DateTime.isUnknown(this.given);
   }

   public String toString() {
      return "certificateIdentifier: " + this.certificateIdentifier + " | issueDate: " + this.issueDate + " | patientIdentifier: " + this.patientIdentifier + " | patientIdentifierType: " + this.patientIdentifierType + " | patientName: " + this.patientName + " | patientDob: " + this.patientDob + " | patientGender: " + this.patientGender + " | vaccId: " + this.vaccId + " | vaccName: " + this.vaccName + " | vaccDose: " + this.vaccDose + " | vaccBatchNo: " + this.vaccBatchNo + " | given: " + this.given;
   }
}
