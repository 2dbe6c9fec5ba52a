/*
 * Sends a device context to the server and keeps the error code and user message from the reply.
 * Create it with forContext, because writeFields adds the context's payload as the only child and
 * needs it set.
 */
package app.clinical;

public class UpdateDeviceContextRequest extends MessageRequestBase
{
   private DeviceContext context = null;
   
   private long errorCode = -1;
   private String userMessage = "";
   
   public static UpdateDeviceContextRequest forContext(DeviceContext context)
   {
      UpdateDeviceContextRequest request = new UpdateDeviceContextRequest();
      request.context = context; 
      
      return request;
   }

   protected void writeFields(XmlTag root)
   {
      root.addChildTag(this.context.toPayload());
   }
   
   public String getErrorMessage()
   {
      return this.userMessage;
   }
   
   public boolean hasError()
   {
      // Any code of 0 or more counts as an error, so a reply code of 0 returns true; the initial
      // -1 means no error.
      return errorCode > -1;
   }
   
   public void readXml(XmlTag reply)
   {
      this.errorCode = reply.getLong("ErrorCode");
      // A missing userFriendlyMessage attribute leaves the message empty.
      this.userMessage = reply.getAttribute("userFriendlyMessage", "");
   }

   @Override
   public String getTagName()
   {
      return "UpdateDeviceContext";
   }

   @Override
   public boolean isValid(XmlTag reply)
   {
      return true;
   }

   @Override
   public boolean isNew()
   {
      return false;
   }

}
