package app.clinical;

import java.util.ArrayList;

/**
 * A widget that represents a reading/calculation for a specific {@code ReadCode},
 * with a button to allow the value to be calculated from a set of child composite entries.
 *
 */
public final class CompositeReadingEntry extends AbstractCompoundWidget implements FilterChangeListener, Marker, Lockable
{
    /**
     * The calculated reading, or maximum value if unknown.
     */
    private double reading = Double.MAX_VALUE;

    /**
     * Determines whether clicking the "calculate 'icon'" will cause the value of the entry to be
     * calculated from its children.
     */
    private boolean calculate = false;

    /**
     * The code id for the reading.
     */
    private ReadCode code = null;

    /**
     * Generates a reading from a set of source reading values, if required.
     */
    private CodedValueCalculator calculator = null;

    /**
     * A set of {@code CompositeReadingEntry} widgets that may be used to calculate the reading. If
     * there are no child widgets, the reading cannot be calculated.
     */
    private SmartList<CompositeReadingEntry> children = new SmartList<CompositeReadingEntry>();

    /**
     * The widget bound to the {@code reading} value.
     */
    private NumericWidget numericEntry = null;

    /**
     * Click to refresh the {@code reading} value from the children.
     */
    private LabelledView calculateButton = null;

    /**
     * Holds the calculator icon and label. It is visible only when a calculator exists for the
     * code.
     */
    private LayoutContainer buttonRow = null;

    /**
     * Instantiates an enabled widget.
     *
     */
    public CompositeReadingEntry(Screen p, ReadCode code)
    {
        super(p);

        this.code = code;
        // May be null. In that case there are no child entries, and the button row stays hidden.
        calculator = CodedValueCalculator.forBmi(code);
        // Must run before the key is set on numericEntry, because createLayout is what creates
        // numericEntry.
        initLayout();
        String key = code.getCode();
        setShadowMapKey(key);
        // A key "K" gives "K_Entry" for the numeric widget.
        numericEntry.setShadowMapKey(key + "_Entry");
    }

    private void updateEnabledState()
    {
        // The number can be typed in only when it is not calculated from the children.
        numericEntry.setPxEnabled(!calculate);
    }

    private void updateVisibility()
    {
        buttonRow.setVisible(calculator != null);
        for (int i = 0; i < children.size(); i++)
        {
            // Children are shown only in calculate mode.
            children.get(i).setVisible(calculate);
        }
    }

    /**
     * If any child lacks a reading, this reading becomes unknown (Double.MAX_VALUE). Otherwise it
     * takes the calculator's result, or unknown if that is null. The view reloads in every case.
     */
    private void recalculate()
    {
        MultiValueMap<ReadCode, Double> sourcePairs = new MultiValueMap<>();
        for (int i = 0; i < children.size(); i++)
        {
            CompositeReadingEntry entry = children.get(i);
            if (!entry.hasReading())
            {
                setReading(Double.MAX_VALUE);
                numericEntry.loadChoiceFromSource();
                return;
            }
            sourcePairs.put(entry.getCode(), entry.getReading());
        }
        // Reset first, so that a null result leaves the sentinel rather than the previous value.
        reading = Double.MAX_VALUE;
        // Children exist only when a calculator does, so calculator is non-null here.
        Double value = calculator.calculate(sourcePairs);
        if (value != null)
        {
            reading = value;
        }
        numericEntry.loadChoiceFromSource();
    }

    /**
     * Each child is built the same way. Nesting therefore continues for as long as calculators are
     * found for the source codes.
     */
    private void addChildEntries(LayoutContainer content)
    {
        if (calculator == null)
        {
            return;
        }

        ArrayList<ReadCode> codes = calculator.getSourceItems();
        for (int i = 0; i < codes.size(); i++)
        {
            ReadCode code = codes.get(i);
            CompositeReadingEntry entry = new CompositeReadingEntry(getScreen(), code);
            content.addChild(entry);
            children.add(entry);
        }
    }

    private boolean containsEntry(DataConnectComponent entry)
    {
        for (int i = 0; i < children.size(); i++)
        {
            // Identity comparison: this matches only the children's own numeric widgets.
            if (children.get(i).getNumericEntry() == entry)
            {
                return true;
            }
        }
        return false;
    }

    private void saveReading(Patient activeMedication, Event e)
    {
        String caption = code.getCode();
        NumberValidator validator = code.getReadCodeObject();
        String unitLabel = validator.getUnitLabel();
        Long decimalCount = Long.valueOf(validator.getDecimalPlaces());
        // The reading is stored as a float, with the code's unit label and decimal places.
        Diagnosis.createAndLink(caption, null, activeMedication, e).setValueWithUnits(
                (float) reading, unitLabel, decimalCount);
    }

