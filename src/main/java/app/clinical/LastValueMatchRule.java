package app.clinical;

import java.util.List;

public final class LastValueMatchRule extends ElementFactory {

   /**
    * Matches the patient's latest recorded ethnicity code (the last one in the record) against the
    * criterion's codes; a patient with none never matches.
    */
   @Override
   public void readInto(final ClinicalRecord record,
                        final TreeNode node,
                        final ResultContext context) throws ServiceException {

      List<HasTitle> values = record.getEthnicityItems();
      String last = values.isEmpty() ? null : values.get(values.size() - 1).getTitle();
      AgeCriteria criteria = getSource();

      for(int i = 0; i < criteria.getCriteriaCount(); i++) {
         if(criteria.getAgeUnitLabel(i).equals(last)) {
            context.addEntry(criteria, true);
            return;
         }
      }

      context.addEntry(criteria, false);
   }
}
