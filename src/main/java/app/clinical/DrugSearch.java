/*
 * Searches drugs by free text. The first word of the query goes into a SQL LIKE on FullName, with
 * extra conditions chosen by access rules and environment. Each further word then filters the
 * loaded rows in memory with a case-insensitive substring test. searchDrugsPreferred reorders the
 * same results so that drugs whose ids appear in a stored setting come first.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashSet;

public class DrugSearch {
   public static SmartList<MultiLexDrug> searchDrugs(String findString, boolean activeOnly) {
      // Admin mode is taken from AccessRules.isOnlineUser(), which decides whether the first word
      // may match anywhere in the name.
      return searchDrugsIfNotEmpty(findString, activeOnly, AccessRules.isOnlineUser());
   }

   public static SmartList<MultiLexDrug> searchDrugsIfNotEmpty(String findString, boolean activeOnly, boolean isAdminMode) {
      SmartList result;
      // Blank input returns an empty list without querying the database.
      if (StringUtils.isBlank(findString)) {
         result = new SmartList();
      } else {
         result = runSearch(findString, activeOnly, isAdminMode);
      }

      return result;
   }

   public static SmartList<MultiLexDrug> searchDrugsPreferred(String findString, boolean activeOnly) {
      ArrayList<MultiLexDrug> drugs = searchDrugs(findString, activeOnly);
      // The setting holds a set of id strings; a drug goes to the first group when getLimit(),
      // written as a decimal string, is in that set.
      Preference2 existingIdsSetting = AppState.findOrCreateItem(27L);
      HashSet<String> existingIds = existingIdsSetting.getStringSetValue();
      SmartList<MultiLexDrug> recentlyIssued = new SmartList();
      SmartList<MultiLexDrug> others = new SmartList();
      int i = 0;

      for(int num = drugs.size(); i < num; ++i) {
         MultiLexDrug item = drugs.get(i);
         String id = Long.toString(item.getLimit());
         if (existingIds.contains(id)) {
            recentlyIssued.add(item);
         } else {
            others.add(item);
         }
      }

      // Each group is sorted on its own before they are joined, so matched drugs stay ahead of the
      // rest whatever their name length.
      recentlyIssued.sortBy(MultiLexDrug.FULL_NAME_LENGTH);
      others.sortBy(MultiLexDrug.FULL_NAME_LENGTH);
      recentlyIssued.addAll(others);
      return recentlyIssued;
   }

   private static SmartList<MultiLexDrug> runSearch(String findString, boolean activeOnly, boolean isAdminMode) {
      long startTime = System.currentTimeMillis();
      Logger.log("Starting search");
      // Runs of spaces collapse to one before trimming and splitting, so "  para   500 " gives the
      // terms ["para", "500"].
      String trimmedSearch = StringUtils.collapseRepeated(findString, " ");
      trimmedSearch = trimmedSearch.trim();
      ArrayList<String> searchTerms = StringUtils.splitNonEmpty(trimmedSearch, " ");
      int numTerms = searchTerms.size();
      // Input made only of spaces yields no terms and an empty list.
      if (numTerms < 1) {
         return new SmartList();
      } else {
         try {
            String start = searchTerms.get(0);
            AbstractRecord drugRec = new MultiLexDrug();
            String sql = drugRec.getLabel();
            // Only the first term is placed in the SQL, escaped with StringUtils.escapeSql because
            // it goes inside quotes.
            String escName = StringUtils.escapeSql(start);
            StringBuilder queryBuffer = new StringBuilder();
            queryBuffer.append(" SELECT ");
            queryBuffer.append(sql);
            queryBuffer.append(" FROM MultilexDrug mld1");
            // In admin mode a leading % lets the first term match anywhere, so "cet" finds
            // "Paracetamol"; otherwise the name must start with the term.
            if (isAdminMode) {
               queryBuffer.append(" WHERE mld1.FullName LIKE '%");
            } else {
               queryBuffer.append(" WHERE mld1.FullName LIKE '");
            }

            queryBuffer.append(escName);
            queryBuffer.append("%'");
            // These extra conditions apply only under password protection: PackId = 0, a
            // ProductStatus code chosen below, and the duplicate-name subquery.
            if (AccessRules.isPasswordProtected()) {
               queryBuffer.append(" AND mld1.PackId = 0");
               queryBuffer.append(" AND mld1.ProductStatus = ");
               int activeCode;
               if (AccessRules.isNotDemoMode()) {
                  activeCode = 1;
                  queryBuffer.append(activeCode);
               } else if (AppState.isChinaEnvironment()) {
                  activeCode = 4;
                  queryBuffer.append(activeCode);
                  queryBuffer.append(" AND mld1.productType in (");
                  queryBuffer.append(20001);
                  queryBuffer.append(", ");
                  queryBuffer.append(20002);
                  queryBuffer.append(")");
               } else {
                  Logger.logWarning("Searching for drugs in an environment which doesn't use Multilex and is not China.");
                  activeCode = 1;
                  queryBuffer.append(activeCode);
               }

               // A row is dropped when another row has the same FullName and a lower
               // PickListOrder, so each name shows once through its lowest-ordered row. Rows tied
               // on that lowest order all remain.
               queryBuffer.append(" AND NOT EXISTS (");
               queryBuffer.append(" SELECT 1 FROM MultilexDrug mld2");
               queryBuffer.append(" WHERE mld1.FullName = mld2.FullName");
               queryBuffer.append(" AND mld1.PickListOrder > mld2.PickListOrder");
               queryBuffer.append(" LIMIT 1");
               queryBuffer.append(")");
            }

            // With activeOnly, only rows with Generic = 1 are kept.
            if (activeOnly) {
               queryBuffer.append(" AND Generic = 1");
            }

            String entYN = queryBuffer.toString();
            // The query runs with the type of the database entry for entity 8, and the reader's
            // rows are loaded back as MultiLexDrug records.
            DatabaseEntry ent = DatabaseEntry.getForEntity(8);
            int retVal = ent.getType();
            DatabaseService service = DatabaseService.getInstance();
            DataReader reader = service.executeQuery(entYN, retVal);
            long duration = System.currentTimeMillis() - startTime;
            Logger.log("Finished search SQL, duration = " + duration + "ms");
            SmartList<MultiLexDrug> result = (SmartList<MultiLexDrug>) drugRec.reload(reader, (RecordFilter)null);
            SmartList.dumpVector(result);

            // The loop starts at 1 because term 0 was already applied in SQL. For "para 500 tab",
            // names must also contain "500" and "tab", in any case.
            for(int i = 1; i < searchTerms.size(); ++i) {
               String searchTerm = searchTerms.get(i);
               result = filterByName(result, searchTerm);
            }

            result.sortBy(MultiLexDrug.FULL_NAME_LENGTH);
            return result;
         } catch (Exception e) {
            Logger.logError(e);
            return new SmartList();
         }
      }
   }

   private static SmartList<MultiLexDrug> filterByName(SmartList<MultiLexDrug> results, String searchTerm) {
      // A new list is built and returned; the input list is left unchanged.
      SmartList<MultiLexDrug> filteredResult = new SmartList();
      int i = 0;

      for(int count = results.size(); i < count; ++i) {
         MultiLexDrug drug = results.get(i);
         String name = drug.getFullName();
         if (StringUtils.containsIgnoreCase(name, searchTerm)) {
            filteredResult.add(drug);
         }
      }

      return filteredResult;
   }
}
