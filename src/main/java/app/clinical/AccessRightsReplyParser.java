/*
 * Turns an AccessRightsReply into a map from right id, looked up by name from each AccessRight
 * child's Right attribute, to that child's boolean value.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public class AccessRightsReplyParser implements ReplyMessage
{
	private HashMap<Integer, Boolean>	accessRights=null;
	
	public HashMap<Integer, Boolean>	getAccessRights() { return accessRights; }
	
	@Override public boolean isValid(XmlTag tag) { return true; }
	
	@Override
	public void readXml(XmlTag replyTag) throws BookingException {
		// A new map replaces the old one on every readXml, so getAccessRights is null before the
		// first parse and a right that appears twice keeps its last value.
		accessRights=new HashMap<Integer, Boolean>();
		
		ArrayList<XmlTag> accessRightElements=replyTag.getChildrenNamed("AccessRight");
		for(int i=0; i<accessRightElements.size(); i++) {
			XmlTag accessRightTag=accessRightElements.get(i);
			
			String rightName=accessRightTag.getAttributeValue("Right");
			boolean value=accessRightTag.getBoolean();
			
			int val=AccessRight.getRightIdByName(rightName);
			accessRights.put(val, value);
		}
	}
	
	/**
	  * Tag name for the reply is always "AccessRightsReply"
	 */
	@Override public String getTagName() { return "AccessRightsReply"; }
}
