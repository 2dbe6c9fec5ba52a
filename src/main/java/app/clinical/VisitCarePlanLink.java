/*
 * An entity linking a visit to a care plan through the care plan's unique id.
 */
package app.clinical;

public final class VisitCarePlanLink extends ClinicalEntity {
    private String carePlanUniqueId = "";
    @Override
    public void readFields(XmlTag xml) {
        this.carePlanUniqueId = xml.getAttributeValue("CarePlanUniqueId");
    }

    // Reads values defined in readFields() and writes them to the xml tag
    @Override
    public void writeFields(XmlTag tag, boolean logicDeleted) {
        // readFields takes the id from an attribute of the tag it is given, but this method writes
        // the id onto a new VisitCarePlanLink child tag.
        XmlTag linkTag = new XmlTag("VisitCarePlanLink");
        linkTag.setAttribute("CarePlanUniqueId", carePlanUniqueId);
        tag.addChildTag(linkTag);
    }

    public String getCarePlanUniqueId() {
        return this.carePlanUniqueId;
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        return new VisitCarePlanLink();
    }

    @Override
    public String getTagName() {
        return "VisitCarePlanLink";
    }
}
