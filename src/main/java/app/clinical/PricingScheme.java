/*
 * A pricing scheme entity whose fields are read from XML attributes, with defaults, and written
 * back by writeFields. Strings default to empty, numbers to -1, the percentage and price to zero,
 * and the start and end to the minimum and maximum DateTime. The created and deleted audit pairs
 * are handed to ContextValue, which reads and writes their By and At attributes.
 */
package app.clinical;

public final class PricingScheme extends ClinicalEntity {
    private String org = "";
    private String chargeUid = "";
    private String name = "";
    private Percentage percentage = Percentage.zeroPercent();
    private Money fixedPrice = Money.zero();
    private ContextValue auditCreated = ContextValue.ofNow(); // CreatedBy + CreatedAt
    private ContextValue auditDeleted = ContextValue.ofNow(); // DeletedBy + DeletedAt
    private String membershipUid = "";
    /**
     * -1 stands for no Duration attribute; readFields falls back to the same value.
     */
    private long duration = -1L;
    private long startOffset = -1L;
    private DateTime start = DateTime.minimum(); // Start
    private DateTime end = DateTime.maximum(); // End
    private String accountUid = "";
    private String chargeCategoryUid = "";
    private String chargeCategoryOwnerUid = "";
    private String reportUid = "";
    /**
     * -1 stands for no Type attribute, as with duration and start offset.
     */
    private long type = -1L;

    /**
     * Every plain field is overwritten, falling back to the same default its initialiser uses.
     * Reading a tag that lacks an attribute therefore resets that field instead of keeping an
     * older value.
     */
    @Override
    public void readFields(XmlTag xml) {
        this.org = xml.getAttribute("Org", "");
        this.chargeUid = xml.getAttribute("ChargeUid", "");
        this.name = xml.getAttribute("Name", "");
        this.percentage = xml.getDecimal("Percentage", Percentage.zeroPercent());
        this.fixedPrice = xml.getNumericOr("FixedPrice", Money.zero());
        this.auditCreated.loadFields(xml, "CreatedBy", "CreatedAt");
        this.auditDeleted.loadFields(xml, "DeletedBy", "DeletedAt");
        this.membershipUid = xml.getAttribute("MembershipUid", "");
        this.chargeCategoryUid = xml.getAttribute("ChargeCategoryUid", "");
        this.duration = xml.getLongOr("Duration", -1L);
        this.startOffset = xml.getLongOr("StartOffset", -1L);
        this.start = xml.getDateTimeOrAttr("Start", DateTime.minimum());
        this.end = xml.getDateTimeOrAttr("End", DateTime.maximum());
        this.accountUid = xml.getAttribute("AccountUid", "");
        this.chargeCategoryOwnerUid = xml.getAttribute("ChargeCategoryOwnerUid", "");
        this.reportUid = xml.getAttribute("ReportUid", "");
        this.type = xml.getLongOr("Type", -1L);
    }

    // Reads values defined in readFields() and writes them to the xml tag
    @Override
    public void writeFields(XmlTag tag, boolean logicDeleted) {
        // Uses exactly the attribute names and order that readFields reads, so a field added to
        // one method has to be added to the other to survive a save and load.
        tag.setAttribute("Org", org);
        tag.setAttribute("ChargeUid", chargeUid);
        tag.setAttribute("Name", name);
        tag.setDecimal("Percentage", percentage);
        tag.setNumeric("FixedPrice", fixedPrice);
        auditCreated.saveFields(tag, "CreatedBy", "CreatedAt");
        auditDeleted.saveFields(tag, "DeletedBy", "DeletedAt");
        tag.setAttribute("MembershipUid", membershipUid);
        tag.setAttribute("ChargeCategoryUid", chargeCategoryUid);
        tag.setLong("Duration", duration);
        tag.setLong("StartOffset", startOffset);
        tag.setDateTimeAttr("Start", start);
        tag.setDateTimeAttr("End", end);
        tag.setAttribute("AccountUid", accountUid);
        tag.setAttribute("ChargeCategoryOwnerUid", chargeCategoryOwnerUid);
        tag.setAttribute("ReportUid", reportUid);
        tag.setLong("Type", type);
    }

    public String getAccountUid() {
        return accountUid;
    }

    public Percentage getPercentage() {
        return percentage;
    }

    public Money getFixedPrice() {
        return fixedPrice;
    }

    public DateTime getEnd() {
        return end;
    }

    public DateTime getStart() {
        return start;
    }

    public long getDuration() {
        return duration;
    }

    public String getMembershipUid() {
        return membershipUid;
    }

    public long getType() {
        return type;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public String getName() {
        return name;
    }

    @Override
    public ClinicalEntity newEmptyInstance() {
        // Creates a scheme that holds only the field defaults.
        return new PricingScheme();
    }

    @Override
    public String getTagName() {
        return "PricingScheme";
    }
}
