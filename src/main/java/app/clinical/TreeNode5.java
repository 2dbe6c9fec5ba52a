/*
 * Declares a navigable tree node: each node reaches its parent and children, carries a label, date
 * and status, and looks up items for a clinical record.
 */
package app.clinical;

public interface TreeNode5
{
  public MedicationListSource getView();

  public TreeNode5 getParent();

  public String getNodeLabel();

  public SmartList<TreeNode5> getChildNodes();

  public SmartList<Object> findItems(ClinicalRecord aAct,
                                        SortableItem aType);

  public SmartList<Object> findItemsFor(ClinicalRecord aAct);

  public boolean isEmpty();

  public boolean isActiveOn(DateTime aDate);

  public DateTime getDate();

  public Describable2 getStatus();
}
