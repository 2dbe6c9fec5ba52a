/*
 * Builds an address from a record tag, where a non-empty free-text address attribute wins over the
 * structured fields. The structured lines are loaded only when that attribute is null or empty,
 * and toText returns the free text when present, otherwise the base class's text.
 */
package app.clinical;

public final class PostalAddress extends AddressBlock
{
   private String explicitAddress = null;

   public static PostalAddress fromRecord(XmlTag left)
   {
      PostalAddress ret = new PostalAddress();
      // Same result as calling loadFromRecord on a new, empty instance.
      ret.loadFromRecord(left);
      return ret;
   }
   
   @Override
   public String toText()
   {
      if( !StringUtils.isNullOrEmpty(this.explicitAddress) )
      {
         return this.explicitAddress;
      }
      return super.toText();
   }  
   
   public void loadFromRecord(XmlTag cmpAddress)
   {
      this.explicitAddress = cmpAddress.getAttributeValue("address");
      // addressType is passed to setIgnored whether or not a free-text address is present.
      this.setIgnored(cmpAddress.getInt("addressType"));
      if( StringUtils.isNullOrEmpty(this.explicitAddress) )
      {
         this.setAddressLine1(cmpAddress.getAttributeValue("houseName"));
         this.setAddressLine2(cmpAddress.getAttributeValue("houseNumber"));
         this.setAddressLine3(cmpAddress.getAttributeValue("street"));
         this.setAddressLine4(cmpAddress.getAttributeValue("locality"));
         this.setAddressLine5(cmpAddress.getAttributeValue("town"));
         this.setPostcode(cmpAddress.getAttributeValue("postCode"));
         this.setCounty(cmpAddress.getAttributeValue("county"));
      }
   }
}
