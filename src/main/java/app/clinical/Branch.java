/*
 * Holds one branch of an organisation, read from and written back to XML attributes, with the
 * address as a nested Address child tag. The owning Organisation is held only through a weak
 * reference set by setParent. getTelephone and getDisplayName reach through it, so setParent must
 * run before either is used.
 */
package app.clinical;

import java.lang.ref.WeakReference;

/**
 * A practice branch.
 */
public class Branch extends ClinicalEntity implements Identified {

  private String organisationId = "";
  private String name = "";
  private String telephone = "";

  private AddressDetails address = null;
  /**
   * Weak, so the branch does not keep its organisation alive; it is null until setParent is
   * called, and until then getOrganisation returns null.
   */
  private WeakReference<Organisation> parent = null;

  public Branch() {
    super();
  }

  @Override
  public void readFields(XmlTag tag) {
    organisationId = tag.getAttributeOrEmpty("OrganisationUniqueId");
    name = tag.getAttributeOrEmpty("Name");
    telephone = tag.getAttributeOrEmpty("TelephoneAppointments");

    // tag is reassigned to the Address child, so the attribute reads above must come first.
    tag = tag.getSingleChildNamed("Address");

    address = new AddressDetails();
    address.readFields(tag);
  }

  @Override
  public String getTelephone() {
    // An empty branch number falls back to the organisation's number.
    if (StringUtils.isEmpty(telephone)) {
      return getOrganisation().getTelephone();
    }
    return telephone;
  }

  /**
   * Write all fields to the given XML tag
   */
  @Override
  public void writeFields(XmlTag tag, boolean allFields) {
    tag.setAttribute("OrganisationUniqueId", organisationId);
    tag.setAttribute("Name", name);
    tag.setAttribute("TelephoneAppointments", telephone);

    XmlTag addrTag = new XmlTag("Address");
    address.writeFields(addrTag, allFields);
    tag.addChildTag(addrTag);
  }

  public void setParent(Organisation parent) {
    this.parent = new WeakReference<Organisation>(parent);
  }

  public String getName() {
    return name;
  }

  @Override
  public ClinicalEntity newEmptyInstance() {
    return new Branch();
  }

  @Override
  public Organisation getOrganisation() {
    if (parent != null) {
      return parent.get();
    }

    return null;
  }

  /**
   * Answer with the branch address
   */
  @Override
  public AddressDetails getAddress() {
    return address;
  }

  /**
   * @return the display name to present to users
   */
  @Override
  public String getDisplayName() {
    return getOrganisation().getDisplayName() + " - " + name;
  }

  @Override
  public String getIdentifier() {
    return getUniqueId();
  }

  @Override
  public String getTagName() {
    return "Branch";
  }

}