    /**
     * Called when a data source within the widget has changed its selection or entered a new
     * value but not necessarily committed the value.
     *
     */
    @Override
    public void onFilterChanged(DataConnectComponent c)
    {
        // The calculate button reloads readings. A change in a child's numeric entry recomputes
        // this reading. Anything else is logged as unrecognised.
        if (c == calculateButton)
        {
            refreshReading();
            updateViews();
        }
        else if (containsEntry(c))
        {
            recalculate();
        }
        else
        {
            SourcePropertyBinder.logUnrecognised(c);
        }
    }

    /**
     * Controls whether the reading should be calculated from its children.
     *
     */
    public boolean getCalculate()
    {
        return calculate;
    }

    /**
     * Gets the {@code ReadCode}.
     *
     */
    public ReadCode getCode()
    {
        return code;
    }

    /**
     * Gets the {@code NumericWidget}.
     *
     */
    public NumericWidget getNumericEntry()
    {
        return numericEntry;
    }

    /**
     * Gets the reading. If the reading has not been stored, the returned value is
     * {@code Double.MAX_VALUE}.
     *
     */
    public Double getReading()
    {
        return reading;
    }

    /**
     * Creates the layout.
     *
     */
    @Override
    protected ActionContainer createLayout(Screen s)
    {
        LayoutContainer composite = s.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        // Children are added before the numeric entry and the button row, so they come first in
        // the panel.
        addChildEntries(composite);

        numericEntry = new NumericWidget(s);
        numericEntry.setMandatory(true);
        // Binds to getReading and setReading on this object.
        numericEntry.setSourceProperty("Reading");
        numericEntry.setSourceObject(this);
        composite.addChild(numericEntry);

        buttonRow = s.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        IconWidget calculatorIcon = s.createImageButton("calculator", IconWidget.IconSize.MEDIUM,
                IconWidget.IconColour.PRIMARY);
        buttonRow.addAligned(calculatorIcon, LayoutContainer.Alignment.CENTRED);
        calculateButton = s.createLabelTx("");
        // Binds to getCalculate and setCalculate on this object.
        calculateButton.setSourceProperty("Calculate");
        calculateButton.setSourceObject(this);
        buttonRow.addAligned(calculateButton, LayoutContainer.Alignment.CENTRED);
        composite.addAligned(buttonRow, LayoutContainer.Alignment.END);

        return composite;
    }

    /**
     * Initialises the data connections.
     *
     */
    @Override
    public void init()
    {
        super.init();

        numericEntry.setNumericCode(code);
        registerListeners();
        // Visibility and enabled state are synced once here. Later changes need another call to
        // updateViews.
        updateViews();
    }

    /**
     * Closes the data connections.
     *
     */
    @Override
    public void uninit()
    {
        super.uninit();

        calculateButton.removeDataListener(this);

        for (int i = 0; i < children.size(); i++)
        {
            children.get(i).getNumericEntry().removeDataListener(this);
        }
    }

    /**
     * Registers data listeners.
     *
     */
    public void registerListeners()
    {
        calculateButton.addDataListener(this);

        for (int i = 0; i < children.size(); i++)
        {
            children.get(i).getNumericEntry().addDataListener(this);
        }
    }

    /**
     * Controls whether the reading should be calculated from its children.
     *
     */
    public void setCalculate(boolean c)
    {
        // Views are not updated here; call updateViews afterwards.
        calculate = c;
    }

    /**
     * Sets the reading value.
     *
     */
    public void setReading(Double reading)
    {
        // reading is a primitive double, so passing null throws NullPointerException.
        this.reading = reading;
    }

    /**
     * Resets the reading of this entry and of its children.
     */
    public void refreshReading()
    {
        // Nothing is reset unless every child reports a complete reading. Otherwise this reading
        // and, recursively, the children's are cleared.
        for (int i = 0; i < children.size(); i++)
        {
            if (!children.get(i).hasReading())
            {
                return;
            }
        }

        setReading(Double.MAX_VALUE);
        numericEntry.loadChoiceFromSource();

        for (int i = 0; i < children.size(); i++)
        {
            children.get(i).refreshReading();
        }
    }

    /**
     * Gets whether the widget is locked.
     */
    @Override
    public boolean isLocked()
    {
        return numericEntry.isLocked();
    }

    public boolean hasReading()
    {
        // Double.MAX_VALUE is the "no reading" sentinel. Any other value, including 0, counts as a
        // reading.
        return (reading != Double.MAX_VALUE);
    }

    /**
     * Saves the values entered for the entire entry hierarchy under this node.
     */
    public void saveChildren(Patient activeMedication, Event e)
    {
        // An entry without a reading saves nothing, and neither do its children.
        if (!hasReading())
        {
            return;
        }

        saveReading(activeMedication, e);
        // Children are saved only in calculate mode; outside it they are hidden.
        if (calculate)
        {
            for (int i = 0; i < children.size(); i++)
            {
                children.get(i).saveChildren(activeMedication, e);
            }
        }
    }

    public void updateViews()
    {
        updateVisibility();
        updateEnabledState();
    }
}
