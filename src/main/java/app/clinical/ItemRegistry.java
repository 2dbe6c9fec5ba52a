package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * ItemRegistry
 *
 * Gathers selection lists for an item source and tracks which list is
 * currently selected.
 *
 */
public class ItemRegistry {

  /**
   * Null until setCurrent is called; it is not checked against items.
   */
  private SelectionList current = null;
  private SmartList<SelectionList> items = null;
  private ItemList source = null;

  /**
   * Default constructor.
   * @param source The source of items for this registry.
   */
  public ItemRegistry(ItemList source) {
    this.source = source;
    items = new SmartList<>();
  }

  /**
   * Add an entry to the selections.
   * @param item SelectionList entry.
   */
  public void addItem(SelectionList item) {
    items.add(item);
  }

  public void addGroup(SmartList<Object> group) {
    addItem(new SelectionList(this,group));
  }

  /**
   * Clear all items.
   */
  public void clearItems() {
    // Leaves current unchanged.
    items.clear();
  }

  /**
   * Groups the item indices of the source by page name.
   * @return One group per page name, in order of first appearance.
   */
  public SmartList<PagedScrollPanel.ColumnGroup> buildIndex() {
    // The map finds a page's group; the separate list keeps first-appearance order, which a
    // HashMap does not.
    HashMap<String, PagedScrollPanel.ColumnGroup> index = new MultiValueMap<>();
    SmartList<PagedScrollPanel.ColumnGroup> groups = new SmartList<>();
    for (int i = 0; i < source.getItemCount(); ++i) {
      // An item under several pages lands in each group. Example: item 0 on pages A and B, item 1
      // on B gives A:[0], B:[0,1].
      ArrayList<String> items = source.getItem(i).getValues();
      for (int j = 0; j < items.size(); j++) {
        String page = items.get(j);
        PagedScrollPanel.ColumnGroup rowItems = index.get(page);
        if (rowItems==null) {
          rowItems = new PagedScrollPanel.ColumnGroup(page);
          index.put(page, rowItems);
          groups.add(rowItems);
        }
        // A page named twice by one item adds that index twice.
        rowItems.addColumnIndex(i);
      }
    }
    return groups;
  }

  /**
   * Get the source list.
   * @return The item source.
   */
  public ItemList getSource() {
    return source;
  }

  public SelectionList getCurrent() {
    return current;
  }

  public SmartList<SelectionList> getItems() {
    return items;
  }

  public void setCurrent(SelectionList current) {
    this.current=current;
  }
}
