/*
 * Record linking a staff unique id to a user group, read from and written to a
 * "PracticeTaskGroupEntry" XML tag along with a deleted flag. It is searchable only by its own
 * unique id and is selectable only while observation mode is enabled.
 */
package app.clinical;

public class PracticeTaskGroupEntry extends BaseRecord {
   
   private String  staffUniqueId = "";
   private String  userGroup     = "";
   private boolean deleted          = false;

   
   @Override public int getValue(){ return(13); }
   @Override public SmartList<String> getSearchFields() { 
      SmartList<String> fields = new SmartList<String>();
      fields.add(getUniqueId());
      return (fields);
   }

   @Override public boolean isSelectable() {
      return ObsMode.isObsEnabled();
   }

   /**
    * An entry reports pending changes exactly when it is not flagged deleted.
    */
   @Override public boolean hasPendingChanges() { return(!deleted); }
   
   @Override public boolean isOnline(           ) { return(false); }
   @Override public boolean isSynchronised(){return(false);}
   @Override public String  getStatusText(   ) { return("Practice task group entries"); }
   @Override public int getRevision(){ return(77); }
   @Override public String  getTagName   (   ) { return("PracticeTaskGroupEntry");    }
   
   
   @Override
   public void readFields(final XmlTag record) {

      // Missing attributes become empty strings.
      staffUniqueId = record.getAttributeOrEmpty("StaffUniqueId");
      userGroup     = record.getAttributeOrEmpty("UserGroup");
      deleted       = record.getBooleanAttr("deleted");
   }

   
   @Override
   public void writeFields(final XmlTag record, boolean summary) {

      record.setAttribute( "StaffUniqueId", staffUniqueId);
      record.setAttribute( "UserGroup",     userGroup);
      // Written with setYesFlag and read back with getBooleanAttr.
      record.setYesFlag(   "deleted",       deleted);
   }
}
