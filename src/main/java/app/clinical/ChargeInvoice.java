/*
 * Holds the fields of an invoice linked to an event and converts them to and from an XML tag.
 * writeFields emits each field under a fixed attribute name. readFields reads the same names back,
 * and newEmptyInstance and getTagName supply a blank instance and the element name. Identifier
 * fields fall back to a fixed all-f value, and integer fields to -1, when absent on read.
 */
package app.clinical;

public class ChargeInvoice extends AbstractEventLink {

    /**
     * The identifier fields start as empty strings, but readFields replaces each absent one with
     * the all-f default.
     */
    private String unitUid = "";
    /**
     * Both timestamps start as ContextValue.ofNow() and are overwritten by loadDefault when read.
     */
    private ContextValue created = ContextValue.ofNow();
    private ContextValue deleted = ContextValue.ofNow();
    private String businessSerialNumber = "";
    private String pcSpecialtyUid = "";
    private int invoiceCategory = 0;
    private String insuranceAccountUsedForPaymentUid = "";
    private String placeUid = "";
    private int status = 0;
    private DateTime dtInvoiceAcknowledged = DateTime.empty();
    private String accountUsedForPaymentUid = "";
    private int invoiceType = 0;

    @Override
    public void writeFields(XmlTag tag, boolean blinded) {
        // Each identifier is written with the same all-f value that readFields uses as its
        // fallback, so writing and reading use one agreed default.
        tag.setAttributeIfChanged("UnitUid", unitUid, "ffffffffffffffff");
        created.saveWithPrefix(tag, "Created");
        deleted.saveWithPrefix(tag, "Deleted");
        tag.setAttribute("BusinessSerialNumber", businessSerialNumber);
        tag.setAttributeIfChanged("PcSpecialtyUid", pcSpecialtyUid, "ffffffffffffffff");
        // Integer fields are always written; on read an absent attribute gives -1, not the initial
        // 0.
        tag.setInt("InvoiceCategory", invoiceCategory);
        tag.setAttributeIfChanged("InsuranceAccountUsedForPaymentUid", insuranceAccountUsedForPaymentUid, "ffffffffffffffff");
        tag.setAttributeIfChanged("PlaceUid", placeUid, "ffffffffffffffff");
        tag.setInt("Status", status);
        tag.setDateTimeAttr("DtInvoiceAcknowledged", dtInvoiceAcknowledged);
        tag.setAttributeIfChanged("AccountUsedForPaymentUid", accountUsedForPaymentUid, "ffffffffffffffff");
        tag.setInt("InvoiceType", invoiceType);
    }

    /**
     * Returns a fresh instance with the initial defaults, ready to be filled by readFields.
     */
    @Override
    public ChargeInvoice newEmptyInstance() {
        return new ChargeInvoice();
    }

    @Override
    public void readFields(XmlTag tag) {
        unitUid = tag.getAttribute("UnitUid", "ffffffffffffffff");
        created.loadDefault(tag, "Created");
        deleted.loadDefault(tag, "Deleted");
        businessSerialNumber = tag.getAttribute("BusinessSerialNumber", "");
        pcSpecialtyUid = tag.getAttribute("PcSpecialtyUid", "ffffffffffffffff");
        invoiceCategory = tag.getIntOr("InvoiceCategory", -1);
        insuranceAccountUsedForPaymentUid = tag.getAttribute("InsuranceAccountUsedForPaymentUid", "ffffffffffffffff");
        placeUid = tag.getAttribute("PlaceUid", "ffffffffffffffff");
        status = tag.getIntOr("Status", -1);
        dtInvoiceAcknowledged = tag.getDateTimeOrAttr("DtInvoiceAcknowledged", null);
        accountUsedForPaymentUid = tag.getAttribute("AccountUsedForPaymentUid", "ffffffffffffffff");
        invoiceType = tag.getIntOr("InvoiceType", -1);
    }

    @Override
    public String getTagName() {
        return "ChargeInvoice";
    }

}
