/*
 * Links a care-plan instruction to a performance through two ids, reads and writes both ids as XML
 * attributes, and can load an embedded care plan note. The constructor stores the patient either
 * strongly or through a WeakReference, chosen by a client feature flag. Every later lookup,
 * including note loading, copying and instruction search, reads the patient through
 * getAssignedPatient.
 */
package app.clinical;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class CarePlanInstructionPerformance extends AbstractEventLink {
   public static String tagName = "CPInstPerf";
   private static String instIdKey = "InstId";
   private static String perfIdKey = "PerfId";
   private String instId = "";
   private String perfId = "";
   private CarePlanNote carePlanNote = null;
   private WeakReference<Patient> weakPatientRef = null;
   private Patient patientRef = null;

   /**
    * Prefers the strong reference, then whatever the weak reference still holds, and returns null
    * when neither field is set.
    */
   private Patient getAssignedPatient() {
      Patient result;
      if (this.patientRef != null) {
         result = this.patientRef;
      } else if (this.weakPatientRef != null) {
         result = this.weakPatientRef.get();
      } else {
         result = null;
      }

      return result;
   }

   private void setPatient(Patient patient) {
      // Both fields are cleared first, so only the one chosen by the flag refers to the patient.
      this.weakPatientRef = null;
      this.patientRef = null;
      if (ClientProperties.isFlagSet(FeatureFlag.USE_WEAK_PATIENT_REFERENCE_IN_CARE_PLAN_INSTRUCTION_PERFORMANCE)) {
         this.weakPatientRef = new WeakReference(patient);
      } else {
         this.patientRef = patient;
      }

   }

   public CarePlanInstructionPerformance(Patient patient) {
      this.setPatient(patient);
   }

   @Override
   public void readFields(XmlTag tag) {
      this.instId = tag.getAttributeValue(instIdKey);
      this.perfId = tag.getAttributeValue(perfIdKey);
      // The note child is optional; without it carePlanNote keeps its current value, which is null
      // for a new instance.
      XmlTag carePlanNoteTag = tag.getSingleChildNamed("CarePlanNote");
      if (carePlanNoteTag != null) {
         Patient patient = this.getAssignedPatient();
         this.carePlanNote = new CarePlanNote(patient);
         this.carePlanNote.loadFromElement(carePlanNoteTag, patient);
         // The same note object is added to the patient's care plan items, so this link and the
         // patient's list share it.
         patient.getCarePlanItems().add(this.carePlanNote);
      }

   }

   @Override
   public void substituteIds(HashMap<String, String> idMap) {
      // The superclass remaps its own ids first; then both link ids are remapped through the same
      // map, under the kinds "CarePlanInstruction" and "CPPerf".
      super.substituteIds(idMap);
      this.instId = ClinicalEntity.substituteUniqueId("CarePlanInstruction", this.instId, idMap);
      this.perfId = ClinicalEntity.substituteUniqueId("CPPerf", this.perfId, idMap);
   }

   @Override
   public void writeFields(XmlTag tag, boolean forBackup) {
      tag.setAttribute(instIdKey, this.instId);
      tag.setAttribute(perfIdKey, this.perfId);
      // The note is written only when not writing a backup, so backup output holds just the two
      // ids.
      if (this.carePlanNote != null && !forBackup) {
         tag.addChildTag(this.carePlanNote.toElementWithNotes(forBackup));
      }

   }

   @Override
   public String getTagName() {
      return tagName;
   }

   @Override
   public ClinicalEntity newEmptyInstance() {
      // The copy gets the same patient; the constructor wraps it again according to the current
      // flag.
      return new CarePlanInstructionPerformance(this.getAssignedPatient());
   }

   public CarePlanInstruction findCarePlanItem() {
      ArrayList<CarePlanInstruction> carePlanInstructions = this.getAssignedPatient().getCarePlanInstructions();
      CarePlanInstruction result = null;
      int i = 0;

      // The scan does not stop at a match, so if ids repeat the last matching instruction is
      // returned, and null when none matches.
      for(int numInstructions = carePlanInstructions.size(); i < numInstructions; ++i) {
         CarePlanInstruction instruction = carePlanInstructions.get(i);
         if (instruction.getUniqueId().equals(this.instId)) {
            result = instruction;
         }
      }

      return result;
   }

   public CarePlanNote getCarePlanNote() {
      return this.carePlanNote;
   }
}
