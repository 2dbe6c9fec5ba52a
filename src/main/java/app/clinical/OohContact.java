/*
 * Models an out-of-hours contact entry that reads and writes date, type, recorder, location and
 * final disposition attributes on an XML tag. getItems and getNestedItems turn these into display
 * rows, resolving the type and disposition codes to text through the patient's note summaries.
 * getNestedItems also sets hasFinalDisposition, so that flag reflects only the most recent call.
 */
package app.clinical;

public class OohContact extends ClinicalEntity implements ItemDetail {
   public static String TAG = "OohContact";
   public static String DATE_KEY = "Date";
   public static String TYPE_KEY = "Type";
   public static String RECORDED_BY_KEY = "RecordedBy";
   public static String LOCATION_KEY = "Location";
   public static String FINAL_DISPOSITION_KEY = "FinalDisposition";
   private DateTime dtEvent = null;
   private String type = null;
   private String recordedBy = null;
   private String location = null;
   private String finalDisposition = null;
   private boolean hasFinalDisposition = false;

   /**
    * A blank code gives null without consulting the patient; otherwise the code is resolved to
    * summary text.
    */
   private String getFinalDispositionText(Patient p) {
      if (StringUtils.isBlank(this.finalDisposition)) {
         return null;
      }

      return p.getNoteSummary(this.finalDisposition);
   }

   private String getTypeText(Patient p) {
      if (StringUtils.isBlank(this.type)) {
         return null;
      }

      return p.getNoteSummary(this.type);
   }

   public void readFields(XmlTag tag) {
      this.dtEvent = tag.getDateTimeAttrLegacy(DATE_KEY);
      this.type = tag.getAttributeValue(TYPE_KEY);
      this.recordedBy = tag.getAttributeValue(RECORDED_BY_KEY);
      this.location = tag.getAttributeValue(LOCATION_KEY);
      this.finalDisposition = tag.getAttributeValue(FINAL_DISPOSITION_KEY);
   }

   /**
    * With type text "Phone" the single row is "Patient Contact (Phone)"; blank or null text gives
    * just "Patient Contact".
    */
   public SmartList<String> getItems(Patient currentPatient) {
      SmartList<String> result = new SmartList();
      String typeText = this.getTypeText(currentPatient);
      String label = !StringUtils.isBlank(typeText) ? "Patient Contact (" + typeText + ")" : "Patient Contact";
      result.add(label);
      return result;
   }

   /**
    * Date, type and location are always written, while recordedBy and finalDisposition are written
    * only when they are not blank.
    */
   public void writeFields(XmlTag parent, boolean isPartialData) {
      parent.setDateTimeAttr(DATE_KEY, this.dtEvent);
      parent.setAttribute(TYPE_KEY, this.type);
      if (!StringUtils.isBlank(this.recordedBy)) {
         parent.setAttribute(RECORDED_BY_KEY, this.recordedBy);
      }

      parent.setAttribute(LOCATION_KEY, this.location);
      if (!StringUtils.isBlank(this.finalDisposition)) {
         parent.setAttribute(FINAL_DISPOSITION_KEY, this.finalDisposition);
      }

   }

   /**
    * The first row always has two entries, using an empty string when there is no recorder; a
    * disposition row is added only when its resolved text is not blank.
    */
   public SmartList<SmartList<String>> getNestedItems(Patient p) {
      SmartList<SmartList<String>> nestedItems = new SmartList();
      SmartList<String> createdBy = new SmartList<String>();
      createdBy.add("Recorded at " + this.location);
      if (this.recordedBy != null) {
         createdBy.add("Recorded by " + this.recordedBy);
      } else {
         createdBy.add("");
      }

      nestedItems.add(createdBy);
      String finalDispositionText = this.getFinalDispositionText(p);
      this.hasFinalDisposition = !StringUtils.isBlank(finalDispositionText);
      if (this.hasFinalDisposition) {
         nestedItems.add(new SmartList("Final disposition: " + finalDispositionText));
      }

      return nestedItems;
   }

   public DateTime getDtEvent() {
      return this.dtEvent;
   }

   /**
    * The creation time is the same as the event time.
    */
   public DateTime getDtEventCreation() {
      return this.getDtEvent();
   }

   public Event getEvent() {
      return null;
   }

   public short getIcon() {
      return 19;
   }

   public String getTagName() {
      return TAG;
   }

   public String getTypeDescription() {
      return "Out of Hours Contact";
   }

   public boolean getShouldBeDisplayed() {
      return true;
   }

   public ClinicalEntity newEmptyInstance() {
      return new OohContact();
   }
}
