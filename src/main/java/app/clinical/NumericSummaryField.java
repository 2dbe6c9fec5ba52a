package app.clinical;

public class NumericSummaryField extends NumericComponent
{
  private MultiValueMap<ReadCode, Double> numericValues = new MultiValueMap<ReadCode, Double>();

	public NumericSummaryField(NumericItem item)
	{
      super(item);
   }

   @Override
   public void addIfMatches(EntityWidget wrapper,SmartList<EntityWidget> target)
   {
      // Try regular rules first.
      super.addIfMatches(wrapper,target);
      
      // Only numeric widgets whose read code the BMI item recognises feed the calculation; all
      // other widgets get only the regular rules.
      if ( wrapper instanceof NumericComponent )
      {
         // All matching components in the summary are added to our collection.
         NumericComponent nf = (NumericComponent)wrapper;
         ReadCode rc = nf.getEntity().getCode();
         
         // This field's entity must be a BmiCalculatorItem, or this cast throws.
         BmiCalculatorItem conversionItem = (BmiCalculatorItem)getEntity(); 
         
         if ( conversionItem.isBmiReadCode(rc) )
         {
            Double number = nf.getNumericValue();

            // Add in the new value to the collection, possibly replacing whatever
            // was there before.
            numericValues.put(rc, number);
            
            Double calculated = conversionItem.calculateBmi(numericValues);

            // Rounding applies only when there is a result and getBmiInfo is null. Otherwise the
            // calculated value is used unchanged.
            if ( calculated != null && conversionItem.getBmiInfo() == null )
            {
               // Round to the item's precision.
               int precision = (int)getEntity().getPrecision();
               calculated = NumericUtils.roundDouble(calculated, precision);
            }
            
            // calculated may be null here and is still passed on.
            setNumericValue(calculated);
            
            refreshWidget();
         }
      }
   }

   @Override
   protected String getValueText()
   {
      return getEntity().getTitle();
   }
}
