/*
 * Record for an interaction message, identified by an integer id and carrying a text. It declares
 * its stored fields and a unique index on the id. It exposes the id as its only attribute and
 * gives the id and text as extras in that order.
 */
package app.clinical;

import java.util.HashMap;

public class InteractionMessageRecord extends AbstractRecord {    

  /**
   * The defaults -1 and null stay in place because readFrom leaves both fields unset.
   */
  private int messageId = -1;
  private String messageText = null;

  @Override
  public HashMap<String, Object> getAttributes() {
    final HashMap<String, Object> map = new HashMap<>();
    // Only the id goes into the attribute map; the text is passed through getExtras.
    map.put("InteractionMessageId", messageId);
    return map;
  }
  
  @Override
  public SmartList<DataTypeInfo> getChildren() {
    final SmartList<DataTypeInfo> al = new SmartList<>();
    al.add(new DataTypeInfo("InteractionMessageId", 3));
    al.add(new DataTypeInfo("InteractionMessageText", 0, 100L, false, false));
    return al;
  }

  @Override
  public IndexSpec getUniqueIndex() {
    final IndexSpec list = new IndexSpec();
    list.addField("InteractionMessageId");
    return list;
  }

  @Override
  public SmartList<Object> getExtras() {
    final SmartList<Object> al = new SmartList<>();
    // The extras order is id first, then text.
    al.add(messageId);
    al.add(messageText);
    return al;
  }

  @Override
  public void readFrom(final DataReader dr) throws Exception {
  }

  @Override
  public int getRevision() {
    return 20;
  }

  @Override
  public SmartList<IndexSpec> getItems() {
    return null;
  }
}
