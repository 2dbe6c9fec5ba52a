/*
 * Checks whether the record's description equals the age unit label of any criterion in the source
 * table, then adds one entry for the table to the result context: true at the first match, or
 * false when no criterion matches.
 */
package app.clinical;

public class CodeMatchRule extends ElementFactory {

   @Override
   public void readInto(final ClinicalRecord record,
                        final TreeNode node,
                        final ResultContext context) throws ServiceException {

      String              description = record.getDescription();
      final AgeCriteria table       = getSource();
      int                 criteriaCount  = table.getCriteriaCount();

      for(int criteriaId = 0;criteriaId < criteriaCount;criteriaId++) {

         if(table.getAgeUnitLabel(criteriaId).equals(description)) {

            context.addEntry(table, true);
            return;
         }
      }

      context.addEntry(table, false);
   }
}
