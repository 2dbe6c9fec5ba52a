/*
 * Request with no fields of its own whose reply carries a single "Key" attribute. getKey returns
 * that value once readXml has run and null before then. It is never cached and is not treated as a
 * singleton.
 */
package app.clinical;

public class RetrieveKeyRequest extends MessageRequestBase
{
   private String key = null;

   public RetrieveKeyRequest()
   {
   }

   public String getKey()
   {
      return key;
   }

   @Override public void readXml(XmlTag msg)
   {
      key = msg.getAttributeValue("Key");
   }

   @Override protected void writeFields(XmlTag msg)
   {
   }

   @Override public String getTagName()
   {
      return "RetrieveKey";
   }

   @Override public boolean isSingleton()
   {
      return false;
   }

   @Override public boolean isValid(XmlTag msg)
   {
      return true;
   }

   @Override public boolean isCacheable()
   {
      return false;
   }
}
