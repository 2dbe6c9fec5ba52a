/*
 * Reads a reply whose root holds Organisation child tags into a list of organisations, each filled
 * by its own processXml. The request writes no fields of its own, accepts any reply as valid and
 * reports itself as not new.
 */
package app.clinical;

import java.util.ArrayList;

public class PartnersRetrieveRequest extends MessageRequestBase {

  private SmartList<Organisation> organisations = null;

  public SmartList<Organisation> getOrganisations() {
    return this.organisations;
  }

  @Override
  public void readXml(XmlTag rootTag) {
    // A fresh list is made on every read, so getOrganisations gives null before any reply and an
    // empty list when the reply has no Organisation children.
    this.organisations = new SmartList<Organisation>();
    ArrayList<XmlTag> organisationsTag = rootTag.getChildrenNamed("Organisation");
    for (int i = 0; i < organisationsTag.size(); ++i) {
      XmlTag organisationTag = organisationsTag.get(i);
      Organisation organisation = new Organisation();
      organisation.processXml(organisationTag);
      this.organisations.add(organisation);
    }
  }

  @Override
  protected void writeFields(XmlTag rootTag) {
  }

  @Override
  public String getTagName() {
    return "RetrievePatientAppPartners";
  }

  @Override
  public boolean isValid(XmlTag replyXml) {
    return true;
  }

  @Override
  public boolean isNew() {
    return false;
  }

}
