package app.clinical;

/**
 * The kinds of reading imported from the fitness store, each recorded under the read code that its
 * code mapping names. None of them is summed per day: each reading is imported as taken.
 */
public enum UnitType
{
    WEIGHT("WEIGHT_ON_EXAM"),
    HEIGHT("HEIGHT_ON_EXAM"),
    BODY_FAT("BODY_FAT_PERCENTAGE");

    private final String mappingId;

    UnitType(String mappingId)
    {
        this.mappingId = mappingId;
    }

    /** The read code the reading is recorded under, or null if its code mapping is missing. */
    public String getLabel()
    {
        return CodeMapping.findUniqueCode(mappingId, false);
    }

    /** True for readings summed per day rather than imported one by one. */
    public boolean isMetric()
    {
        return false;
    }
}
