/*
 * Reply handler that syncs template inactive flags from a list reply. When the reply carries an
 * inactive-templates type, each stored template of that type is marked inactive only if its id
 * prefix appears in the semicolon-separated list. Only the templates whose flag changed are saved,
 * in one batch.
 */
package app.clinical;

import java.util.ArrayList;

public final class ListTemplatesReplyHandler
  extends ProcessedListReply
{
  public ListTemplatesReplyHandler()
  {
    super("ListTemplatesReply");
  }
  
  @Override
  public void readExtra(XmlTag msg)
  {
    Integer type = msg.getIntegerObject("InactiveTemplatesType");
    // Without a type attribute nothing is changed.
    if (type == null) {
      return;
    }
    String temp = msg.getAttributeOrEmpty("InactiveTemplatesPreUniqueIds");
    ArrayList<String> ressponsevals = StringUtils.splitTokens(temp, ";");
    SmartList<Template> inactives = new SmartList();
    ArrayList<Template> templates = Template.getTemplatesByType(type.intValue());
    int jSize = templates.size();
    for (int j = 0; j < jSize; j++)
    {
      Template template = templates.get(j);
      // Only the part before the first underscore is compared. For example, an id of abc_2 matches
      // a list entry of abc.
      String uniqueId = StringUtils.splitTokens(template.getUniqueId(), "_").get(0);
      boolean isInactive = template.isInactive();
      boolean isNewInactive = ressponsevals.contains(uniqueId);
      if (isInactive != isNewInactive)
      {
        template.setInactive(isNewInactive);
        inactives.add(template);
      }
    }
    if (!SmartList.isNullOrEmpty(inactives)) {
      RecordService.getInstance().updateStorables(inactives);
    }
  }
  
  @Override
  public String getTagName()
  {
    return "ListTemplatesReply";
  }
  
  @Override
  public boolean isValid(XmlTag base)
  {
    return true;
  }
}
