/*
 * Stores staff access rights as a map from right name to a flag. Reading takes whatever
 * AccessRight child tags are present. Writing emits one tag for each name listed by
 * AccessRight.getRightNames, so a right missing from the map is written as false and a name not in
 * that list is dropped.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public final class StaffAccessRights extends ClinicalEntity
{
  public static String tagName = "StaffAccessRights";

  private HashMap<String, Boolean> rights = new HashMap<String, Boolean>();


  public StaffAccessRights()
  {
  }

  @Override
  public void readFields(XmlTag tag)
  {
    SmartList<XmlTag> subTags = tag.getChildrenNamed("AccessRight");
    for (XmlTag subTag : subTags)
    {
      boolean hasAccessRight = subTag.getBoolean();
      String rightName = subTag.getAttributeValue("Right");
      // If the same right appears twice, the later tag's value replaces the earlier one.
      rights.put(rightName, hasAccessRight);
    }
  }

  @Override
  public void writeFields(XmlTag tag, boolean forEncryption)
  {
    ArrayList allRightNames = AccessRight.getRightNames();
    for (int i=0; i<allRightNames.size(); i++) {
      KeyValueItem entry = (KeyValueItem)allRightNames.get(i);
      String rightName = (String)entry.getKey();
      Boolean rightValue = rights.get(rightName);
      // A right never read defaults to false rather than being left out.
      boolean hasRight = rightValue != null ? rightValue.booleanValue() : false;

      XmlTag rightTag = new XmlTag("AccessRight");
      rightTag.setAttribute("Right", rightName);
      rightTag.setBooleanValue(hasRight);
      tag.addChildTag(rightTag);
    }
  }

  @Override
  public String getTagName(){
    return "StaffAccessRights";
  }

  @Override
  public ClinicalEntity newEmptyInstance()
  {
    return new StaffAccessRights();
  }

}
