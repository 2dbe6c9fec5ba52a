/*
 * Shows a protocol question in a list dialog whose key ends in the node uid. The index of the
 * chosen answer starts that task on the command queue, and the queue's state is checked straight
 * after. The message and the answers are stored as attributes, the answers joined with ";".
 */
package app.clinical;

public class NodeQuestion extends FlowNode
{
   private String questionMessage = "";
   private SmartList<String> answers = new SmartList<>();
   
   @Override
   public void apply(final CommandQueue queue)
   {
      
      Dialogs.showListDialog(HtmlText.ofEscaped(this.questionMessage), this.answers, "px.mw.core.message_util.protocol_dialog" + this.getNodeUid(), new ValueCallback<Integer>() {

         @Override
         public void accept(Integer choice)
         {
            // startTask must run before checkState so that the state check sees the chosen branch.
            queue.startTask(choice);
            queue.checkState();
         }
      });
    
   }   
   
   @Override
   protected void readBody(XmlTag nodeTag)
   {
      this.questionMessage = nodeTag.getAttributeValue("NodeQuestionMessage");
      // Splitting on ";" means an answer that contains ";" comes back as two answers after a save
      // and load.
      this.answers = StringUtils.tokenize(nodeTag.getAttributeValue("NodeQuestionAnswers"), ";");
   }

   @Override
   protected void writeBody(XmlTag nodeTag)
   {
      nodeTag.setAttribute("NodeQuestionMessage", this.questionMessage);
      nodeTag.setAttribute("NodeQuestionAnswers", SmartList.join(this.answers, ";"));
   }   
   
   @Override
   public String getTagName()
   {
      return "NodeQuestion";
   }
   
}
