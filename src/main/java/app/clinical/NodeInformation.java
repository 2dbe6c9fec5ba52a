/*
 * Protocol flow node that shows its stored message in a dialog and then moves the command queue
 * on.
 */
package app.clinical;

public class NodeInformation extends FlowNode {
   private String message;

   public NodeInformation() {
      this.message = "";
   }

   public void apply(final CommandQueue queue) {
      // The message is escaped before display. The dialog key includes the node UID. The queue
      // advances only inside the runnable handed to the dialog, not when apply returns.
      Dialogs.showDialogWithRunnable(HtmlText.ofEscaped(this.message), "px.mw.core.message_util.protocol_dialog" + this.getNodeUid(), new Runnable() {
         public void run() {
            queue.startNext();
            queue.checkState();
         }
      });
   }

   protected void readBody(XmlTag tag) {
      this.message = tag.getAttributeValue("NodeInformationMessage");
   }

   protected void writeBody(XmlTag tag) {
      tag.setAttribute("NodeInformationMessage", this.message);
   }

   public String getTagName() {
      return "NodeInformation";
   }

}
