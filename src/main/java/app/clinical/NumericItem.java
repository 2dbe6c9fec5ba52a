/*
 * Definition of a numeric coded entry saved as XML under CTV3Numerical: description, units,
 * precision, allowed range and whether bounds are accepted. createWrapper returns a
 * NumericComponent for data entry. That component calls addNumericAttribute to record a value and
 * findMatchingResult to preload an existing one.
 */
package app.clinical;

public class NumericItem extends CodedEntry
{
    private String numericDescription = null;
    private String units = null;
    private long precision = -1L;
    private double min = -1.0;
    private double max = -1.0;
    private boolean acceptsBounds = false;


    @Override
    public EntityWidget createWrapper()
    {
        return new NumericComponent(this);
    }


    @Override
    public String getTagName()
    {
        return "CTV3Numerical";
    }


    @Override
    public int getPriority()
    {
        return 1;
    }


    @Override
    public void loadFields(XmlTag src)
    {
        super.loadFields(src);

        numericDescription = src.getAttributeValue("NumericDescription");
        units = src.getAttributeValue("Units");
        precision = src.getLong("Precision");
        // A missing Min or Max falls back to -1.0, the same default as the fields.
        min = src.getDoubleOr("Min", -1.0);
        max = src.getDoubleOr("Max", -1.0);
        acceptsBounds = src.getBooleanAttr("AcceptsBounds");
    }


    @Override
    public String getTitle()
    {
        return numericDescription;
    }


    @Override
    public void saveFields(XmlTag dst)
    {
        super.saveFields(dst);
        dst.setAttribute("NumericDescription", numericDescription);
        dst.setAttribute("Units", units);
        dst.setLong("Precision", precision);
        dst.setDouble("Min", min);
        dst.setDouble("Max", max);
        dst.setYesFlag("AcceptsBounds", acceptsBounds);
    }


    public Diagnosis addNumericAttribute(String notes, Patient owner, DateTime when, float nv, long comparator, Float min, Float max)
    {
        Diagnosis ret = super.createPromiseByName(notes, owner, when);
        ret.setValueWithUnits(nv, units, precision);
        // Comparator 4 with neither bound becomes -1; any other comparator is kept. Comparator 4
        // with at least one bound is also kept, so comparator 4 with min 2.0 and no max stays 4.
        long type = comparator == 4L && min == null && max == null ? -1L : comparator;
        ret.setComparator(type);
        // Bounds are written only when this item accepts them, even if the caller passed some.
        if (acceptsBounds)
        {
            if (min != null)
                ret.setLowerBound(min.floatValue());
            if (max != null)
                ret.setUpperBound(max.floatValue());
        }
        return ret;
    }


    public long getPrecision()
    {
        return precision;
    }


    public String getUnits()
    {
        return units;
    }


    public boolean isAcceptsBounds()
    {
        return acceptsBounds;
    }


    public double getMax()
    {
        return max;
    }


    public double getMin()
    {
        return min;
    }


    public VitalObservation findMatchingResult(SmartList<VitalObservation> data)
    {
        String matchCode = getCtv3Code();

        int sz = data.size();
        for (int i = 0; i < sz; ++i)
        {
            VitalObservation target = data.get(i);
            // Returns the first observation in list order whose code equals this entry's CTV3 code
            // and that is not deleted; a deleted match is skipped and the search goes on.
            boolean match = matchCode.equals(target.getCodeObject().getCode());
            if (match && !target.isDeleted())
                return target;
        }

        return null;
    }


}
