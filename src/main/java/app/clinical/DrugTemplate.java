/*
 * Medication template that is stored as XML attributes through the paired readFields and
 * writeFields, and shown as HTML summary lines whose layout depends on the device's
 * compact-display setting. Issued Drug entries on the patient's drug list are tied to a template
 * through isLinkedTo. When a template has none, findNextDrugTemplate picks an earlier ended,
 * re-authorised template and findLatestInChain repeats the search there. getLastIssued,
 * findPatientRequest and the issue and request lines all rest on that chain. findNextDrugTemplate
 * caches its answer in two fields, so the patient's templates should be loaded before the first
 * call.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public class DrugTemplate extends MedicationBase implements ItemDetail
{
   /**
    * Attribute names shared by readFields and writeFields. Renaming one stops records
    * already stored under the old name from loading that value.
    */
   private static String endDateKey = "DEnd";
   private static String orderEndKey = "DOEnd";
   private static String scriptNotesKey = "ScrNotes";
   private static String endedDescriptionKey = "EndedDesc";
   private static String startDateKey = "DStart";
   private static String typeKey = "Type";
   private static String supplyUnitsKey = "SupUnits";
   private static String doseUnitsKey = "DoseUnits";
   private static String strengthKey = "Strength";
   private static String installQuantityKey = "InstallQuan";
   private static String actionGroupDescriptionKey = "ActionGroupDesc";
   private static String lengthPerIssueKey = "LengthPerIssue";
   private static String refillsRemainingKey = "RefRemain";
   private static String reviewDateKey = "DReview";
   private static String initiatedByPatientKey = "InitByPat";
   private static String registeredKey = "Reg";
   private static String maxIssuesKey = "MaxIssues";
   private static String reAuthKey = "ReAuth";
   private static String drugDescIdKey = "DrDescId";
   private static String doseKey = "Dose";
   private static String quantityKey = "Quan";
   /**
    * Same default that readFields uses when the attribute is absent.
    */
   private long refillsRemaining = Long.MAX_VALUE;
   private DateTime reviewDate = null;
   private boolean initiatedByPatient = true;
   @SuppressWarnings("unused") private boolean registered = false;
   /**
    * Stays -1 unless MaxIssues says otherwise; appendIssueStatus appends the "/max" part only when
    * this is above -1.
    */
   private long maxIssues = -1;
   private String drugDescId = "";
   private String dose = "";
   private String quantity = "";
   private String scriptNotes = "";
   private DateTime endDate = null;
   private DateTime orderEndDate = null;
   private String endedDescription = "";
   private DateTime startDate = null;
   /**
    * Type code: 2 is treated as instalments by isDependentOnSchedule, 3 as not in possession.
    */
   private long type = 0;
   private String installQuantity = "";
   private String supplyUnits = null;
   private String doseUnits = null;
   private String strength = null;
   private String actionGroupDescription = null;
   /**
    * Stays null until readFields runs loadCtv3Codes; from then on it is a list, possibly empty,
    * and saveCtv3Codes writes nothing while it is null.
    */
   private SmartList<String> ctv3Codes = null;
   private boolean reAuth = false;
   /**
    * Read from and written to LengthPerIssue, and not otherwise used in the methods here.
    */
   private long lengthPerIssue = -1;
   // fields populated as needed
   private DrugTemplate nextDrugTemplate = null;
   /**
    * Tells a cached null (no earlier template found) apart from "not searched yet".
    */
   private boolean nextDrugTemplateLoaded = false;
   
   /**
    * Replaces the whole list with one entry per CTV3 child tag, in tag order, so a record without
    * CTV3 children leaves an empty list rather than null.
    */
   private void loadCtv3Codes(XmlTag parentTag)
   {
      ArrayList<XmlTag> tags = parentTag.getChildrenNamed("CTV3");
      int numSkeletons = tags.size();
      this.ctv3Codes = new SmartList<String>(numSkeletons);
      for( int i=0; i<numSkeletons; i++ )
      {
         String skeleton = tags.get(i).getValue();
         this.ctv3Codes.add(skeleton);
      }
   }
   
   /**
    * Adds one CTV3 child per code, in list order, which is the order loadCtv3Codes will read them
    * back in.
    */
   private void saveCtv3Codes(XmlTag parentTag)
   {
      if(this.ctv3Codes == null)
      {
         return;
      }    
      int numSkeletons = this.ctv3Codes.size();
      for( int i=0; i<numSkeletons; i++ )
      {
         String temp = this.ctv3Codes.get(i);
         XmlTag skeletonTag = new XmlTag("CTV3", temp);
         parentTag.addChildTag(skeletonTag);
      }
   }   
   
   /**
    * Compact-display form of the nested items: a single HTML line giving either the end details or
    * the review date, then the last issue date.
    */
   private void appendIssueSummary(SmartList<SmartList<String>> ret)
   {
      StringBuilder sb = new StringBuilder("<HTML>");
      // A flagged template shows how it ended in place of a review date; an unflagged one shows
      // the review date only when it is set.
      boolean discontinued = this.isFlagged();     
      if( discontinued )
      {
         this.appendEndDetails(sb);
         StringUtils.appendLineBreak(sb);
      }
      else
      {
         if( this.reviewDate != null && reviewDate.isUnset() == false )
         {
            StringUtils.appendText(sb, Localizer.formatObject("Review Date: {0}", DateTime.format(this.reviewDate, 1)), false);
            StringUtils.appendLineBreak(sb);
         }
      }
      
      // getLastIssued searches earlier templates too, so a template never issued itself can
      // still show a date.
      DateTime date = getLastIssued(); 
      if ( date.isUnset() )
      {
         StringUtils.appendText(sb, Localizer.translate("Never issued"), false);
      }
      else
      {
         StringUtils.appendText(sb, Localizer.formatObject("Last issued: {0}", date), false);
      }
      sb.append("</HTML>");
      String line = sb.toString();
      ret.add(SmartList.of(line));
   }  
   
   private void appendDrugName(StringBuilder sb)
   {
      String name = this.getDisplayName();
      StringUtils.appendText(sb, name, true);
      // Marks a template whose drug was not found in the Multilex data, so the user can see the
      // name was not checked against it.
      if( this.isUnknown() )
      {
         StringUtils.appendText(sb, " (Non-Multilex Item)", true);
      }
   }
   
   /**
    * Short body used in compact display: name, the "Ended" marker and the description, without the
    * instalment, request, note, supply and issue lines that appendBody adds.
    */
   private void appendDetails(StringBuilder sb)
   {
      this.appendDrugName(sb);
      this.appendEnded(sb);
      this.appendDescription(sb);
   }
   
   /**
    * Ends the full body with the review date, the issue count and the last issue date, each on a
    * new line.
    */
   private void appendIssueStatus( StringBuilder sb)
   {
      // the time for this prescription to get reviewed
      if ( reviewDate != null && reviewDate.equals(DateTime.emptyDate()) == false)
      {
         String d = DateTime.format(reviewDate, 1);
         StringUtils.appendLineBreak(sb);
         StringUtils.appendText(sb, "Review Date: " + d, false);
      }

      int issueCount = countIssues(); 
      StringUtils.appendLineBreak(sb);
      StringUtils.appendText(sb, "Issues: " + issueCount, false);
      
      long maxIssues = this.getMaxIssues(); 
      // For example, 3 matching issues with maxIssues 6 gives "Issues: 3/6"; with maxIssues -1 it
      // gives "Issues: 3".
      if ( maxIssues > -1 )
      {
         StringUtils.appendText(sb, "/" + maxIssues, false);
      }
      
      StringUtils.appendLineBreak(sb);
      DateTime date = getLastIssued(); 
      // getLastIssued returns unsetDate when no issue is found in the chain, so comparing with it
      // detects a template that was never issued.
      if ( date.equals(DateTime.unsetDate()) )
      {
         StringUtils.appendText(sb, "Never issued", false);
      }
      else
      {
         StringUtils.appendText(sb, "Last issued: " + date, false);
      }
   }  
   
   /**
    * actionGroupDescription is used as a key into the patient's note summaries, not shown
    * directly; the result may be null or empty, which appendSupplyNotes checks.
    */
   private String getActionGroupDescription()
   {
      String description = getPatient().getNoteSummary(this.actionGroupDescription);
      return description;
   }

   /**
    * Keeps only the incomplete type-2 tasks whose DrugTemplateId attribute equals this template's
    * unique id.
    */
   private SmartList<ClinicalTask> getMatchingRequests()
   {
      String uniqueId = this.getUniqueId();
      SmartList<ClinicalTask> tasks = ClinicalTask.getIncompleteTasksOfType(this.getPatient(), 2L);
      // Walks backwards so that removing index i does not shift the tasks still to be checked.
      for( int i = tasks.size()-1; i >= 0; i--)
      {
         ClinicalTask task = tasks.get(i);
         XmlTag extraDetails = task.getExtraDetails();
         String templateId = extraDetails.getAttributeValue("DrugTemplateId");
         if( StringUtils.isNullOrEmpty(templateId) )
         {
            tasks.remove(i);
         }
         else if( templateId.equals(uniqueId) == false )
         {
            tasks.remove(i); // this task is not linked to 'this' template
         }
      }  
      return tasks;
   }
   
   /**
    * Scans the patient's drug list for entries linked to this template and returns the one with
    * the latest start date (getLatest true) or the earliest (false), or null when there is none.
    * Entries not active on their own start date are left out.
    */
   private Drug findLatestEntry(boolean getLatest)
   {
      ArrayList<Drug> items = this.getPatient().getDrugsList();
      DateTime earliestEntry = null;
      Drug bestSoFar = null;
      int thisDrugId = items.size()-1;
      for( int j = thisDrugId; j >= 0; j-- )
      {
         Drug item = items.get(j);
         if( item.isLinkedTo(this) )
         {
            DateTime now = item.getStartDate();
            if(!item.isActiveOn(now))
            {
               continue;
            }
            boolean better = false;
            if( bestSoFar == null )
            {
               better = true;
            }
            else
            {
               if( getLatest )
               { 
                  // The comparison is strict, so with equal start dates the entry met first in the
                  // backward scan (the higher list index) is kept. For example, start dates Jan,
                  // Mar, Feb give Mar when getLatest is true and Jan when false.
                  if( now.isAfter(earliestEntry) )
                  {
                     better = true;
                  }
               }
               else
               {
                  if( now.isBefore(earliestEntry) )
                  {
                     better = true;
                  }
               }
            }
            if( better )
            {
               earliestEntry = item.getStartDate();
               bestSoFar = item;
            }
         }
      }
      return bestSoFar;
   }   
   
   /**
    * Looks for issued entries on this template first and moves to the earlier template only when
    * there are none, recursing until a template with a linked entry is found or
    * findNextDrugTemplate returns null.
    */
   private Drug findLatestInChain(boolean getLatest)
   {
      // if we have no local entries then we need to look back to previous prescriptions of this type.
      Drug bestSoFar = this.findLatestEntry(getLatest);
      if( bestSoFar == null )
      {
         DrugTemplate previous = this.findNextDrugTemplate();
         if( previous != null )
         {
            bestSoFar = previous.findLatestInChain(getLatest);
         }
      }  
      return bestSoFar;
   }

   /**
    * Returns the order end date (DOEnd), while getInterval returns the end date (DEnd);
    * findNextDrugTemplate matches against getInterval.
    */
   @Override
   public DateTime getEndDate()
   {
      return this.orderEndDate;
   }
   
   /**
    * Returns the newest request for this template, by event order, whose creation date is before
    * after, or null. An outcome of -1 matches any outcome.
    */
   public MedicationChangeRequest findEventFor(DateTime after, long outcome)
   {
      SmartList<MedicationChangeRequest> requestAll = this.getPatient().getCarePlanAgreementsPrimary();
      // Sorted by event date and scanned from the end, so the first match is the one with the
      // latest event.
      requestAll.sortBy(AbstractEventLink.DT_EVENT_SORT_KEY);
    
      for( int i = requestAll.size()-1; i >= 0; i-- )
      {
         MedicationChangeRequest request = requestAll.get(i);

         if( !this.getUniqueId().equals(request.getDrugTemplateId()) )
         {
            continue;
         }
            
         if(outcome != -1 && request.getOutcome() != outcome)
         {
            continue;
         } 

         if(request.getDtEventCreation().isBefore(after) )
         {
            return request;
         }   
      }
      return null;
   }   

   @Override
   public DateTime getStartDate()
   {
      return this.startDate;
   }
   
  // looks for a re-authorised template of the same drug whose review date matches this start date; the result is cached
  public DrugTemplate findNextDrugTemplate() 
  {
     // Returns the cached answer, including a cached null, without scanning again.
     if( this.nextDrugTemplateLoaded )
     {
        return this.nextDrugTemplate;
     }
     // Set before the scan, so any call that reaches this method during the scan gets the current
     // field value rather than starting another scan.
     this.nextDrugTemplateLoaded = true;
     
     DateTime startDate = this.startDate;
     SmartList<DrugTemplate> items = this.getPatient().getDrugTemplates();
     items.sortBy(AbstractEventLink.DT_EVENT_SORT_KEY);// following code depends on sorted ascending for reAuths
     
     int maxIdx = items.size()-1;
     for(int i = maxIdx; i >= 0; i--)
     {
        DrugTemplate item = items.get(i);
        
        if ( item.equals(this) == true)
        {
           continue; // skip self
        }    

        if ( item.hasEnded() == false)
        {
           continue; // skip one not yet ended
        }    
        
        // getInterval is the candidate's DEnd date; this template's startDate is not null-checked
        // here and must be set.
        DateTime reviewDate = item.getInterval();
        // The candidate's getInterval must equal this template's start date.
        if ( !startDate.equals(reviewDate) )
        {
           continue;
        }
        
        DateTime latestIssueDate = item.findLatestEventDate(true);
        DateTime itemStartDate = item.getStartDate();
        // A candidate whose start equals its end date is used only if at least one entry is linked
        // to it directly.
        if(itemStartDate.equals(reviewDate))
        {
           if( latestIssueDate.isEmptyDate() )
           {
              continue;
           }
        }
        
        String itemDrugDescId = item.getPackedString();
        // The candidate must share this template's drug description id or its combined key;
        // otherwise it is a different drug.
        if ( this.drugDescId.equals(itemDrugDescId) == false && this.getCombinedKey() != item.getCombinedKey() )
        {
           continue;
        }    
        
        // Only re-authorised candidates are taken; a matching candidate without the flag is passed
        // over and the scan continues.
        if ( item.isReAuth() == true)
        {
           DateTime itemCreatedOn = item.getEvent().getDtEventCreation();
           DateTime thisCreatedOn = this.getEvent().getDtEventCreation();
           
           // sorted ascending by created date
           if( itemCreatedOn.isBefore(thisCreatedOn) )
           {
              // Candidates were sorted ascending and are scanned from the newest, so those created
              // before this template are skipped and the scan goes on to older ones.
              continue; // created before ended 
           }
           
           if( itemCreatedOn.equals(thisCreatedOn))
           {
              // created on the same date: compare latest issue dates, then ids, and avoid circular links
              DateTime ownLatestIssueDate = this.findLatestEventDate(true);
              // When the latest issue dates are equal, the unique id decides: a candidate whose id
              // sorts before this one is skipped, so of two such templates only one can link to
              // the other.
              if(ownLatestIssueDate.equals(latestIssueDate))
              {
                 if(item.getUniqueId().compareTo(this.getUniqueId()) < 0)
                 {
                    continue;
                 }
              }
              else if( ownLatestIssueDate.isEmptyDate() == false )
              {
                 if( ownLatestIssueDate.isAfter(latestIssueDate) )
                 {
                    continue;
                 }
              }
              // Follows only links that are already cached in nextDrugTemplate, without searching,
              // and rejects the candidate if that chain leads back to this template.
              DrugTemplate prev = item.nextDrugTemplate;
              boolean circularRefFound = false;
              while( prev != null )
              {
                 if( prev.equals(this))
                 {
                    circularRefFound = true;
                    break;
                 }
                 prev = prev.nextDrugTemplate;
              }
              if( circularRefFound )
              {
                 continue;
              }
           }
           
           // The first candidate that passes every check is cached and ends the scan.
           this.nextDrugTemplate = item;
           break;
        }
     }   
     return this.nextDrugTemplate;
  }   
   
   @Override
   public String getScheduleText()
   {
      return this.dose;
   }

   public boolean isReAuth()
   {
      return this.reAuth;
   }
  
   @Override
   public String getDosage()
   {
      return this.dose;
   }
   
   /**
    * Type 3 is the not-in-possession case; appendInstalmentStatus checks it only after the
    * instalment case.
    */
   public boolean isNotInPossession()
   {
      return this.type == 3;
   }   
   
   /**
    * Reads every attribute writeFields writes, then the base class's. A missing RefRemain
    * becomes Long.MAX_VALUE.
    */
   @Override
   public void readFields(XmlTag parentTag)
   {
      this.refillsRemaining = parentTag.getLongOr(refillsRemainingKey, Long.MAX_VALUE);
      this.reviewDate = parentTag.getDateTimeNow(reviewDateKey);
      this.initiatedByPatient = parentTag.getBooleanAttr(initiatedByPatientKey);
      this.registered = parentTag.getBooleanAttr(registeredKey);
      this.maxIssues = parentTag.getLong(maxIssuesKey);
      this.drugDescId = parentTag.getAttributeValue(drugDescIdKey);
      this.dose = parentTag.getAttributeValue(doseKey);
      this.quantity = parentTag.getAttributeValue(quantityKey);
      this.endDate = parentTag.getDateTimeLegacy(endDateKey);
      this.orderEndDate = parentTag.getDateTimeNow(orderEndKey);
      this.scriptNotes = parentTag.getAttributeValue(scriptNotesKey);
      this.endedDescription = parentTag.getAttributeValue(endedDescriptionKey);
      
      this.startDate = parentTag.getDateTimeAttrLegacy(startDateKey);
      this.type = parentTag.getLong(typeKey);
      this.supplyUnits = parentTag.getAttributeValue(supplyUnitsKey);
      this.doseUnits = parentTag.getAttributeValue(doseUnitsKey);
      this.strength = parentTag.getAttributeValue(strengthKey);
      // InstallQuan uses getAttributeOrEmpty, unlike the other string attributes here, which use
      // getAttributeValue.
      this.installQuantity = parentTag.getAttributeOrEmpty(installQuantityKey);
      this.actionGroupDescription = parentTag.getAttributeValue(actionGroupDescriptionKey);
      this.reAuth = parentTag.getBooleanAttr(reAuthKey);
      this.lengthPerIssue = parentTag.getLong(lengthPerIssueKey);
      this.loadCtv3Codes(parentTag);
      super.readFields(parentTag);
   }

   @Override
   public String getPackedString()
   {
      return this.drugDescId;
   }   
   
   @Override
   public String getName()
   {
      // The drug description id is used first as a key into the patient's note summaries.
      String displayName = this.getPatient().getNoteSummary(this.drugDescId);
      // An id starting with "-1;-1;-1;" has the display name after that prefix, so
      // "-1;-1;-1;Aspirin" gives "Aspirin".
      if( displayName == null && this.drugDescId.startsWith("-1;-1;-1;"))
      {
         displayName = this.drugDescId.substring("-1;-1;-1;".length());
      }
      else if( displayName == null )
      {
         // Otherwise the name comes from the cached Multilex entry for this code, strength and
         // unit, when one is cached.
         MultiLexDrug cachedDetails = MultiLexDrug.findCached(this.getCode(), this.getStrength(), this.getUnit());
         if( cachedDetails != null )
         {
            displayName =  cachedDetails.getFullName();
         }
      }
      // When every lookup fails, the drug key is logged and the missing-details text is shown, so
      // the result is not null.
      if( displayName == null )
      {    
         AppLogger.logInfo("Null PxMedicationTemplate for drug: '"+this.getCode() + ";" + this.getStrength() + ";" +  this.getUnit() +"'");
         AppLogger.logInfo("The drug database is probably out of date on this mobile working device. Has Multilex been upgraded recently?");
         displayName = getMissingDetailsText();
      }
      return displayName;
   }   
   
   @Override
   public String getEndedDescription()
   {
      return this.endedDescription;
   }
  
   /**
    * Builds one HTML line. In the patient app it is converted to plain text and split on
    * newlines instead.
    */
   @Override
   public SmartList<String> getItems(Patient patient)
   {
      StringBuilder sb = new StringBuilder();
      sb.append("<HTML>");
      // Compact display gives the short name-and-description body; otherwise appendBody builds the
      // full body.
      if( AppState.getDeviceSettings().isCompactDisplay() )
      {
         this.appendDetails(sb);
      }
      else
      {
         this.appendBody(sb);
      }
      sb.append("</HTML>");
      String line = sb.toString();

      if( AppState.isPatientApp() )
      {
         return StringUtils.splitToList( HtmlRenderer.toPlainText(line), "\n" );
      }
      SmartList<String> lines = new SmartList<>();
      lines.add(line);
      return lines;
   }  
   
   /**
    * Counterpart of readFields. actionGroupDescription is written only when not null, and the
    * CTV3 children and base-class attributes come last.
    */
   @Override
   public void writeFields(XmlTag parentTag, boolean forServer)
   {
      parentTag.setLong(refillsRemainingKey, this.refillsRemaining);
      parentTag.setDateTimeAttr(reviewDateKey, this.reviewDate);
      parentTag.setYesFlag(initiatedByPatientKey, this.initiatedByPatient);
      parentTag.setYesFlag(registeredKey, this.registered);
      parentTag.setLong(maxIssuesKey, this.maxIssues);
      parentTag.setAttribute(drugDescIdKey, this.drugDescId);
      parentTag.setAttribute(doseKey, this.dose);
      parentTag.setAttribute(quantityKey, this.quantity);
      parentTag.setDateTimeAttr(endDateKey, this.endDate);
      parentTag.setDateTimeAttr(orderEndKey, this.orderEndDate);
      parentTag.setAttribute(scriptNotesKey, this.scriptNotes);
      parentTag.setAttribute(endedDescriptionKey, this.endedDescription);
      
      parentTag.setDateTimeAttr(startDateKey, this.startDate);
      parentTag.setLong(typeKey, this.type);
      parentTag.setAttribute(supplyUnitsKey, this.supplyUnits);
      parentTag.setAttribute(doseUnitsKey, this.doseUnits);
      parentTag.setAttribute(strengthKey, this.strength);
      parentTag.setAttribute(installQuantityKey, this.installQuantity);
      // Unlike the other attributes, ActionGroupDesc is not written when null, so a later
      // readFields reads it as absent.
      parentTag.setStringIfNotNull(actionGroupDescriptionKey, this.actionGroupDescription);
      parentTag.setYesFlag(reAuthKey, this.reAuth);
      parentTag.setLong(lengthPerIssueKey, this.lengthPerIssue);
      this.saveCtv3Codes(parentTag);
      super.writeFields(parentTag, forServer);
   }

   @Override
   public String getQuantity()
   {
      return this.quantity;
   }

   @Override
   public SmartList<SmartList<String>> getNestedItems(Patient patient)
   {
      SmartList<SmartList<String>> ret = new SmartList<>();
      // Compact display gives one summary line from appendIssueSummary; otherwise the lists come
      // from getNoteTextLists.
      if( AppState.getDeviceSettings().isCompactDisplay() )
      {
         this.appendIssueSummary(ret);
      }
      else
      {
         this.getNoteTextLists(ret);
      }
      return ret;
   }

   @Override
   public boolean isDependentOnSchedule()
   {
      // Type 2 is the instalment case, which is the only one that returns true.
      if( this.type == 2 ) // INSTALMENTS
      {
         return true;
      }
      // Secondary-care templates are only reported, once per call, and still return false.
      if( this.isSecondaryCare() )
      {
         AppLogger.reportMessage("Secondary care meds not supported!");
      }
      return false;
   }
   
   @Override
   public long getType()
   {
      return this.type;
   }   
   
   public void appendUnactionedRequests(StringBuilder sb)
   {
      // Request lines are added only when the template is locked; otherwise nothing is appended.
      if( super.isLocked() )
      {
         ArrayList<ClinicalTask> tasks = this.getMatchingRequests();
         int numTasks = tasks.size();
         for(int j = 0; j < numTasks; j++ )
         {
            ClinicalTask task = tasks.get(j);
            XmlTag extraDetails = task.getExtraDetails();
            String notes = extraDetails.getAttributeValue("Notes");
            String type = "change";
            boolean requestToStop = extraDetails.getBooleanAttr("RequestToStop");
            // RequestToStop turns the label from "change" to "stop".
            if( requestToStop )
            {
               type = "stop";
            }

            StringUtils.appendLineBreak(sb);
            // A task with an unsent update names its recipient description as the sender ("from");
            // otherwise the line names the recipient ("sent to"). Both fall back to "Unknown" when
            // the name is null.
            boolean unsent = task.hasUnsentUpdate();
            if( unsent)
            {
               String recipientDescription = task.getRecipientDescription();
               String sender = "Unknown";
               if( recipientDescription != null )
               {
                  sender = recipientDescription;
               }
               StringUtils.appendText(sb, HtmlEntities.encodeHtml("Unactioned " + type + " request from " + sender + ": " + notes), false);
            }
            else
            {
               String recipientName = task.getRecipientName();
               String recipient = "Unknown";
               if( recipientName != null )
               {
                  recipient = recipientName;
               }
               StringUtils.appendText(sb, HtmlEntities.encodeHtml("Unactioned " + type + " request sent to " + recipient + ": " + notes), false);
            }
         }
      }
   }

   @Override
   public ClinicalEntity newEmptyInstance()
   {
      return new DrugTemplate();
   }
   
   /**
    * Appends the "Ended" summary only when hasEnded is true.
    */
   public void appendEnded(StringBuilder sb)
   {
      boolean ended = this.hasEnded(); 
      if( ended )
      {
         this.appendSummary(sb, "Ended");
      }      
   }

   /**
    * Full body in display order: name, ended marker, description, instalment status, script notes,
    * patient request, unactioned requests, note, supply notes, then issue status last.
    */
   public void appendBody(StringBuilder sb)
   {
      this.appendDrugName(sb);
      this.appendEnded(sb);
      this.appendDescription(sb);
      this.appendInstalmentStatus(sb);
      this.appendScriptNotes(sb);
      this.appendPatientRequest(sb);
      this.appendUnactionedRequests(sb);
      this.appendNote(sb);
      this.appendSupplyNotes(sb);
      this.appendIssueStatus(sb);
   }

   public void appendSupplyNotes(StringBuilder sb)
   {
      // Linked diagnoses, when there are any, take the place of the action-group description; the
      // two are never both shown.
      ArrayList<Diagnosis> linked = this.getLinkedItems();   
      if( !CollectionUtils.isNullOrEmpty(linked) )
      {
         int length = linked.size();
         for (int i = 0; i < length; i++)
         {
            Diagnosis item = linked.get(i);
            String line = item.getDisplayName();
            StringUtils.appendLineBreak(sb);
            StringUtils.appendStyledText(sb, HtmlEntities.encodeHtml(line), false, true, colorBrown);
         }
      }
      else
      {
         String line = this.getActionGroupDescription();
         if( StringUtils.isNullOrEmpty(line) == false )
         {
            StringUtils.appendLineBreak(sb);
            StringUtils.appendStyledText(sb, HtmlEntities.encodeHtml(line), false, true, colorBrown);
         }
      }
      // For a locked template, each CTV3 code with matching patient reports adds one line: the
      // display name, value range and event date of the report peekLast returns after sorting by
      // event date.
      if( super.isLocked() && !CollectionUtils.isNullOrEmpty(this.ctv3Codes) )
      {
         SmartList<Diagnosis> reports = this.getPatient().getReports();
         HashMap<String, SmartList<Diagnosis>> reportsByCode = Diagnosis.codeExtractor.groupBy(reports);
         int numCodes = this.ctv3Codes.size();
         for( int i=0; i<numCodes; i++ )
         {
            String code =  this.ctv3Codes.get(i);
            SmartList<Diagnosis> codeReports = reportsByCode.get(code);
            if( !CollectionUtils.isNullOrEmpty(codeReports) )
            {
               codeReports.sortAndMaybeReverse(AbstractEventLink.DT_EVENT_SORT_KEY, true);
               Diagnosis diagnosis = codeReports.peekLast();
               String additionalDetail = diagnosis.getDisplayName() + " " + diagnosis.getValueRangeText();
               String detailWithDate = additionalDetail + " " + diagnosis.getDtEvent();
               StringUtils.appendLineBreak(sb);
               StringUtils.appendStyledText(sb, HtmlEntities.encodeHtml(detailWithDate), false, true, colorBrown);
            }
         }
      }
   }

   public void appendScriptNotes(StringBuilder sb)
   {
      // scriptNotes
      if( StringUtils.isNullOrEmpty(scriptNotes) == false )
      {
         StringUtils.appendLineBreak(sb);
         StringUtils.appendStyledText(sb, "Additional Script Notes: " + HtmlEntities.encodeHtml(scriptNotes), false, true, colorLightGray);
      }
   }

   public void appendPatientRequest(StringBuilder sb)
   {
      // findPatientRequest may return null, and then nothing is appended.
      MedicationChangeRequest request = this.findPatientRequest();
      if( request != null )
      {
         DateTime createdDate = request.getDtEvent();  
         StringUtils.appendLineBreak(sb);
         sb.append("Requested by patient ").append(createdDate);
         // Outcome 3 adds the request's refusal reason on a new line.
         if(request.getOutcome() == 3 )
         {
            StringUtils.appendLineBreak(sb);
            request.appendRefusalReason(sb);
         }
      }
   }

   public void appendInstalmentStatus(StringBuilder sb)
   {
      // The two cases exclude each other; a type-2 template never shows "Not in possession".
      if( this.isDependentOnSchedule() )
      {
         StringUtils.appendLineBreak(sb);
         StringUtils.appendColoredText(sb, "(Instalment dispensed)", false, this.colorGreen);
      }
      else if(this.isNotInPossession())
      {
         StringUtils.appendLineBreak(sb);
         StringUtils.appendColoredText(sb, "(Not in possession)", false, this.colorGreen);
      }
        
   }

   /**
    * Passes true, so this is the latest start date among the entries found. onlyLocal restricts
    * the search to this template, otherwise the chain is followed. Never returns null: unsetDate
    * when nothing is found.
    */
   public DateTime findLatestEventDate(boolean onlyLocal)
   {
      DateTime date = null;
      Drug item = null;
      if( onlyLocal )
      {
         item = this.findLatestEntry(true);
      }
      else
      {
         item = this.findLatestInChain(true);
      }
      if( item != null )
      {
         date = item.getStartDate();
      }
      else
      {
         date = DateTime.unsetDate();
      }
      return date;
   }   
   
   public int countIssues()
   {
      int issueCount = 0;
      // Counts the entries whose drug id equals this template's unique id; earlier templates in
      // the chain are not counted.
      ArrayList<Drug> clones = new SmartList<Drug>(this.getPatient().getDrugsList());
      int length = clones.size();
      for (int i = 0; i < length; i++)
      {
         Drug item = clones.get(i);
         if(item.getDrugId().equals(this.getUniqueId()) )
         {
            issueCount++;
         }
      }      
      return issueCount;
   }

   /**
    * This end date is what findNextDrugTemplate compares with a later template's start date.
    */
   @Override
   public DateTime getInterval()
   {
      return this.endDate;
   }
   
   /**
    * Finds the earliest issue in the chain and returns the newest request, for any outcome,
    * created before that issue's event date.
    */
   public MedicationChangeRequest findPatientRequest()
   {
      AbstractEventLink actioned = this.findLatestInChain(false);
      if( actioned == null )
      {
         // With no issue anywhere in the chain, unsetDate is passed as the cutoff.
         return this.findEventFor(DateTime.unsetDate(), -1);
      }
      DateTime actionDate = actioned.getDtEvent();  
      return this.findEventFor(actionDate, -1);
   }

   @Override
   public DateTime getLastIssued()
   {
      // Follows the chain, so the date may come from an earlier template; it is never null.
      return this.findLatestEventDate(false);
   }

   public long getMaxIssues()
   {
      return this.maxIssues;
   }

   @Override
   public boolean isActive()
   {
      return true;
   }

   @Override
   public short getIcon()
   {
      return 6;
   }
   
   @Override
   public boolean getShouldBeDisplayed()
   {
      return true;
   }   

   @Override
   public String getTagName()
   {
      return "DrugTemplate";
   }

   /** A template, never an issued drug. */
   @Override
   public boolean isTemporary()
   {
      return true;
   }

   @Override
   public String getTypeDescription()
   {
      return "Medication Template";
   }
}
