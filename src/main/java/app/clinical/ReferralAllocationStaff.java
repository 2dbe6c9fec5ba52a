/*
 * Links a staff member to a referral allocation for a time span. It is stored as a
 * "ReferralAllocationStaff" XML tag with the allocation id, start, end and staff member
 * attributes. startKey sorts entries by start time.
 */
package app.clinical;

public final class ReferralAllocationStaff extends ClinicalEntity {
   
   private String   referralAllocationUniqueId = "";
   /**
    * Start and end stay empty dates until readFields sets them.
    */
   private DateTime start = DateTime.empty();
   private DateTime end = DateTime.empty();
   private String   staffMember = "";
   
   public static  final SortKeyComparator<ReferralAllocationStaff> startKey =
         new SortKeyComparator<ReferralAllocationStaff>() {

         @Override
         public DateTime primaryKey(final ReferralAllocationStaff  entry) {

            return(entry.getStart());
         }
   };

   public DateTime getEnd() { return end; }
   public DateTime getStart() { return start; }
   public String getReferralAllocationUniqueId() { return referralAllocationUniqueId; }
   public String getStaffMember() { return staffMember; }
   @Override public ClinicalEntity newEmptyInstance() { return(new ReferralAllocationStaff()); }
   @Override public String getTagName() { return("ReferralAllocationStaff"); }
   
   @Override
   public void writeFields(final XmlTag record, boolean summary) {

      record.setAttribute(    "ReferralAllocationUniqueId",referralAllocationUniqueId);
      record.setDateTimeAttr( "Start",                     start);
      record.setDateTimeAttr( "End",                       end);
      record.setAttribute(    "StaffMember",               staffMember);
   }


   @Override
   public void readFields(final XmlTag record) {

      // The empty-string defaults are replaced with whatever getAttributeValue returns, including
      // for a missing attribute.
      referralAllocationUniqueId = record.getAttributeValue( "ReferralAllocationUniqueId");
      start                      = record.getDateTimeAttrLegacy( "Start");
      end                        = record.getDateTimeAttrLegacy( "End");
      staffMember                = record.getAttributeValue( "StaffMember");
   }
}
