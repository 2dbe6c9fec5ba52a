/*
 * Records a change to a scheduled observation action: the patient, the action id, its previous due
 * date, a frequency, a type and a reason. The amending user comes from the current context by
 * default. Fields round-trip through XML attributes, and the amending user's context is stored
 * under the "Amended" prefix.
 */
package app.clinical;

public class ScheduledActionAmendment extends ClinicalEntity implements ResultHandler {
   private String patientUniqueId;
   private ContextValue amended;
   private String scheduledAction;
   private long type;
   private DateTime previouslyDue;
   private String reason;
   private long frequency;

   /**
    * frequency starts at -1 and previouslyDue at a null date. amended captures the current user
    * when the object is constructed, including instances created for reading.
    */
   public ScheduledActionAmendment() {
      this.patientUniqueId = "";
      this.amended = ContextValue.ofCurrentUser();
      this.scheduledAction = "";
      this.type = 0L;
      this.previouslyDue = DateTime.nullDate();
      this.reason = "";
      this.frequency = -1L;
   }

   /**
    * markNew sets instances made here apart from those built by newEmptyInstance for reading.
    */
   public static ScheduledActionAmendment create() {
      ScheduledActionAmendment amendment = new ScheduledActionAmendment();
      amendment.markNew();
      return amendment;
   }

   /**
    * The action's table id is stored as the frequency. type and reason keep their defaults until
    * they are set separately.
    */
   public static ScheduledActionAmendment createFrom(ScheduledObsAction action) {
      ScheduledActionAmendment amendment = create();
      amendment.setPatientUniqueId(action.getPatientUniqueId());
      amendment.setScheduledAction(action.getUniqueId());
      amendment.setPreviouslyDue(action.getDueDate());
      amendment.setFrequency(action.getTableId());
      return amendment;
   }

   /**
    * A missing Frequency attribute reads as -1, matching the constructor default. Type, by
    * contrast, uses getLong with no explicit fallback.
    */
   public void readFields(XmlTag tag) {
      this.patientUniqueId = tag.getAttributeValue("patientId");
      this.amended.loadDefault(tag, "Amended");
      this.scheduledAction = tag.getAttributeValue("ScheduledAction");
      this.type = tag.getLong("Type");
      this.previouslyDue = tag.getDateTimeAttrLegacy("DtPreviouslyDue");
      this.reason = tag.getAttributeValue("Reason");
      this.frequency = tag.getLongOr("Frequency", -1L);
   }

   public void writeFields(XmlTag tag, boolean full) {
      tag.setAttribute("patientId", this.patientUniqueId);
      this.amended.saveWithPrefix(tag, "Amended");
      tag.setAttribute("ScheduledAction", this.scheduledAction);
      tag.setLong("Type", this.type);
      tag.setDateTimeAttr("DtPreviouslyDue", this.previouslyDue);
      tag.setAttribute("Reason", this.reason);
      tag.setLong("Frequency", this.frequency);
   }

   public ScheduledActionAmendment newEmptyInstance() {
      return new ScheduledActionAmendment();
   }

   public void setReason(String reason) {
      this.reason = reason;
   }

   public void setType(long type) {
      this.type = type;
   }

   public void setPreviouslyDue(DateTime dateTime) {
      this.previouslyDue = dateTime;
   }

   public void setPatientUniqueId(String uniqueId) {
      this.patientUniqueId = uniqueId;
   }

   public void setFrequency(long frequency) {
      this.frequency = frequency;
   }

   public void setScheduledAction(String scheduledAction) {
      this.scheduledAction = scheduledAction;
   }

   /**
    * Registers the reason text as a key for the reference scanner to ignore.
    */
   public void handleResult(EntityReferenceScanner scanner) {
      scanner.addIgnoredKey(this.reason);
   }

   public String getTagName() {
      return "ScheduledActionAmendment";
   }
}
