/*
 * Builds the GetTemplates request message from a list of templates, a type code and a detail flag.
 * buildXml writes one Template child per list entry, and getViewModel hands the detail flag to the
 * TemplatesReplyHandler that processes the reply.
 */
package app.clinical;

public class GetTemplatesRequest
  extends XmlMessage
{
  private SmartList<Template> templates = null;
  private int type = -1;
  private boolean detailed = false;

  public GetTemplatesRequest(SmartList<Template> listOfTemplates, int type, boolean detailed)
  {
    this.templates = listOfTemplates;
    this.type = type;
    this.detailed = detailed;
  }

  @Override
  public ReplyMessage getViewModel()
  {
    return new TemplatesReplyHandler(detailed);
  }

  @Override
  public XmlTag buildXml()
  {
    XmlTag xml = new XmlTag("GetTemplates");
    xml.setLong("Type", type);
    // The list must be non-null. An empty list yields a GetTemplates tag that carries only the
    // Type value.
    int count = templates.size();
    for (int loop = 0; loop < count; loop++)
    {
      Template t = templates.get(loop);
      String uid = t.getTemplateUniqueId();
      long version = t.getVersionNumber();
      String versionUid = t.getTemplateVersionUniqueId();
      XmlTag template = new XmlTag("Template");
      // A template with a version unique id is sent by that id alone. Otherwise it is sent by its
      // template unique id plus version number.
      if (StringUtils.isEmpty(versionUid))
      {
        template.setAttribute("TemplateUniqueId", uid);
        template.setLong("VersionNumber", version);
      }
      else
      {
        template.setAttribute("TemplateVersionUniqueId", versionUid);
      }
      xml.addChildTag(template);
    }
    return xml;
  }

  @Override
  public boolean isNew()
  {
    return false;
  }
}
