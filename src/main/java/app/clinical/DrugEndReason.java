/*
 * Stores why a patient's drug or repeat-drug template was ended, with free-text notes and the
 * staff member who did it, and persists these as attributes of a DrugEndReason tag. findMatching
 * finds the stored record for a medication among the patient's end reasons, and getEndReasons
 * supplies the fixed reason labels.
 */
package app.clinical;

import java.util.ArrayList;

public class DrugEndReason extends AbstractEventLink {
   private String medicationId = "";
   private String repeatDrugId = "";
   private String endReason = "";
   private String endNotes = "";
   private String staffIdDoneBy = "";
   /**
    * Built on the first getEndReasons call and reused afterwards.
    */
   private static SmartList<String> endReasons;

   public void setMedicationId(String medicationId) {
      this.medicationId = medicationId;
   }

   public void setEndNotes(String endNotes) {
      this.endNotes = endNotes;
   }

   public void setEndReason(String endReason) {
      this.endReason = endReason;
   }

   public void setStaffIdDoneBy(String staffIdDoneBy) {
      this.staffIdDoneBy = staffIdDoneBy;
   }

   public static SmartList<String> getEndReasons() {
      if (endReasons == null) {
         endReasons = new SmartList();
         // The empty first label gives a blank choice ahead of the named reasons.
         endReasons.addLabel("");
         endReasons.addLabel("End of course");
         endReasons.addLabel("Change of Dosage");
         endReasons.addLabel("Sensitivity");
         endReasons.addLabel("Side Effect");
         endReasons.addLabel("Patient Preference");
         endReasons.addLabel("Other");
         endReasons.addLabel("Allergy");
         endReasons.addLabel("Ineffective");
         endReasons.addLabel("Condition resolved");
         endReasons.addLabel("Patient difficulty");
         endReasons.addLabel("Form, strength, or route change");
         endReasons.addLabel("Formulary substitution");
         endReasons.addLabel("Medication suspended");
         endReasons.addLabel("Product unavailable");
         endReasons.addLabel("Prescription not collected");
      }

      return endReasons;
   }

   public static DrugEndReason findMatching(Patient patient, MedicationBase item) {
      String medicationId;
      String repeatId;
      // A record holds one real id and the sentinel in the other slot: a Drug is matched on its
      // medication id with the repeat slot holding the sentinel, and a DrugTemplate the other way
      // round.
      if(item instanceof Drug) {
         medicationId = item.getUniqueId();
         repeatId = "ffffffffffffffff";
      } else if(item instanceof DrugTemplate) {
         repeatId = item.getUniqueId();
         medicationId = "ffffffffffffffff";
      } else {
         Logger.logWarning("Unexpected medication type: " + item.getClass());
         // With both ids empty, only a record whose two ids are also empty can match.
         repeatId = "";
         medicationId = "";
      }

      ArrayList reasons = patient.getDrugEndReasons();

      // Returns the first record whose ids both match, or null when none does.
      for(int i = 0; i < reasons.size(); ++i) {
         DrugEndReason reason = (DrugEndReason) reasons.get(i);
         String eventMedId = reason.getMedicationId();
         String eventRepeatId = reason.getRepeatDrugId();
         if(medicationId.equals(eventMedId) && repeatId.equals(eventRepeatId)) {
            return reason;
         }
      }

      return null;
   }

   @Override
   public void readFields(XmlTag fields) {
      this.medicationId = fields.getAttribute("MedicationId", "");
      this.repeatDrugId = fields.getAttributeOrEmpty("RepeatDrugId");
      this.endReason = fields.getAttributeOrEmpty("EndReason");
      this.endNotes = fields.getAttributeOrEmpty("EndNotes");
      this.staffIdDoneBy = fields.getAttributeOrEmpty("StaffIdDoneBy");
   }

   @Override
   public void writeFields(XmlTag fields, boolean isPatient) {
      fields.setAttribute("MedicationId", this.medicationId);
      fields.setAttribute("RepeatDrugId", this.repeatDrugId);
      fields.setAttribute("EndReason", this.endReason);
      fields.setAttribute("EndNotes", this.endNotes);
      fields.setAttribute("StaffIdDoneBy", this.staffIdDoneBy);
   }

   @Override
   public ClinicalEntity newEmptyInstance() {
      return new DrugEndReason();
   }

   public String getMedicationId() {
      return this.medicationId;
   }

   public String getEndReasonText() {
      // Reason "Allergy" with notes "rash" gives "Allergy (rash)"; empty or null notes give just
      // "Allergy".
      return StringUtils.isNullOrEmpty(this.endNotes)?this.endReason:this.endReason + " (" + this.endNotes + ")";
   }

   public String getRepeatDrugId() {
      return this.repeatDrugId;
   }

   @Override
   public String getTagName() {
      return "DrugEndReason";
   }
}
