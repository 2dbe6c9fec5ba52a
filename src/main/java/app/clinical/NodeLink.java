/*
 * Holds a link between two nodes: a start node uid, an index within the start node and an end node
 * uid. These are stored as long attributes of a NodeLink tag, and loadFields and saveFields use
 * the same three attribute names.
 */
package app.clinical;

public class NodeLink extends LinkEntry {
   private long startUid = 0L;
   private long startIndex = 0L;
   private long endUid = 0L;

   @Override
   public void loadFields(XmlTag fields) {
      this.startUid = fields.getLong("NodeLinkStartUid");
      this.startIndex = fields.getLong("NodeLinkStartIndex");
      this.endUid = fields.getLong("NodeLinkEndUid");
   }

   @Override
   public void saveFields(XmlTag fields) {
      fields.setLong("NodeLinkStartUid", this.startUid);
      fields.setLong("NodeLinkStartIndex", this.startIndex);
      fields.setLong("NodeLinkEndUid", this.endUid);
   }

   public long getEndUid() {
      return this.endUid;
   }

   public long getStartIndex() {
      return this.startIndex;
   }

   public long getStartUid() {
      return this.startUid;
   }

   @Override
   public String getTagName() {
      return "NodeLink";
   }
}
