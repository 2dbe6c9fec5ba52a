/*
 * Edit widget for one numeric observation defined by a NumericItem, with lower and upper bound
 * inputs when the item accepts bounds. Each NumberField is bound to this object by a property name
 * that matches a getter/setter pair here, so edits land in numericValue, lowerBound and
 * upperBound. The bound inputs show only while the main value is usable, and isEnabled rejects a
 * lower bound above the upper one. applyTo records the result through the item's
 * addNumericAttribute, and findObservation preloads the value from an existing observation.
 */
package app.clinical;

public class NumericComponent extends ObservationWidget<NumericItem> implements ComponentInfo
{
    private Double numericValue = null;

    //reading bound controls
    private Double lowerBound = null;
    private Double upperBound = null;

    private NumberField valueField = null;
    private NumberField lowerBoundField = null;
    private NumberField upperBoundField = null;


    public NumericComponent(NumericItem source)
    {
        super(source);
    }


    /**
     * All three inputs share the item's minimum, maximum, unit suffix and decimal places, so the
     * bounds are limited to the range of the value itself. The long precision is narrowed to int.
     */
    private NumberField createValueField(Screen screen, String prompt, String fieldName)
    {
        NumericItem entity = getEntity();
        double min = entity.getMin();
        double max = entity.getMax();
        String unit = entity.getUnits();
        long prec = entity.getPrecision();

        NumberField ret = screen.createNumberInputTx(prompt);
        ret.setSourceObject(this);
        ret.setSourceProperty(fieldName);
        ret.setMinimum(min);
        ret.setMaximum(max);
        ret.setSuffix(unit);
        ret.setDecimalPlaces((int) prec);
        return ret;
    }


    private static Float toFloat(Double d)
    {
        // Null and values NumericUtils treats as special both become null, which is how an unset
        // bound reaches storage and display.
        return NumericUtils.isNullOrSpecial(d) ? null : new Float(d.floatValue());
    }


    @Override
    protected ViewItem buildWidget(Screen screen)
    {
        LayoutContainer mainPanel = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        valueField = createValueField(screen, "", "NumericValue");
        valueField.setMandatory(isMandatory());

        ViewItem widget = valueField;


        mainPanel.addChild(widget);

        // The bound fields exist only for items that accept bounds; otherwise they stay null,
        // hence the null checks in the other methods.
        if (getEntity().isAcceptsBounds())
        {
            lowerBoundField = createValueField(screen, "Lower bound", "LowerBound");
            upperBoundField = createValueField(screen, "Upper bound", "UpperBound");

            mainPanel.addChild(lowerBoundField);
            mainPanel.addChild(upperBoundField);

            updateBoundFieldVisibility();
            // Re-evaluates visibility on each change to the value field, so the bounds appear once
            // a number is entered and hide when it is cleared.
            valueField.addDataListener(new FilterChangeListener()
            {
                @Override
                public void onFilterChanged(DataConnectComponent triggeringSpinner)
                {
                    updateBoundFieldVisibility();
                }
            });
        }

        return buildLayoutWithTitle(screen, mainPanel, getEntityNotes());
    }


    private void updateBoundFieldVisibility()
    {
        boolean newVal = hasNumericValue();
        if (lowerBoundField != null)
            lowerBoundField.setVisible(newVal);
        if (upperBoundField != null)
            upperBoundField.setVisible(newVal);
    }


    @Override
    public boolean isEditable()
    {
        return !NumericUtils.isNullOrSpecial(numericValue);
    }


    @Override
    public boolean isValid()
    {
        return isEditable();
    }


    @Override
    public void reset()
    {
        // The values are cleared before the fields reload from this object, so each field reads
        // back null and shows empty.
        numericValue = null;
        lowerBound = null;
        upperBound = null;
        if (lowerBoundField != null)
            lowerBoundField.loadChoiceFromSource();
        if (upperBoundField != null)
            upperBoundField.loadChoiceFromSource();
        valueField.loadChoiceFromSource();

        updateBoundFieldVisibility();
    }


    @Override
    public float getComponentValue()
    {
        return new Float(numericValue.doubleValue());
    }


    @Override
    public long getComparator()
    {
        return 4L;
    }


    @Override
    public SmartList<ReadCode> getComponentReadCodes()
    {
        return null;
    }


    @Override
    public boolean isEnabled()
    {
        // Checked only when both bounds are usable numbers, and equal bounds pass. For example,
        // lower 5 with upper 3 puts the message on the lower field and returns false.
        if (!NumericUtils.isNullOrSpecial(upperBound) && !NumericUtils.isNullOrSpecial(lowerBound) && upperBound < lowerBound)
        {
            lowerBoundField.setErrorText(Localizer.translateSimple("The lower bound must be less than (or equal to) the upper bound."));
            return false;
        }
        return true;
    }


    public Double getLowerBound()
    {
        return lowerBound;
    }


    public Double getNumericValue()
    {
        return numericValue;
    }


    public Double getUpperBound()
    {
        return upperBound;
    }


    public void setLowerBound(Double lowerBound)
    {
        this.lowerBound = lowerBound;
    }


    public void setNumericValue(Double numericValue)
    {
        this.numericValue = numericValue;
    }


    public void setUpperBound(Double upperBound)
    {
        this.upperBound = upperBound;
    }


    protected String getEntityNotes()
    {
        NumericItem entity = getEntity();
        return entity.getLabel();
    }


    public boolean hasNumericValue()
    {
        return !NumericUtils.isNullOrSpecial(numericValue);
    }


    @Override
    public void applyTo(Patient patient)
    {
        // The bounds pass through toFloat, so unset or special ones arrive as null. With
        // comparator 4 and no bounds, the item then stores comparator -1.
        float val = numericValue.floatValue();

        Float lb = toFloat(lowerBound);
        Float ub = toFloat(upperBound);

        getEntity().addNumericAttribute(getNotes(), patient, getDtEvent(), val, 4L, lb, ub);
    }


    @Override
    protected VitalObservation findObservation(SmartList<VitalObservation> data)
    {
        NumericItem entity = getEntity();
        VitalObservation observation = entity.findMatchingResult(data);
        if (observation != null)
        {
            // Any earlier value and bounds are cleared before the observation's score becomes the
            // new value.
            reset();

            numericValue = new Double(NumericUtils.toDouble(observation.getScore()));
        }

        return observation;
    }


    @Override
    protected String getValueText()
    {
        // Gives an empty string while no usable value is set; otherwise the value, bounds, units,
        // precision and comparator go to Diagnosis.formatValueRange.
        if (NumericUtils.isNullOrSpecial(numericValue))
            return "";
        Float nv = toFloat(numericValue);
        Float lb = toFloat(lowerBound);

        Float ub = toFloat(upperBound);

        String unit = getEntity().getUnits();
        long precision = getEntity().getPrecision();

        long comparator = getComparator();

        return Diagnosis.formatValueRange(nv, lb, ub, unit, precision, comparator);
    }


    @Override
    protected void showMessage(String message)
    {
        valueField.setHelperText(message);
    }


}
