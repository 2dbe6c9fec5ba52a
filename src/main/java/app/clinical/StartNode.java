package app.clinical;

/**
 * The first node of a protocol. It holds nothing of its own, so applying it only moves the queue
 * on to the next node.
 */
public class StartNode extends FlowNode {

   public void apply(CommandQueue queue) {
      queue.startNext();
   }

   protected void readBody(XmlTag tag) {
   }

   protected void writeBody(XmlTag tag) {
   }

   public String getTagName() {
      return "NodeStart";
   }

}
