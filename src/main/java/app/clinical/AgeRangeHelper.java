package app.clinical;

/**
 * Static helpers for age ranges held as a count plus a unit code, where 1 = years, 2 = months, 3 =
 * weeks and 4 = days.
 */
public class AgeRangeHelper
{
    /**
     * Converts a period to a number of days. For example 1 month gets converted into
     * 30 days.
     *
     * @param value   Number of times the period repeats.
     * @param period  Unit code: 1 = years, 2 = months, 3 = weeks, 4 = days.
     * @return        Number of days, or -1 for an unknown unit.
     */
    public static long periodToDays(long value, long period)
    {
        if (period == 1)
        {
            // Adds one day for every four whole years to allow for leap years. For example, 8
            // years gives 2920 + 2 = 2922 days, while 3 years gives 1095 because the division
            // truncates.
            value = (365 * value) + ((int) value / 4);       // 365.25 days per year
        }
        else if (period == 2)
        {
            // Every month counts as 30 days, so 12 months gives 360 days, fewer than the 365 days
            // for 1 year.
            value = (30 * value);
        }
        else if (period == 3)
        {
            value = (7 * value);
        }
        else if (period != 4)
        {
            // Any code other than 1 to 4, including 0, gives -1, which isDateInRange treats as no
            // bound.
            value = -1;
        }
        return value;
    }

    /**
     * Creates the text label for the age range.
     * @param trg  Observation holding the minimum and maximum of the age range.
     * @return     Description of age range.
     */
    public static String describeAgeRange(Reportable trg)
    {
        // Reads the range from the observation's age fields in the same way isDateInRange does.
        long minPeriod = trg.getMinAge();
        long minUnit = trg.getMinAgeUnit();
        long maxPeriod = trg.getMaxAge();
        long maxUnit = trg.getMaxAgeUnit();

        boolean hasMin = (maxUnit != 0);
        boolean hasMax = (minUnit != 0);

        // Stays empty when neither bound is set.
        String result = "";

        if (hasMin && !hasMax)
        {
            String unitLabel = unitLabel(maxUnit, maxPeriod);
            result = Localizer.formatTwoObjects("under {0} {1}", maxPeriod, unitLabel);
        }
        else if (hasMax && !hasMin)
        {
            String unitLabel = unitLabel(minUnit, minPeriod);
            result = Localizer.formatTwoObjects("over {0} {1}", minPeriod, unitLabel);
        }
        else if (hasMax && hasMin)
        {
            String minUnitLabel = unitLabel(minUnit, minPeriod);
            String maxUnitLabel = unitLabel(maxUnit, maxPeriod);
            result = Localizer.formatFourObjects("between {0} {1} and {2} {3}", new Long(minPeriod), minUnitLabel, new Long(maxPeriod), maxUnitLabel);
        }
        return result;
    }


    /**
     * Returns true if the record's number of days falls within the age range.
     * @param record  record whose number of days is checked
     * @param age     the age range
     * @param skipBoundary  whether the upper boundary is excluded
     * @return true if in range
     */
    public static boolean isDateInRange(ClinicalRecord record, Reportable age, boolean skipBoundary)
    {
        long dayOfBirth = record.getVersion();

        long minPeriod = age.getMinAge();
        long minUnit = age.getMinAgeUnit();
        long maxPeriod = age.getMaxAge();
        long maxUnit = age.getMaxAgeUnit();

        // The count is passed first and the unit second; -1 means the bound is absent or has an
        // unknown unit.
        long minAge = periodToDays(minPeriod, minUnit);
        long maxAge = periodToDays(maxPeriod, maxUnit);

        // Exclude the upper boundary when requested.
        if (skipBoundary && maxAge != -1)
        {
            // With the boundary skipped, a maximum of 2 years (730 days) admits values up to 729
            // days.
            maxAge--;
        }

        // No minimum: only the maximum applies.
        if (minAge == -1 && maxAge >= dayOfBirth)
        {
            return true;
        }

        // No maximum: only the minimum applies.
        if (maxAge == -1 && minAge <= dayOfBirth)
        {
            return true;
        }

        // Both bounds are inclusive here.
        return ((dayOfBirth >= minAge) && (dayOfBirth <= maxAge));
    }

    /**
     * Gets the name of unit type
     * @param units   Unit code: 1 = years, 2 = months, 3 = weeks, 4 = days.
     * @param period  Number of units, used to choose the singular or plural form.
     * @return        Unit type name
     */
    public static String unitLabel(long units, long period)
    {
        String unitType = "";
        String unitTypes = "";

        if (units == 4)
        {
            unitType = Localizer.translateInContext("day", "age");
            unitTypes = Localizer.translateInContext("days", "age");
        }
        else if (units == 3)
        {
            unitType = Localizer.translateInContext("week", "age");
            unitTypes = Localizer.translateInContext("weeks", "age");
        }
        else if (units == 2)
        {
            unitType = Localizer.translateInContext("month", "age");
            unitTypes = Localizer.translateInContext("months", "age");
        }
        else if (units == 1)
        {
            unitType = Localizer.translateInContext("year", "age");
            unitTypes = Localizer.translateInContext("years", "age");
        }
        else
        {
            Logger.logWarning("Unexpected unit [" + units + "] - returning blank string.");
        }

        // The count only chooses the singular or plural form and is not part of the returned text.
        unitType= StringUtils.pluralise(unitType, unitTypes, period);

        return unitType;
    }
}
