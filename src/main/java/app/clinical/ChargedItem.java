package app.clinical;

/**
 * Charged item persisted to XML. Uid fields are written only when they differ from the all-f
 * default.
 */
public class ChargedItem extends AbstractEventLink implements LookupConstants {

	// XML fields
	private String unitUid = "";
	private String chargeUid = "";
	private String textualCharge = "";
	private long quantity = -1;
	private Money pricePerItem = Money.zeroSixPlaces();
	private ContextValue eventRecord = ContextValue.ofCurrentUser();
	private ContextValue createdRecord = ContextValue.ofNow();
	private ContextValue deletedRecord = ContextValue.ofNow();
	private String chargeInvoiceUid = "";
	private String refundForChargedItemUid = "";
	private int patientStatus = 0;
	private String placeUid = "";
	private Money totalAmount = Money.zeroSixPlaces();
	private String diagnosisUid = "";
	private String chargedItemReinvoicedUid = "";
	private String pcPriceTypeUid = "";
	private String chargeDiscountUid = "";

	@Override
	public void readFields(XmlTag node) {
		this.unitUid = node.getString("UnitUid", "ffffffffffffffff");
		this.chargeUid = node.getString("ChargeUid", "ffffffffffffffff");
		this.textualCharge = node.getString("TextualCharge", "");
		// A missing Quantity reads as -1, the same as the field's initial value. Quantity is
		// always written.
		this.quantity = node.getLong("Quantity", -1L);
		this.pricePerItem = node.getMoney("PricePerItem", Money.zeroSixPlaces());
		// The three ContextValue fields load and save under the prefixes "Event", "Created" and
		// "Deleted". The prefixes here must match those in writeFields.
		this.eventRecord.loadDefault(node, "Event");
		this.createdRecord.loadDefault(node, "Created");
		this.deletedRecord.loadDefault(node, "Deleted");
		this.chargeInvoiceUid = node.getString("ChargeInvoiceUid", "ffffffffffffffff");
		this.refundForChargedItemUid = node.getString("RefundForChargedItemUid", "ffffffffffffffff");
		this.patientStatus = node.getInt("PatientStatus", -1);
		this.placeUid = node.getString("PlaceUid", "ffffffffffffffff");
		this.totalAmount = node.getMoney("TotalAmount", Money.zeroSixPlaces());
		this.diagnosisUid = node.getString("DiagnosisUid", "ffffffffffffffff");
		this.chargedItemReinvoicedUid = node.getString("ChargedItemReinvoicedUid", "ffffffffffffffff");
		this.pcPriceTypeUid = node.getString("PcPriceTypeUid", "ffffffffffffffff");
		this.chargeDiscountUid = node.getString("ChargeDiscountUid", "ffffffffffffffff");
	}

	@Override
	public void writeFields(XmlTag node, boolean shortFormat) {
		// Omitted uids come back as the all-f default in readFields. Change the default on both
		// sides at once.
		node.putStringIfNotDefault("UnitUid", this.unitUid, "ffffffffffffffff");
		node.putStringIfNotDefault("ChargeUid", this.chargeUid, "ffffffffffffffff");
		// TextualCharge is always written, even when empty.
		node.putString("TextualCharge", this.textualCharge);
		node.putLong("Quantity", this.quantity);
		node.putMoney("PricePerItem", this.pricePerItem);
		this.eventRecord.saveWithPrefix(node, "Event");
		this.createdRecord.saveWithPrefix(node, "Created");
		this.deletedRecord.saveWithPrefix(node, "Deleted");
		node.putStringIfNotDefault("ChargeInvoiceUid", this.chargeInvoiceUid, "ffffffffffffffff");
		node.putStringIfNotDefault("RefundForChargedItemUid", this.refundForChargedItemUid, "ffffffffffffffff");
		node.putInt("PatientStatus", this.patientStatus);
		node.putStringIfNotDefault("PlaceUid", this.placeUid, "ffffffffffffffff");
		node.putMoney("TotalAmount", this.totalAmount);
		node.putStringIfNotDefault("DiagnosisUid", this.diagnosisUid, "ffffffffffffffff");
		node.putStringIfNotDefault("ChargedItemReinvoicedUid", this.chargedItemReinvoicedUid, "ffffffffffffffff");
		node.putStringIfNotDefault("PcPriceTypeUid", this.pcPriceTypeUid, "ffffffffffffffff");
		node.putStringIfNotDefault("ChargeDiscountUid", this.chargeDiscountUid, "ffffffffffffffff");
	}

	@Override
	public ChargedItem newInstance5() {
		return new ChargedItem();
	}

	@Override
	public String getTagName() {
		return "ChargedItem";
	}
}
