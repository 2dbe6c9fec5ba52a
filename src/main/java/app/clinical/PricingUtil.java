/*
 * Static helpers for pricing values: a localized label for each pricing type key, a test for the
 * type codes 2, 4 and -2, and a check of amounts against the Long.MIN_VALUE marker.
 */
package app.clinical;

public class PricingUtil
{
  public static String getPricingTypeName(long key)
  {
    if (key == 0)
    {
      return Localizer.translateSimple("Discount");
    }
    if (key == 1)
    {
      return Localizer.translateSimple("Excess");
    }
    if (key == 2)
    {
      return Localizer.translateSimple("Employer contribution");
    }
    if (key == 3)
    {
      return Localizer.translateSimple("Approval threshold");
    }
    if (key == 4)
    {
      return Localizer.translateSimple("Maximum patient excess");
    }
    if (key == 5)
    {
      return Localizer.translateSimple("Provider discount");
    }

    // Keys outside 0 to 5 are logged and give an empty label rather than an exception.
    Logger.logWarning("Unexpected pricing type " + key);
    return "";
  }

  public static boolean isPercentageType(int type)
  {
    return (type == 2
          || type == 4
          || type == -2);
  }

  public static boolean hasAnyValue(long value1, long value2)
  {
    // Long.MIN_VALUE counts as no value, so (MIN_VALUE, 5) gives true and two MIN_VALUE arguments
    // give false.
    return (value1 != Long.MIN_VALUE) || (value2 != Long.MIN_VALUE);
  }

}
