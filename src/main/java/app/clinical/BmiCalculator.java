/*
 * Computes a BMI value as weight divided by height squared from two readings keyed by code id,
 * returning null when the map is null or either reading is missing, special or not positive.
 */
package app.clinical;

/**
 * Provides a method of producing the BMI scaling reading from specified observation readings.
 *
 */
public final class BmiCalculator extends CodedValueCalculator
{
    @Override
    protected Double combine(MultiValueMap<String, Double> valuesById)
    {
        if (valuesById == null)
        {
            return null;
        }

        Double weight = valuesById.get("WEIGHT_ON_EXAM");
        Double height = valuesById.get("HEIGHT_ON_EXAM");

        if (NumericUtils.isNullOrSpecial(weight) || NumericUtils.isNullOrSpecial(height))
        {
            return null;
        }

        double r = weight.doubleValue();

        double h = height.doubleValue();
        // Rejecting a zero height here also keeps the division below from producing infinity.
        if ((r <= 0) || (h <= 0))
        {
            return null;
        }

        // Example: weight 70 and height 1.75 give h = 3.0625 and r ≈ 22.86; no unit conversion is
        // applied, so the inputs' units decide the scale.
        h = h * h;
        r = r / h;

        // the result, if possible
        return new Double(r);
    }

    @Override
    public SmartList<String> getCodeIds()
    {
        return SmartList.of(new String[]{"HEIGHT_ON_EXAM", "WEIGHT_ON_EXAM"});
    }

    @Override
    public String getScalingCode()
    {
        return "BMI_OBSERVATION";
    }
}
