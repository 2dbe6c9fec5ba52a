/*
 * Accepts any LogoffReply reply and reads nothing from it, since readXml is empty.
 */
package app.clinical;

public class LogoffReplyMessage implements ReplyMessage
{
   @Override
   public boolean isValid(XmlTag reply)
   {
      return true;
   }

   @Override
   public void readXml(XmlTag reply) throws BookingException
   {
   }

   @Override
   public String getTagName()
   {
      return "LogoffReply";
   }
}
