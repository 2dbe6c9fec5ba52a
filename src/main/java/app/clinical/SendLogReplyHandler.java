/*
 * Handles SendLogReply: every reply is accepted, a failed send is only logged, and a reply flagged
 * as an ETI log decrements the send count.
 */
package app.clinical;

public class SendLogReplyHandler implements ResponseHandler {

   @Override
   public boolean isValid(XmlTag reader) {
      return true;
   }

   @Override
   public void readXml(XmlTag reader) throws BookingException {
      reader.getInt("BatchID");
      boolean sendFailed = reader.getBooleanAttr("SendFailed");
      boolean isEti = reader.getBooleanAttr("LogIsEti");
      if (sendFailed) {
         AppLogger.logInfo("Server was unable to send logs. Will not remove from DB.");
      }
      if (isEti) {
         AppLogger.decrementSendCount();
      }
   }

   @Override
   public String getTagName() {
      return "SendLogReply";
   }
}
