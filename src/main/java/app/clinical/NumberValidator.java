package app.clinical;

import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * The rule for a numeric reading recorded under a read code: the units, the number of decimal
 * places and the optional lower and upper bounds a value must lie within. Validators are
 * reference data (entity type 15), held in a static cache by read code.
 */
public final class NumberValidator extends RefreshableScreen
{
    private static final int TYPE_NUMBER_VALIDATOR = 15;

    /** While set, ValidatorCacheTask loads the cache in the background. */
    public static boolean cacheEnabled = true;

    /** Validators by read code; null until loaded. Read and written under cacheLock. */
    private static HashMap<String, NumberValidator> cache = null;
    private static final Object cacheLock = new Object();

    private String readCode = "";
    /** The code a target for readings under readCode is recorded under, if any (TargetCode). */
    private String targetCode = "";
    private String units = "";
    private String unitLabel = "";
    private String text = "";
    private short decimalPlaces = 0;
    private Float lowerBound = null;
    private Float upperBound = null;
    private DecimalFormat format = null;

    /*************************************************/
    /** Lookups                                     **/
    /*************************************************/

    /** Loads every stored validator into the cache, unless it is loaded already. */
    public static void loadAll()
    {
        synchronized (cacheLock)
        {
            if (cache != null)
            {
                return;
            }
            SmartList<NumberValidator> all = DatabaseService.getInstance().getEntitiesByType(TYPE_NUMBER_VALIDATOR);
            cache = new HashMap<String, NumberValidator>();
            for (int i = 0; i < all.size(); i++)
            {
                cache.put(all.get(i).getReadCode(), all.get(i));
            }
        }
    }

    public static void warmCache()
    {
        loadAll();
    }

    public static void clearCache()
    {
        synchronized (cacheLock)
        {
            cache = null;
        }
    }

    public static SmartList<NumberValidator> getAll()
    {
        synchronized (cacheLock)
        {
            loadAll();
            return new SmartList<NumberValidator>(cache.values());
        }
    }

    /** The validator for the read code, or null if the code has none. */
    public static NumberValidator forCode(String readCode)
    {
        if (StringUtils.isNullOrEmpty(readCode))
        {
            return null;
        }
        synchronized (cacheLock)
        {
            loadAll();
            return cache.get(readCode);
        }
    }

    public static NumberValidator find(String readCode)
    {
        return forCode(readCode);
    }

    public static NumberValidator fromString(String readCode)
    {
        return forCode(readCode);
    }

    public static NumberValidator fromMapping(String readCode)
    {
        return forCode(readCode);
    }

    public static NumberValidator parseCode(String readCode)
    {
        return forCode(readCode);
    }

