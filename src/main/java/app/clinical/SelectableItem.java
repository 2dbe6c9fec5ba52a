/*
 * Static helpers scan every entity in DatabaseService and keep the SelectableItem ones whose
 * isSelectable() is true. They map between those entity ids and the integer values that subclasses
 * return from getValue. Each call rescans all entities.
 */
package app.clinical;

/**
 * Base class for items which are selectable.
 */
public abstract class SelectableItem extends RefreshableScreen {

  /**
   * Returns the first selectable id, in entity order, whose value equals the argument, or -1 when
   * none does. If two items share a value, only the first is ever returned.
   */
  public static int findItemIdByValue(int value) {
    SmartList<Integer> ids = SelectableItem.getSelectableItemIds();
    for(int i=0; i<ids.size(); i++) {
      int id = ids.intAt(i);
      if(getValueOf(id) == value)
        return id;
    }
    return -1;
  }

  public static SmartList<Integer> getSelectableItemIds() {
    SmartList<Integer> visible = new SmartList<>();
    SmartList<Integer> all = DatabaseService.allEntityIds();
    for(int i=0; i<all.size(); i++) {
      int id = all.intAt(i);
      // Entities of other types and non-selectable items are skipped.
      Storable obj = DatabaseService.entityForId(id);
      if (obj instanceof SelectableItem && ((SelectableItem)obj).isSelectable())
        visible.addInt(id);
    }
    return visible;
  }

  public static SmartList<Integer> getSelectableValues() {
    SmartList<Integer> ids = SelectableItem.getSelectableItemIds();
    // values keeps the order of ids, so position i in both lists refers to the same item.
    SmartList<Integer> values = new SmartList<>(ids.size());
    for(int i=0; i<ids.size(); i++) {
      int id = ids.intAt(i);
      values.add(getValueOf(id));
    }
    return values;
  }

  public static int getValueOf(int itemId) {
    // The cast is unchecked, so itemId must name a SelectableItem; ids from getSelectableItemIds
    // qualify.
    SelectableItem item = (SelectableItem)DatabaseService.entityForId(itemId);
    return item.getValue();
  }

  public abstract int getValue();
  public abstract boolean isSelectable();
}
