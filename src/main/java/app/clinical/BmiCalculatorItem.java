/*
 * A numeric form item whose value is always computed rather than entered: it shows as a summary
 * field and passes BMI calculation, unit lookup and source-code checks to a BmiCalculator.
 */
package app.clinical;

/**
 * Auto-calculated BMI based on data from the patient
 */
public class BmiCalculatorItem extends NumericItem
{
/**
 * Static, so every BMI item uses the same calculator.
 */
private static final BmiCalculator calculator = new BmiCalculator();

@Override
public EntityWidget createWrapper()
    {
    return new NumericSummaryField(this);
    }

public boolean isCalculated()
    {
    return true;
    }

@Override
public String getTitle()
    {
    return Localizer.translateSimple("BMI");
    }

@Override
public String getTagName()
    {
    return "BmiCalculator";
    }

public Double calculateBmi(MultiValueMap<ReadCode, Double> map)
    {
    return calculator.calculate(map);
    }

public NumberValidator getBmiInfo()
    {
    return calculator.getUnit();
    }

public boolean isBmiReadCode(ReadCode readCode)
    {
    return calculator.usesSource(readCode);
    }

}