    /**
     * The validator for a read code, or one built from a range given as text: "low-high",
     * optionally followed by a space and the units, for example "40-300 mmHg". Null when the text
     * is neither.
     */
    public static NumberValidator parse(String codeOrRange)
    {
        NumberValidator known = forCode(codeOrRange);
        if (known != null || StringUtils.isNullOrEmpty(codeOrRange))
        {
            return known;
        }

        String range = codeOrRange.trim();
        String rangeUnits = "";
        int space = range.indexOf(' ');
        if (space > 0)
        {
            rangeUnits = range.substring(space + 1).trim();
            range = range.substring(0, space);
        }
        // The separator is searched from the second character, so a leading minus sign is kept.
        int dash = range.indexOf('-', 1);
        if (dash < 0)
        {
            return null;
        }
        try
        {
            NumberValidator validator = new NumberValidator();
            validator.lowerBound = Float.valueOf(range.substring(0, dash).trim());
            validator.upperBound = Float.valueOf(range.substring(dash + 1).trim());
            validator.units = rangeUnits;
            validator.unitLabel = rangeUnits;
            return validator;
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /** The unit label of the read code's validator, or "" if it has none. */
    public static String getUnitLabel(String readCode)
    {
        NumberValidator validator = forCode(readCode);
        return validator != null ? validator.getUnitLabel() : "";
    }

    /*************************************************/
    /** Validation and formatting                   **/
    /*************************************************/

    public boolean hasLowerBound()
    {
        return lowerBound != null;
    }

    public boolean hasUpperBound()
    {
        return upperBound != null;
    }

    /** True if the value is not below the lower bound nor above the upper bound, where they are set. */
    public boolean isInRange(float value)
    {
        return (lowerBound == null || value >= lowerBound) && (upperBound == null || value <= upperBound);
    }

    public boolean isWithinRange(int value)
    {
        return isInRange(value);
    }

    /** The allowed range as text, for example "40 - 300 mmHg", "at least 0" or "at most 10". */
    public String getRangeText()
    {
        String suffix = StringUtils.isNullOrEmpty(units) ? "" : " " + units;
        if (lowerBound != null && upperBound != null)
        {
            return formatNumber(lowerBound) + " - " + formatNumber(upperBound) + suffix;
        }
        if (lowerBound != null)
        {
            return Localizer.formatObject("at least {0}", formatNumber(lowerBound) + suffix);
        }
        if (upperBound != null)
        {
            return Localizer.formatObject("at most {0}", formatNumber(upperBound) + suffix);
        }
        return "";
    }

    /** Builds the number format for the decimal places, before many values are formatted. */
    public void prepare()
    {
        StringBuilder pattern = new StringBuilder("#,###,##0");
        if (decimalPlaces > 0)
        {
            pattern.append('.');
            for (int i = 0; i < decimalPlaces; i++)
            {
                pattern.append('#');
            }
        }
        format = new DecimalFormat(pattern.toString());
    }

    private String formatNumber(float value)
    {
        if (format == null)
        {
            prepare();
        }
        return format.format(value);
    }

    /** The value with the validator's decimal places and units, for example "72.5 kg". */
    public String formatValue(float value)
    {
        String number = formatNumber(value);
        return StringUtils.isNullOrEmpty(units) ? number : number + " " + units;
    }

    /*************************************************/
    /** Accessors                                   **/
    /*************************************************/

    public String getReadCode()
    {
        return readCode;
    }

    public String getCode()
    {
        return readCode;
    }

    /**
     * The code of the targets set for readings under this validator's code: a reading's graph
     * draws them as its target series, and My Progress shows no graph of their own. Empty when
     * the code has no target code.
     */
    public String getKey()
    {
        return targetCode;
    }

    public String getUnits()
    {
        return units;
    }

    public String getUnit()
    {
        return units;
    }

    public String getSuffix()
    {
        return units;
    }

    /** The units as shown beside a value; the units themselves unless a label is given. */
    public String getUnitLabel()
    {
        return StringUtils.isNullOrEmpty(unitLabel) ? units : unitLabel;
    }

    public String getUnitsLabel()
    {
        return getUnitLabel();
    }

    public String getText()
    {
        return text;
    }

    public short getDecimalPlaces()
    {
        return decimalPlaces;
    }

    /** The number type is the count of decimal places the value is recorded with. */
    public short getNumberType()
    {
        return decimalPlaces;
    }

    public float getLowerBound()
    {
        return lowerBound != null ? lowerBound : -Float.MAX_VALUE;
    }

    public float getMinimum()
    {
        return getLowerBound();
    }

    public float getUpperBound()
    {
        return upperBound != null ? upperBound : Float.MAX_VALUE;
    }

    public float getMaximum()
    {
        return getUpperBound();
    }

    public float getMaxValue()
    {
        return getUpperBound();
    }

    /*************************************************/
    /** Storage                                     **/
    /*************************************************/

    @Override
    public void readFields(XmlTag xml)
    {
        readCode = xml.getAttributeOrEmpty("ReadCode");
        targetCode = xml.getAttributeOrEmpty("TargetCode");
        units = xml.getAttributeOrEmpty("Units");
        unitLabel = xml.getAttributeOrEmpty("UnitLabel");
        text = xml.getAttributeOrEmpty("Text");
        decimalPlaces = xml.getShortOrDefault("DecimalPlaces", (short) 0);
        lowerBound = xml.getFloatObject("LowerBound");
        upperBound = xml.getFloatObject("UpperBound");
        format = null;
    }

    @Override
    public void writeFields(XmlTag xml, boolean forSave)
    {
        xml.setAttribute("ReadCode", readCode);
        xml.setStringIfNotEmpty("TargetCode", targetCode);
        xml.setStringIfNotEmpty("Units", units);
        xml.setStringIfNotEmpty("UnitLabel", unitLabel);
        xml.setStringIfNotEmpty("Text", text);
        xml.setShort("DecimalPlaces", decimalPlaces);
        xml.setFloatObject("LowerBound", lowerBound);
        xml.setFloatObject("UpperBound", upperBound);
    }

    @Override
    public SmartList<String> getSearchFields()
    {
        return SmartList.singleton(readCode);
    }

    @Override
    public XmlTag getData()
    {
        return toRecord(false);
    }

    @Override
    public int getRevision()
    {
        return TYPE_NUMBER_VALIDATOR;
    }

    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return new NumberValidator();
    }

    @Override
    public String getTagName()
    {
        return "NumberValidator";
    }

    @Override
    public boolean isActive()
    {
        return true;
    }

    @Override
    public boolean isOnline()
    {
        return false;
    }

    @Override
    public boolean isSynchronised()
    {
        return false;
    }

    @Override
    public String getStatusText()
    {
        return getTagName();
    }

    @Override
    public String getPatientUniqueId()
    {
        return null;
    }

    @Override
    public boolean hasPendingChanges()
    {
        return true;
    }
}
