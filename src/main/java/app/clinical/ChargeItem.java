/*
 * Holds one charge read from a "Charge" element, including an optional nested "ChargePrice"
 * element. readFields fills the fields from attributes, and writeFields writes them back under the
 * same names. Empty strings are left out, while Type and UnitRatio are always written. getAmount
 * exposes the nested price and is what ClinicSession sums into a session total.
 */
package app.clinical;

/**
 * A charge read from a "Charge" element, optionally carrying a price.
 */
public class ChargeItem extends ClinicalEntity {
    private ContextValue created = ContextValue.ofNow();

    private String billingUnit = "";

    private String category = "";
    private ContextValue deleted = ContextValue.ofNow();
    private String description = "";

    private String drug = "";

    private String name = "";

    private String priceType = "";

    /**
     * Price of the item, null if none was given.
     */
    private ChargePrice chargePrice = null;

    private String unit = "";

    /**
     * Stays -1 until read; -1 is written back as is.
     */
    private float unitRatio = -1.0f;
    /**
     * readFields also falls back to -1 when the Type attribute is missing.
     */
    private long type = -1L;
    private String organisationId = "";

    @Override
    public void readFields(XmlTag xml) {
        this.organisationId = xml.getAttribute("organisationId", "");
        this.name = xml.getAttribute("Name", "");
        this.description = xml.getAttribute("Description", "");
        this.created.loadDefault(xml, "Created");
        this.deleted.loadDefault(xml, "Deleted");
        this.category = xml.getAttribute("Category", "");
        this.drug = xml.getAttribute("Drug", "");
        this.unit = xml.getAttribute("Unit", "");
        this.type = xml.getLongOr("Type", -1L);
        this.priceType = xml.getAttribute("PriceType", "");
        this.billingUnit = xml.getAttribute("BillingUnit", "");
        xml.getAttribute("UnitRatio", "");
        this.unitRatio = xml.getFloat("UnitRatio");

        // When the element has no ChargePrice child, chargePrice is not assigned here, so
        // getAmount returns null.
        final XmlTag priceTag = xml.getSingleChildNamed("ChargePrice");
        if (priceTag != null) {
            this.chargePrice = new ChargePrice();
            this.chargePrice.readFields(priceTag);
        }

    }


    @Override
    public void writeFields(XmlTag xml, boolean full) {
        xml.setStringIfNotEmpty("organisationId", this.organisationId);
        xml.setStringIfNotEmpty("Name", this.name);
        xml.setStringIfNotEmpty("Description", this.description);
        this.created.saveWithPrefix(xml, "Created");
        this.deleted.saveWithPrefix(xml, "Deleted");
        xml.setStringIfNotEmpty("Category", this.category);
        xml.setStringIfNotEmpty("Drug", this.drug);
        xml.setStringIfNotEmpty("Unit", this.unit);
        xml.setLong("Type", this.type);
        xml.setStringIfNotEmpty("PriceType", this.priceType);
        xml.setStringIfNotEmpty("BillingUnit", this.billingUnit);
        xml.setFloat("UnitRatio", this.unitRatio);

        // Without a price, no ChargePrice child element is added, which keeps the output symmetric
        // with readFields.
        if (chargePrice == null) {
            return;
        }
        final XmlTag element = xml.addEmptyChild("ChargePrice");
        this.chargePrice.writeFields(element, full);
    }


    /**
     * Returns null rather than zero when no price was read, so callers that add amounts must
     * account for a missing price.
     */
    public Money getAmount() {
        if (chargePrice == null) {
            return null;
        }
        return this.chargePrice.getPrice();
    }


    @Override
    public ClinicalEntity newEmptyInstance() {
        return new ChargeItem();
    }


    @Override
    public String getTagName() {
        // Must match the child name "Charge" that ClinicSession.readFields selects.
        return "Charge";
    }

}
