/*
 * Models an outgoing referral entry whose fields map one-to-one onto attributes of a "ReferOut"
 * XML tag through readFields and writeFields. Setters let other code fill the fields directly
 * before writeFields runs. For display, it offers a single label row naming the referral target
 * and no nested rows.
 */
package app.clinical;

public final class ReferOut extends AbstractEventLink implements ItemDetail {
   private DateTime dtCreation = null;
   private String refFrom = null;
   private String refTo = null;
   private String diag = null;
   private String urgency = null;
   private String reason = null;
   private String service = null;
   private String transInfo = null;
   private DateTime dEnd = null;
   private String outcome = null;
   private String status = null;
   /**
    * Read with getBooleanAttr and written with setYesFlag.
    */
   private boolean isToRequestingUnit = false;
   private String pcReasonUid = null;
   private String textualReason = null;
   /**
    * -1 is the default and also the value used when the Type attribute is missing.
    */
   private int type = -1;
   private String createdByStaffUid = null;

   public void setTextualReason(String textualReason) {
      this.textualReason = textualReason;
   }

   public void setTransInfo(String transInfo) {
      this.transInfo = transInfo;
   }

   public void setUrgency(String urgency) {
      this.urgency = urgency;
   }

   /**
    * Most string fields are read with getAttributeValue, but PcReasonUid, CreatedByStaffUid and
    * TextualReason are read with an explicit null default.
    */
   public void readFields(XmlTag tag) {
      this.dtCreation = tag.getDateTimeAttrLegacy("DtCreation");
      this.refFrom = tag.getAttributeValue("RefFrom");
      this.refTo = tag.getAttributeValue("RefTo");
      this.diag = tag.getAttributeValue("Diag");
      this.urgency = tag.getAttributeValue("Urgency");
      this.reason = tag.getAttributeValue("Reason");
      this.service = tag.getAttributeValue("Service");
      this.transInfo = tag.getAttributeValue("TransInfo");
      this.dEnd = tag.getDateTimeAttrLegacy("DEnd");
      this.outcome = tag.getAttributeValue("Outcome");
      this.status = tag.getAttributeValue("Status");
      this.isToRequestingUnit = tag.getBooleanAttr("IsToRequestingUnit");
      this.pcReasonUid = tag.getAttribute("PcReasonUid", (String)null);
      this.type = tag.getIntOr("Type", -1);
      this.createdByStaffUid = tag.getAttribute("CreatedByStaffUid", (String)null);
      this.textualReason = tag.getAttribute("TextualReason", (String)null);
   }

   /**
    * A null refTo produces "Outgoing referral to null" because of string concatenation.
    */
   public SmartList<String> getItems(Patient currentPatient) {
      String label = "Outgoing referral to " + this.refTo;
      return new SmartList(label);
   }

   /**
    * PcReasonUid, CreatedByStaffUid and TextualReason are written only when non-null, which
    * mirrors the null defaults used in readFields.
    */
   public void writeFields(XmlTag parent, boolean isPartialData) {
      parent.setDateTimeAttr("DtCreation", this.dtCreation);
      parent.setAttribute("RefFrom", this.refFrom);
      parent.setAttribute("RefTo", this.refTo);
      parent.setAttribute("Diag", this.diag);
      parent.setAttribute("Urgency", this.urgency);
      parent.setAttribute("Reason", this.reason);
      parent.setAttribute("Service", this.service);
      parent.setAttribute("TransInfo", this.transInfo);
      parent.setDateTimeAttr("DEnd", this.dEnd);
      parent.setAttribute("Outcome", this.outcome);
      parent.setAttribute("Status", this.status);
      parent.setYesFlag("IsToRequestingUnit", this.isToRequestingUnit);
      parent.setStringIfNotNull("PcReasonUid", this.pcReasonUid);
      // Type is passed along with -1, the same fallback readFields uses.
      parent.setIntPair("Type", this.type, -1);
      parent.setStringIfNotNull("CreatedByStaffUid", this.createdByStaffUid);
      parent.setStringIfNotNull("TextualReason", this.textualReason);
   }

   /**
    * Always returns an empty list, so the entry shows no nested rows.
    */
   public SmartList<SmartList<String>> getNestedItems(Patient p) {
      return new SmartList();
   }

   public short getIcon() {
      return 14;
   }

   public String getTagName() {
      return "ReferOut";
   }

   @Override
   public String getTypeDescription() {
      return "Referral Out";
   }

   public boolean getShouldBeDisplayed() {
      return true;
   }

   public ClinicalEntity newEmptyInstance() {
      return new ReferOut();
   }

   public void setCreatedByStaffUid(String createdByStaffUid) {
      this.createdByStaffUid = createdByStaffUid;
   }

   public void setDEnd(DateTime end) {
      this.dEnd = end;
   }

   public void setDiag(String diag) {
      this.diag = diag;
   }

   public void setDtCreation(DateTime dtCreation) {
      this.dtCreation = dtCreation;
   }

   public void setType(int type) {
      this.type = type;
   }

   public void setOutcome(String outcome) {
      this.outcome = outcome;
   }

   public void setPcReasonUid(String pcReasonUid) {
      this.pcReasonUid = pcReasonUid;
   }

   public void setReason(String reason) {
      this.reason = reason;
   }

   public void setRefTo(String refTo) {
      this.refTo = refTo;
   }

   public void setRefFrom(String refFrom) {
      this.refFrom = refFrom;
   }

   public void setService(String service) {
      this.service = service;
   }

   public void setStatus(String status) {
      this.status = status;
   }
}
