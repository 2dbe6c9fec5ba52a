/*
 * DataAccess implementation whose methods hand each request to a lookup elsewhere. It turns
 * pipe-separated keys into MultiLexDrug nodes, stores a record's linked records in the result
 * context, maps product ids to vaccine descriptions, maps action types to action rules, and builds
 * a range node from product and presentation ids.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.List;

public final class PatientListBuilder implements DataAccess {

  @Override
  public WidgetCollection findByName(String patientIds) {
    ArrayList<RootNodeSource> list = new SmartList<>();
    // Keys are split on "|", so "A|B" yields two entries in the same order.
    ArrayList<String> keys = StringUtils.split(patientIds,"|");
    for (int i=0; i < keys.size(); ++i) {
      list.add(MultiLexDrug.fromKey(keys.get(i)));
    }
    return new EntryList(list);
  }

  @Override
  public <T extends SortableItem> CapacityList<T> loadItems(ClinicalRecord clinicalRecord, ResultContext resultContext, DateSelection dateSelection) {
    CapacityList<T> recordLinks = clinicalRecord.<T>getLinkedRecords().copy();
    // The list is stored under "HospitalAdmissionNew" in the result context and also returned.
    resultContext.putMapEntry("HospitalAdmissionNew", recordLinks);
    return recordLinks;
  }

  @Override
  public void collectItems(ClinicalRecord clinicalRecord, AgeCriteria ageLimits, TreeNode selected, ResultContext resultContext, List<SortableItem> itemsToPopulate) throws ServiceException {

  }

  @Override
  public List<Object> resolveIds(List<Long> productIds) {
    List<Object> results = new SmartList<>();
    for (int i=0; i < productIds.size(); ++i) {
      // Each numeric id is converted to a string and passed to the lookup as a vaccine name.
      results.add(VaccineLookup.getContentDescByVaccName(StringUtils.fromLong(productIds.get(i))));
    }
    return results;
  }

  @Override
  public ShortCodeProvider getItemAt(int actionType) {
    return ActionRule.findByActionId(actionType);
  }

  @Override
  public List<? extends ShortCodeProvider> getChildren(ShortCodeProvider shortCodeProvider) {
    return ActionRule.collectGroup((ActionRule)shortCodeProvider);
  }

  @Override
  public RootNodeSource getRange(long prodId, long presentationId) {
    MultiLexDrug vpi = new MultiLexDrug();
    vpi.setProdId(prodId);
    // The presentation id is narrowed to int for the form id, and the pack id is fixed at 0.
    vpi.setFormId((int)presentationId);
    vpi.setPackId(0);
    return vpi;
  }

  @Override
  public TreeNode getContext() {
    return DateTime.createTreeNode();
  }

}
