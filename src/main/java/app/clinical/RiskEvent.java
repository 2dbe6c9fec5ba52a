/*
 * An event link that stores a risk category, subcategory, entity name and entity id as XML
 * attributes. It tells an EntityReferenceScanner to treat the category and subcategory values as
 * ignored keys.
 */
package app.clinical;

public class RiskEvent extends AbstractEventLink implements ResultHandler {
    private String riskCategory = "";
    private String riskEntityName = "";
    private String riskEntityId = "";
    private String riskSubcategory = "";

    @Override
    public void readFields(XmlTag xmlTag) {
        this.riskCategory = xmlTag.getAttribute("RiskCategory", "");
        // Unlike category and subcategory, the entity fields are read without a fallback, and
        // writeFields writes them through setStringIfNotNull.
        this.riskEntityName = xmlTag.getAttributeValue("RiskEntityName");
        this.riskEntityId = xmlTag.getAttributeValue("RiskEntityId");
        this.riskSubcategory = xmlTag.getAttribute("RiskSubcategory", "");
    }

    @Override
    public void writeFields(XmlTag xml, boolean logicDeleted) {
        xml.setAttribute("RiskCategory", riskCategory);
        xml.setStringIfNotNull("RiskEntityName", riskEntityName);
        xml.setStringIfNotNull("RiskEntityId", riskEntityId);
        xml.setAttribute("RiskSubcategory", riskSubcategory);
    }

    @Override
    public <T extends ClinicalEntity> T newEmptyInstance() {
        return (T) new RiskEvent();
    }

    /**
     * Both values are passed on even when they hold their default empty string.
     */
    @Override
    public void handleResult(EntityReferenceScanner scanner) {
        scanner.addIgnoredKey(riskCategory);
        scanner.addIgnoredKey(riskSubcategory);
    }

    @Override
    public String getTagName() {
        return "RiskEvent";
    }
}
