/*
 * Base for report builders created from an AgeCriteria. create asks a fixed chain of factories in
 * turn, and load attaches the criteria and fires the onLoaded hook. The remaining fields hold
 * state for subclasses and start as null or false until the setters assign them.
 */
package app.clinical;

import java.util.List;
import java.util.Map;

public abstract class ReportBuilder {

   private AgeCriteria source = null;

   private List<AgeCriteria> children = null;

   private Map lookup = null;

   private Map extras = null;

   private boolean ready = false;

   private boolean complete = false;

   private DateSelection details = null;

   public abstract void readInto(ClinicalRecord record, TreeNode node, ResultContext ctx) throws ServiceException;

   /**
    * Each factory is asked only while the result is still null, so the first factory in this order
    * that recognises the record wins. Null is returned when none does.
    */
   public static ReportBuilder create(AgeCriteria record) {
      ReportBuilder output = BloodPressureRecordSource.create(record);
      if (output == null) {
         output = ConsultationEntity.create(record);
      }

      if (output == null) {
         output = ElementFactory.create(record);
      }

      if (output == null) {
         output = ItemFilter.create(record);
      }

      if (output == null) {
         output = ResultFactory.create(record);
      }

      if (output == null) {
         output = ClinicalEventFilter.create(record);
      }

      if (output == null) {
         output = MedicationFactory.create(record);
      }

      if (output == null) {
         output = MessageFactory.create(record);
      }

      if (output == null) {
         output = ItemSelector.create(record);
      }

      if (output == null) {
         output = RecordFactory2.create(record);
      }

      return output;
   }

   /**
    * source is set before onLoaded runs, so an overriding onLoaded can already read getSource. A
    * record no factory accepts gives null, and the hook never fires.
    */
   public static ReportBuilder load(AgeCriteria node) {
      ReportBuilder output = create(node);
      if (output == null) {
         return null;
      } else {
         output.source = node;
         output.onLoaded();
         return output;
      }
   }

   public AgeCriteria getSource() {
      return this.source;
   }

   /**
    * Returns the same field as getSource.
    */
   public AgeCriteria getCriteria() {
      return this.source;
   }

   public Map getLookup() {
      return this.lookup;
   }

   public Map getExtras() {
      return this.extras;
   }

   public boolean isComplete() {
      return this.complete;
   }

   public List<AgeCriteria> getChildren() {
      return this.children;
   }

   public boolean isReady() {
      return this.ready;
   }

   public DateSelection getDetails() {
      return this.details;
   }

   public void setLookup(Map map) {
      this.lookup = map;
   }

   public void setExtras(Map map) {
      this.extras = map;
   }

   public void setComplete(boolean flag) {
      this.complete = flag;
   }

   public void setChildren(List<AgeCriteria> children) {
      this.children = children;
   }

   public void setReady(boolean flag) {
      this.ready = flag;
   }

   public void setDetails(DateSelection sel) {
      this.details = sel;
   }

   public void onLoaded() {
   }
}
