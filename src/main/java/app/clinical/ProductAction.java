/*
 * A database record linking a product to an action. It exposes its five columns as attributes, as
 * column type info and as extras, all in the same order. loadActionIds reads action ids for one
 * product straight from the table returned by getTableName(21), the same number getRevision
 * reports. ProductId is the only child link, and no unique index is declared.
 */
package app.clinical;

import java.util.HashMap;

public class ProductAction extends AbstractRecord {

  private long productId = -1L; // foreign key
  private int actionId = -1;
  private String actionText = null;
  private String prodDiscDate = null;
  private String preferredDisplayName = null;

  /**
   * Returns one short per matching row, in reader order. An empty result gives an empty array,
   * while any exception from the query or the reads is logged and gives null.
   */
  public static short[] loadActionIds(long productId) {
    String query = "SELECT ActionId FROM " + DatabaseService.getInstance().getTableName(21) + " WHERE ProductId = " + productId;
    try {
      SmartList<Short> actionIds = new SmartList<>();
      DataReader reader = DatabaseService.getInstance().query(query, 1);
      while (reader.next()) {
        int tmp = reader.readInt();
        short actionId = (short) tmp;
        Short shortValue = new Short(actionId);
        actionIds.add(shortValue);
      }
      // The list is copied into a primitive array so callers get plain short values rather than
      // boxed ones.
      short result[] = new short[actionIds.size()];
      for (int i = 0; i < actionIds.size(); i++) {
        short actionId = actionIds.shortAt(i);
        result[i] = actionId;
      }
      return result;
    } catch (Exception ex) {
      AppLogger.logThrowable(ex);
      return null;
    }
  }

  @Override
  public void readFrom(DataReader dr) throws Exception {
  }

  @Override
  public HashMap<String, Object> getAttributes() {
    HashMap<String, Object> atts = new HashMap<String, Object>();
    atts.put("ProductId", (Long) productId);
    atts.put("ActionId", (Integer) actionId);
    atts.put("ActionText", actionText);
    atts.put("ProdDiscDate", prodDiscDate);
    atts.put("PreferredDisplayName", preferredDisplayName);
    return atts;
  }

  @Override
  public SmartList<DataTypeInfo> getChildren() {
    // Entries follow the order of getAttributes and getExtras; the three text columns carry
    // maximum lengths of 100, 10 and 255.
    SmartList<DataTypeInfo> infos = new SmartList<DataTypeInfo>();
    infos.add(new DataTypeInfo("ProductId", 6));
    infos.add(new DataTypeInfo("ActionId", 3));
    infos.add(new DataTypeInfo("ActionText", 0, Long.valueOf(100L), false, false));
    infos.add(new DataTypeInfo("ProdDiscDate", 0, Long.valueOf(10L), false, false));
    infos.add(new DataTypeInfo("PreferredDisplayName", 0, Long.valueOf(255L), false, false));
    return infos;

  }

  @Override
  public SmartList<Object> getExtras() {
    SmartList<Object> extras = new SmartList<Object>();
    extras.add(Long.valueOf(productId));
    extras.add(Integer.valueOf(actionId));
    extras.add(actionText);
    extras.add(prodDiscDate);
    extras.add(preferredDisplayName);
    return extras;

  }

  @Override
  public SmartList<ChildLink> getItems() {
    ChildLink cl = new ChildLink();
    cl.setName("ProductId");
    SmartList<ChildLink> links = new SmartList<ChildLink>();
    links.add(cl);
    return links;
  }

  @Override
  public ChildLink getUniqueIndex() {
    return null;
  }

  @Override
  public int getRevision() {
    return 21;
  }

}
