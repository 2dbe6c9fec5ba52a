/*
 * Checks the text of a number field and returns a localized error message, or null when the text
 * is acceptable. validate is the entry point: it passes empty text straight through and otherwise
 * wraps the arguments in a short-lived instance whose validateByType picks a check from the type
 * code. Whole numbers get a long parse and range check. Decimals go through float precision, range
 * and decimal-place checks in that order, stopping at the first message. The imperial length and
 * weight codes are handed to their parsers with the same bounds. validateRangeAndDecimals and
 * validateDecimalPlaces can also be called directly on an already parsed double.
 */
package app.clinical;

/**
 * Validates the text of a number field against its type, range and number of decimal places.
 */
public class NumberFieldValidator
{
  private String value = null;
  private Number minimum = null;
  private Number maximum = null;
  private int type = -1;
  private int decimals = -1;

  private NumberFieldValidator(String value, Number minimum, Number maximum, int type, int decimals)
  {
    this.value = value;
    this.minimum = minimum;
    this.maximum = maximum;
    this.type = type;
    this.decimals = decimals;
  }

  /**
   * Each check returns early with its message, so a value that fails precision is never
   * range-checked. A parse failure in any step becomes the "not a valid number" message.
   */
  private String validateDecimal()
  {
    String result = null;
    try
    {
      double number = parseDouble(value);
      result = validateFloatPrecision();
      if (!StringUtils.isEmpty(result))
      {
        return result;
      }
      // Both bounds are dereferenced here, so minimum and maximum must be non-null for type 1.
      double minimumValue = getMinimum();
      double maximumValue = getMaximum();
      String minimumDisplay = CachedDecimalFormat.formatDouble(false, decimals, minimumValue);
      String maximumDisplay = CachedDecimalFormat.formatDouble(false, decimals, maximumValue);
      if ((number < minimumValue) || (number > maximumValue))
      {
        // An open lower bound is written as a minimum at or below -Double.MAX_VALUE. An open upper
        // bound is written as a maximum at or above Long.MAX_VALUE. Each gets a one-sided message,
        // and anything else gets the between message.
        if (minimumValue <= -Double.MAX_VALUE)
        {
          result = Localizer.formatObject("The value must be less than {0}", maximumDisplay);
        }
        else if (maximumValue >= Long.MAX_VALUE)
        {
          result = Localizer.formatObject("The value must be greater than {0}", minimumDisplay);
        }
        else
        {
          result = Localizer.formatTwoObjects("The value must be between {0} and {1}", minimumDisplay, maximumDisplay);
        }
      }
      if (!StringUtils.isEmpty(result))
      {
        return result;
      }
      result = validateDecimalPlaces(number, decimals);
    }
    catch (NumberFormatException nfe)
    {
      result = Localizer.formatObject("{0} is not a valid number", value);
    }
    return result;
  }

  /**
   * Rejects text whose float and double parses print differently. For example, "16777217" prints
   * as 1.6777216E7 as a float and 1.6777217E7 as a double, so it fails, while "0.1" prints the
   * same both ways. A leading "." or "-." is first rewritten with a zero, so ".5" becomes "0.5"
   * both for parsing and in the message.
   */
  private String validateFloatPrecision()
  {
    String str = this.value;
    if (str.startsWith("."))
    {
      str = "0" + str;
    }
    else if (str.startsWith("-."))
    {
      str = "-0." + str.substring(2);
    }

    float f = parseFloat(str);
    double d = parseDouble(str);
    String fStr = "" + f;
    String dStr = "" + d;
    if (!fStr.equals(dStr))
    {
      Logger.log("f value=" + fStr + " d value=" + dStr);
      return Localizer.formatObjectInContext("{0} is not a valid entry.", "number validation", str);
    }
    return null;
  }

  public static String validateRangeAndDecimals(double value, int decimals, double min, double max)
  {
    String msg = validateRange(value, min, max);
    if (msg != null)
    {
      return msg;
    }
    return validateDecimalPlaces(value, decimals);
  }

  /**
   * Flags any value that NumericUtils.roundDouble changes at the given number of places. The
   * wording differs for 0, 1 and more places.
   */
  public static String validateDecimalPlaces(double value, int decimals)
  {
    if (NumericUtils.roundDouble(value, decimals) != value)
    {
      if (decimals == 0)
      {
        return Localizer.translateSimple("This number field does not support decimals.");
      }
      if (decimals == 1)
      {
        return Localizer.translateSimple("This number field only supports 1 decimal place.");
      }
      return Localizer.formatInt("This number field only supports {0} decimal places.", decimals);
    }

    return null;
  }

  private static String validateRange(double value, double min, double max)
  {
    if ((value < min) || (value > max))
    {
      return Localizer.formatDoubles("The value must be between {0} and {1}", min, max);
    }
    return null;
  }

  /**
   * Text with a fraction such as "1.5" fails Long.parseLong and gets the not-a-number message
   * rather than a range message.
   */
  private String validateLong()
  {
    String result = null;
    try
    {
      long number = Long.parseLong(value);
      if ((number < minimum.longValue()) || (number > maximum.longValue()))
      {
        result = Localizer.formatTwoObjects("The value must be between {0} and {1}", minimum, maximum);
      }
    }
    catch (NumberFormatException nfe)
    {
      result = Localizer.formatObject("{0} is not a valid number", value);
    }
    return result;
  }

  public static String validate(String value, Number minimum, Number maximum, int type, int decimals)
  {
    if (StringUtils.isEmpty(value))
    {
      return null;
    }
    NumberFieldValidator nfm = new NumberFieldValidator(value, minimum, maximum, type, decimals);
    return nfm.validateByType();
  }

  /**
   * Text that is empty after trimming parses as 0 instead of throwing. Otherwise malformed text
   * throws NumberFormatException, which the callers catch.
   */
  private double parseDouble(String str)
  {
    String trim = str.trim();
    double retVal = 0;
    if (!StringUtils.isEmpty(trim))
    {
      retVal = Double.valueOf(trim).doubleValue();
    }
    return retVal;
  }

  /**
   * Type codes 0 to 4 select the check. Any other code is reported to the logger and treated as
   * invalid input rather than accepted.
   */
  private String validateByType()
  {
    switch (type)
    {
    case 0:
      return validateLong();
    case 1:
      return validateDecimal();
    case 3:
      return FeetInchesParser.convert(value, decimals, getMinimum(), getMaximum());
    case 2:
      return ImperialLengthParser.formatImperial(value, decimals, getMinimum(), getMaximum());
    case 4:
      return WeightFormatter.formatWeight(value, decimals, getMinimum(), getMaximum());
    }
    AppLogger.reportMessage("Unknown type " + type);
    return Localizer.formatObjectInContext("{0} is not valid", "number validation", value);
  }

  private float parseFloat(String str)
  {
    String trim = str.trim();
    float retVal = 0.0F;
    if (!StringUtils.isEmpty(trim))
    {
      retVal = Float.valueOf(trim).floatValue();
    }
    return retVal;
  }

  private double getMaximum()
  {
    return maximum.doubleValue();
  }

  private double getMinimum()
  {
    return minimum.doubleValue();
  }
}
