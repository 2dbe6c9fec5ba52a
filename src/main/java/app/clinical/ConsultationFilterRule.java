/*
 * Filter rule that decides whether an item matches by running ConditionEvaluator2 against this
 * rule, the given tree node and an active item. matches casts the item to EntityNameProvider and
 * hands it to matchesFilter. For a notification summary, the active item is the summary's source
 * when some child criterion carries an outcome code; otherwise it is the next item of the record's
 * consultation. Results for consultation records are cached per consultation key, and a cached
 * false answers later calls without evaluating again.
 */
package app.clinical;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ConsultationFilterRule extends ConsultationEntity {

   /**
    * Results per consultation key; a stored false short-circuits matchesFilter, while a stored
    * true is evaluated again and overwritten.
    */
   private final Map<Long,Boolean> cache = new HashMap<Long,Boolean>();

   private Map<Long,Boolean> getCache() {
      return cache;
   }

   /** The child criteria; none gives an empty list. */
   private List<AgeCriteria> getEntries() {
      List<AgeCriteria> entries = getChildren();
      return entries == null ? new SmartList<AgeCriteria>() : entries;
   }

   /**
    * Returns null, after logging a warning, for any record that is neither a blood pressure record
    * nor a consultation record.
    */
   private AnnouncementSource getConsultation(final EntityNameProvider record) throws ServiceException {

      AnnouncementSource consultation = null;

      if(      record instanceof BloodPressureRecord ) { consultation = ((BloodPressureRecord)record).getConsultationI(); }
      else if (record instanceof ConsultationRecord  ) { consultation = ((ConsultationRecord )record).getConsultationI(); }
      else                                             { Logger.logWarning("Unexpected entity: ["+record+"]");                   }

      return(consultation);
   }

   private boolean matchesFilter(final TreeNode node, final EntityNameProvider record) throws ServiceException {
      
      Map <Long,Boolean>   cache         = getCache();
      TreeNode             source        = null;
      // -1 means no cache key; only consultation records set one, so other records are never
      // cached.
      long                 keyConsultation = -1;
      boolean              isMatching     = false;
      
      if (record instanceof NotificationSummary) {
         NotificationSummary    summary = (NotificationSummary )record;
         // The summary's source is used only when some child criterion has an outcome code;
         // otherwise source stays null and the consultation path below is taken.
         source = anyEntryMatches()? summary.getSource() : null;
      } else if(record instanceof ConsultationRecord  ) {
         ConsultationRecord   consRec = (ConsultationRecord )record;
         keyConsultation = consRec.getKeyConsultation();
      }
      Boolean cachedResult = null;
      if(keyConsultation>-1)
         cachedResult = cache.get(new Long(keyConsultation));
      
      // Only a cached false ends early; a cached true or a missing entry falls through to a fresh
      // evaluation.
      if (cachedResult!=null && !cachedResult.booleanValue()) {
         return false;
      }
      TreeNode     activeItem    = (source == null)?getConsultation(record).getNextItem():source;
         
      isMatching = ConditionEvaluator2.check(this, node, activeItem);
      if (keyConsultation>-1)
         cache.put(new Long(keyConsultation), new Boolean(isMatching));
      
      return (isMatching);
   }

   /**
    * True as soon as one child criterion's age comparison is an outcome code; an empty or missing
    * child list gives false.
    */
   private boolean anyEntryMatches() {
      boolean isAny = false;
      List<AgeCriteria> items = getEntries();
      for (int i=0, iLen= items.size(); i< iLen; i++) {
         if (ReportEvaluator.isOutcomeCode(items.get(i).getAgeComparison())) {
            isAny = true;
            break;
         }
      }
      return isAny;
   }

   @Override
   public boolean matches(final Object item,
                          final TreeNode      node) throws ServiceException {

      return(matchesFilter(node, (EntityNameProvider) item));
   }
}
