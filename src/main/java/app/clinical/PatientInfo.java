/*
 * Patient summary that extends PersonName with a unique id, birth date, gender, NHS number and
 * image id, all saved to and loaded from XML attributes. Identity is the unique id alone: equals
 * and hashCode ignore the names and every other field. Instances made by of start as "Unknown
 * Patient" with empty details, and EMPTY is one shared placeholder built that way.
 */
package app.clinical;

public final class PatientInfo extends PersonName {

   public static final PatientInfo EMPTY;
   static {
      EMPTY = PatientInfo.of("");
   }

   public static PatientInfo of(String patientUniqueId) {
      PatientInfo patientInfo = new PatientInfo();
      patientInfo.setPatientUniqueId(patientUniqueId);
      patientInfo.setFirstName("Unknown");
      patientInfo.setSurname("Patient");
      return patientInfo;
   }

   private String patientUniqueId = "";
   private DateTime birthDate = DateTime.empty();
   private String gender = "";
   private String nhsNumber = "";
   private String patientImageId = "";

   /**
    * Changing the id changes equals and hashCode, so an instance must not be re-keyed while it
    * sits in a hash-based collection.
    */
   public void setPatientUniqueId(String patientUniqueId) {
      this.patientUniqueId = patientUniqueId;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      }
      if (obj == null || PatientInfo.class != obj.getClass()) {
         return false;
      }

      PatientInfo other = (PatientInfo) obj;
      if (!patientUniqueId.equals(other.patientUniqueId)) {
         return false;
      }

      return true;
   }

   @Override
   public int hashCode() {
      return patientUniqueId.hashCode();
   }
   
   @Override
   public void loadFrom(XmlTag xmlSettings){
      super.loadFrom(xmlSettings);
      patientUniqueId = xmlSettings.getAttributeValue("PatientUniqueId");
      birthDate = xmlSettings.getDateTimeLegacy("birthDate");
      gender = xmlSettings.getAttributeValue("Gender");
      nhsNumber = xmlSettings.getAttributeValue("NhsNumber");
      patientImageId = xmlSettings.getAttributeValue("PatientImageId");
   }

   @Override
   public void saveTo(XmlTag xmlSettings) {
      super.saveTo(xmlSettings);
      xmlSettings.setAttribute("PatientUniqueId", patientUniqueId);
      xmlSettings.setDateTimeAttr("birthDate", birthDate);
      xmlSettings.setAttribute("Gender", gender);
      xmlSettings.setAttribute("NhsNumber", nhsNumber);
      xmlSettings.setAttribute("PatientImageId", patientImageId);
   }

   public String getAge() {
      return DateTime.formatAgeBetween(birthDate, DateTime.currentDay());
   }

   /**
    * Produces text of the form "Age: <age> (<birth date>)" with a translated label, where age is
    * measured from birthDate to the current day.
    */
   public String getDisplayAge() {
      StringBuilder sb = StringBuilders.newBuilder();
      String nameDisplayAge = Localizer.translateSimple("Age");
      return StringBuilders.toStringAndWipe(sb
            .append(nameDisplayAge).append(": ")
            .append(getAge())
            .append(" (")
            .append(getBirthDateText())
            .append(")")
      );
   }

   public String getBirthDateText() {
      return birthDate.toDisplayString();
   }

   @Override
   public String toString() {
      // Begins with PersonName's text and leaves out the patient unique id.
      return super.toString() + " - " + birthDate + ", " + gender + ", " + nhsNumber + ", " + patientImageId;
   }

   public String getPatientImageId() {
      return patientImageId;
   }

   public String getPatientUniqueId() {
      return patientUniqueId;
   }

   public void setBirthDate(DateTime birthDate) {
      this.birthDate = birthDate;
   }

   public void setGender(String gender) {
      this.gender = gender;
   }

   public void setNhsNumber(String nhsNumber) {
      this.nhsNumber = nhsNumber;
   }

   public void setPatientImageId(String patientImageId) {
      this.patientImageId = patientImageId;
   }
}
