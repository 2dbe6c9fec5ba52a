/*
 * Holds one charged item and moves its fields to and from an XML tag. readFields and writeFields
 * handle the same attributes in the same order. Most reference fields fall back to one shared
 * default string when missing and are written against that same string. Amounts are kept as Money
 * at six places, and the three prefixed ContextValue groups load and save themselves through the
 * node.
 */
package app.clinical;

public class ChargedItem extends AbstractEventLink implements LookupConstants {

	// XML fields
	private String unitUid = "";
	/**
	 * Field initialisers start UIDs at "", but readFields replaces a missing UID attribute with
	 * the placeholder string, so a new instance and one read from a bare node hold different
	 * values.
	 */
	private String chargeUid = "";
	private String textualCharge = "";
	/**
	 * -1 is both the initial value and the read fallback when Quantity is absent.
	 */
	private long quantity = -1;
	private Money pricePerItem = Money.zeroSixPlaces();
	private ContextValue eventRecord = ContextValue.ofCurrentUser();
	private ContextValue createdRecord = ContextValue.ofNow();
	private ContextValue deletedRecord = ContextValue.ofNow();
	private String chargeInvoiceUid = "";
	private String refundForChargedItemUid = "";
	/**
	 * A fresh instance holds 0, while one read from a node without PatientStatus holds -1, because
	 * readFields passes -1 as the fallback.
	 */
	private int patientStatus = 0;
	private String placeUid = "";
	private Money totalAmount = Money.zeroSixPlaces();
	private String diagnosisUid = "";
	private String chargedItemReinvoicedUid = "";
	private String pcPriceTypeUid = "";
	private String chargeDiscountUid = "";

	@Override
	public void readFields(XmlTag node) {
		// The fallback strings here are the third arguments to setAttributeIfChanged in
		// writeFields, so a change to one list needs the matching change in the other.
		this.unitUid = node.getStringOrDefault("UnitUid", "ffffffffffffffff");
		this.chargeUid = node.getStringOrDefault("ChargeUid", "ffffffffffffffff");
		this.textualCharge = node.getStringOrDefault("TextualCharge", "");
		this.quantity = node.getLongOr("Quantity", -1L);
		this.pricePerItem = node.getNumericOr("PricePerItem", Money.zeroSixPlaces());
		// Each ContextValue reads its own attributes under the given prefix, and writeFields saves
		// them with the same three prefixes.
		this.eventRecord.loadDefault(node, "Event");
		this.createdRecord.loadDefault(node, "Created");
		this.deletedRecord.loadDefault(node, "Deleted");
		this.chargeInvoiceUid = node.getStringOrDefault("ChargeInvoiceUid", "ffffffffffffffff");
		this.refundForChargedItemUid = node.getStringOrDefault("RefundForChargedItemUid", "ffffffffffffffff");
		this.patientStatus = node.getIntOr("PatientStatus", -1);
		this.placeUid = node.getStringOrDefault("PlaceUid", "ffffffffffffffff");
		this.totalAmount = node.getNumericOr("TotalAmount", Money.zeroSixPlaces());
		this.diagnosisUid = node.getStringOrDefault("DiagnosisUid", "ffffffffffffffff");
		this.chargedItemReinvoicedUid = node.getStringOrDefault("ChargedItemReinvoicedUid", "ffffffffffffffff");
		this.pcPriceTypeUid = node.getStringOrDefault("PcPriceTypeUid", "ffffffffffffffff");
		this.chargeDiscountUid = node.getStringOrDefault("ChargeDiscountUid", "ffffffffffffffff");
	}

	@Override
	public void writeFields(XmlTag node, boolean shortFormat) {
		node.setAttributeIfChanged("UnitUid", this.unitUid, "ffffffffffffffff");
		node.setAttributeIfChanged("ChargeUid", this.chargeUid, "ffffffffffffffff");
		// TextualCharge, Quantity, PricePerItem, PatientStatus and TotalAmount are always written,
		// unlike the UID attributes, which are written against a default.
		node.putString("TextualCharge", this.textualCharge);
		node.putLong("Quantity", this.quantity);
		node.setNumeric("PricePerItem", this.pricePerItem);
		this.eventRecord.saveWithPrefix(node, "Event");
		this.createdRecord.saveWithPrefix(node, "Created");
		this.deletedRecord.saveWithPrefix(node, "Deleted");
		node.setAttributeIfChanged("ChargeInvoiceUid", this.chargeInvoiceUid, "ffffffffffffffff");
		node.setAttributeIfChanged("RefundForChargedItemUid", this.refundForChargedItemUid, "ffffffffffffffff");
		node.setInt("PatientStatus", this.patientStatus);
		node.setAttributeIfChanged("PlaceUid", this.placeUid, "ffffffffffffffff");
		node.setNumeric("TotalAmount", this.totalAmount);
		node.setAttributeIfChanged("DiagnosisUid", this.diagnosisUid, "ffffffffffffffff");
		node.setAttributeIfChanged("ChargedItemReinvoicedUid", this.chargedItemReinvoicedUid, "ffffffffffffffff");
		node.setAttributeIfChanged("PcPriceTypeUid", this.pcPriceTypeUid, "ffffffffffffffff");
		node.setAttributeIfChanged("ChargeDiscountUid", this.chargeDiscountUid, "ffffffffffffffff");
	}

	@Override
	public ChargedItem newEmptyInstance() {
		return new ChargedItem();
	}

	@Override
	public String getTagName() {
		return "ChargedItem";
	}
}
