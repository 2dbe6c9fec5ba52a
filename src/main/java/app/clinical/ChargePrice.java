/*
 * Stores one price entry for an organisation and provider: an effective date, a price, a
 * percentage discount and a fixed discount amount, plus created, deleted and ended context values.
 * The entry is mapped to and from XML tag attributes. readFields falls back to zero for a missing
 * price, discount amount or percentage, and writeFields writes the string ids only when they are
 * non-empty.
 */
package app.clinical;

public class ChargePrice extends ClinicalEntity {

   private String     organisationId = "";
   /**
    * These three context objects are created at construction, and readFields loads into these same
    * objects instead of replacing them.
    */
   private ContextValue created = ContextValue.ofNow();
   private ContextValue deleted = ContextValue.ofNow();
   private DateTime   effectiveDate = DateTime.empty();
   /**
    * Stays null until readFields runs, so getPrice on a freshly built instance returns null, not
    * zero.
    */
   private Money      price   = null;
   private String     providerUid  = "";
   private Percentage percentageDiscount = null;
   private ContextValue endedDate = ContextValue.ofNow();
   private Money      discountAmount = null;

   @Override
   public void readFields(XmlTag tag) {
      organisationId = tag.getAttribute("organisationId", "");
      created.loadDefault(tag, "Created");
      deleted.loadDefault(tag, "Deleted");
      effectiveDate = tag.getDateTimeAttrLegacy("EffectiveDate");
      price = tag.getNumericOr("Price", Money.zero());
      providerUid = tag.getAttribute("ProviderUid", "");
      percentageDiscount = tag.getDecimal("PercentageDiscount", Percentage.zeroPercent());
      endedDate.loadDefault(tag, "EndedDate");
      discountAmount = tag.getNumericOr("DiscountAmount", Money.zero());
   }

   @Override
   public void writeFields(XmlTag tag, boolean deep) {
      tag.setStringIfNotEmpty("organisationId", organisationId);
      created.saveWithPrefix(tag, "Created");
      deleted.saveWithPrefix(tag, "Deleted");
      tag.setDateTimeAttr("EffectiveDate", effectiveDate);
      tag.setNumeric("Price", price);
      tag.setStringIfNotEmpty("ProviderUid", providerUid);
      tag.setDecimal("PercentageDiscount", percentageDiscount);
      endedDate.saveWithPrefix(tag, "EndedDate");
      tag.setNumeric("DiscountAmount", discountAmount);
   }

   public Money getPrice() {
      return price;
   }

   @Override
   public ClinicalEntity newEmptyInstance() {
      return new ChargePrice();
   }

   @Override
   public String getTagName() {
      return "ChargePrice";
   }
}
