/*
 * Sends an empty RetrieveRelationshipTypes tag and reads the answer through a
 * RelationshipTypesReply; it never reports itself as new.
 */
package app.clinical;

public class RetrieveRelationshipTypesRequest extends XmlMessage
{
	@Override
	public ReplyMessage getViewModel()
	{
	   return new RelationshipTypesReply();
	}
	
	@Override
	public XmlTag buildXml()
	{
	   return new XmlTag("RetrieveRelationshipTypes");
	}
	
	@Override
	public boolean isNew() 
	{
      return false;
   }
}
