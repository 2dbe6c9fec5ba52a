/*
 * Menu item for the medical record: it opens the shared record screen instance and offers seven
 * record actions from ActionRegistry as sub-actions, in first-to-seventh order.
 */
package app.clinical;

public class MedicalRecordMenu extends ScreenMenuItem {

  public MedicalRecordMenu() {
    super(true);
  }


  @Override
  protected SmartList<RecordAction> getSubActionList() {
    // A new list is built on each call, so each caller gets its own list in this order.
    SmartList<RecordAction> list = new SmartList<>();
    list.add(ActionRegistry.FIRST_MEDICAL_RECORD_ACTION);
    list.add(ActionRegistry.SECOND_MEDICAL_RECORD_ACTION);
    list.add(ActionRegistry.THIRD_MEDICAL_RECORD_ACTION);
    list.add(ActionRegistry.FOURTH_MEDICAL_RECORD_ACTION);
    list.add(ActionRegistry.FIFTH_MEDICAL_RECORD_ACTION);
    list.add(ActionRegistry.SIXTH_MEDICAL_RECORD_ACTION);
    list.add(ActionRegistry.SEVENTH_MEDICAL_RECORD_ACTION);
    return list;
  }


  @Override
  public String getName() {
    // The display name is translated on each call, while getUntranslatedName returns the same key
    // untranslated.
    return Localizer.translateSimple("Medical Record");
  }


  @Override
  public Screen createScreen() {
    return MedicalRecordScreen.getInstance();
  }


  @Override
  public String getIconName() {
    return "pat_my_full_history";
  }


  @Override
  public int getActionType() {
    return 50;
  }


  @Override
  public String getUntranslatedName() {
    return "Medical Record";
  }


  @Override
  public boolean isEnabled() {
    return true;
  }


  /**
   * Reloads the record screen, after its data has changed.
   */
  public void refresh() {
    MedicalRecordScreen.getInstance().refreshAsync();
  }

}
