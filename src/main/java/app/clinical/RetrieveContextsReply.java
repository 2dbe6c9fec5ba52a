/*
 * Reads the organisations in a reply, saves them to the database and stores them as the roles; the
 * request itself writes no fields of its own.
 */
package app.clinical;

import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class RetrieveContextsReply extends MessageRequestBase
{
  public RetrieveContextsReply()
  {
  }

  @Override
  public boolean isValid(XmlTag body)
  {
    return true;
  }

  @Override
  public boolean isNew()
  {
    return false;
  }

  @Override
  public void readXml(XmlTag body)
  {
    SmartList<Organisation> rolesList = new SmartList<Organisation>();

    // Only children named Organisation are read; other children are ignored.
    ArrayList orgTags = body.getChildrenNamed("Organisation");
    for (int j = 0; j < orgTags.size(); ++j)
    {
      XmlTag orgTag = (XmlTag) orgTags.get(j);
      Organisation org = new Organisation();
      org.processXml(orgTag);
      rolesList.add(org);
    }

    DatabaseService.getInstance().storeOrganisations(rolesList);

    LogonManager.storeRoles(rolesList);
  }

  @Override
  protected void writeFields(XmlTag body)
  {

  }

  @Override
  public String getTagName()
  {
    return "RetrieveContexts";
  }
}
