/*
 * Shows a patient's readings of one measurement as a dated chart with optional centile, target and
 * range overlays. setMeasurements sorts the readings by event date and keeps the latest as
 * measurement; then updateHeader sets the captions and units, and renderChart rebuilds the chart.
 * renderChart plots the readings, adds centile curves when they fit the readings and adds target
 * points. It then loads the target range into lowerBound and upperBound and, if a range exists,
 * shades outside it and counts readings below, within and above it. createCopy carries this state,
 * counts included, into a new instance.
 */
package app.clinical;

import com.google.j2objc.annotations.AutoreleasePool;

public class GrowthChartScreen extends LabelledValueField<DateTime, Float> {
    public final static int BAR_COLOR = ColorUtil.rgb(0x00, 0xA2, 0xE8);

    private Diagnosis measurement = null;
    private float lowerBound = 0;
    private float upperBound = 0;
    /**
     * Stays -1 until countPointsByRange runs, which happens only when a target range exists.
     */
    private int belowCount = -1;
    private int withinCount = -1;
    private int aboveCount = -1;
    private String targetNote = "";


    public GrowthChartScreen(Screen screen) {
        super(screen, DateTime.class, Float.class);
    }

    @AutoreleasePool
    private void addCentileSeries(ChartView chart, SmartList<Diagnosis> measurements) {
        SmartList<CentileSeries> series = CentileSeries.load(Session.getBackgroundPatient(), measurement);

        // Without fitting curves the info note is cleared and no centile series is set.
        if (!isMatchingSeries(series, measurements)) {
            setInfo("");
            return;
        }

        chart.setSeries(series);

        String note = Localizer.translateSimple("The growth chart is different for boys and girls.\n" +
            "It displays additional gestation weeks for preterm infants, and the plotting would factor in gestational correction.\n" +
            "Details can be found at https://www.rcpch.ac.uk/resources/uk-who-growth-charts-0-4-years\n" +
            "If your baby was born prematurely, you can record this by adding a \"Length of gestation at birth\" " +
            "reading with a value below 37 weeks.\n" +
            "For example, if your baby is born 4 weeks early, the length of gestation would be 36 weeks.");
        setInfo(note);
    }

    private void addMeasurementPoint(SmartList<Pair<DateTime, Float>> series, Diagnosis measurement, DateTime dtMeasurement) {
        float value = measurement.getValue();
        Pair<DateTime, Float> point = new Pair<>(dtMeasurement, value);
        series.add(point);
    }
    /**
     * Checks if the series provided in {@link CentileSeries} a reasonable fit with the measurements
     *
     *
     * @param series - the growth charts to display
     * @param measurements - measurements for this measurement entity
     * @return true if appropriate to display; false if not appropriate
     */
    private boolean isMatchingSeries(SmartList<CentileSeries> series, SmartList<Diagnosis> measurements){
        if (SmartList.isNullOrEmpty(series) || SmartList.isNullOrEmpty(measurements)) {
            return false;
        }

        // Earliest and latest event dates of the readings; only the earliest is used.
        Pair<DateTime, DateTime> measurementDateRange = DateTime.rangeOf(SmartList.mapSized(measurements, AbstractEventLink.DT_EVENT_KEY_FUNCTION));

        // The second bound of the first series is its end date; curves are shown only when the
        // earliest reading comes before it.
        Pair<DateTime, DateTime> finalPoint = series.first().getBounds();
        DateTime lastBirthday = finalPoint.getSecond();
        return measurementDateRange.getFirst().isBefore(lastBirthday);
    }

    private void loadTargetRange() {
        // Reset first, so that a range or note from an earlier measurement never carries over when
        // neither source applies.
        lowerBound = 0;
        upperBound = 0;
        targetNote = "";

        Patient patient = Session.getForegroundPatient();
        // Bounds are looked up by the measurement's code on the foreground patient, while the
        // centile curves load for the background patient.
        PatientNumericBounds patientBounds = patient.findNumericBound(measurement.getCodeObject().getCode());
        NumberValidator validator = measurement.getNumberValidator();
        // Bounds recorded for this patient win over the validator's. The validator counts only
        // when it has both bounds; otherwise both stay 0 and hasRange is false.
        if (patientBounds != null) {
            lowerBound = patientBounds.getMinValue();
            upperBound = patientBounds.getMaxValue();
            targetNote = Localizer.formatObject("Defined by {0}", patientBounds.getEvent().getDoneByName());
        } else if (validator.hasLowerBound() && validator.hasUpperBound()) {
            lowerBound = validator.getLowerBound();
            upperBound = validator.getUpperBound();
        }
    }

    private void addTargetSeries(SmartList<Diagnosis> measurements, ChartView chart) {
        // After the sort in setMeasurements this is the earliest reading; its linked events supply
        // the target points.
        Diagnosis firstMeasurement =  measurements.first();
        SmartList<Pair<DateTime, Diagnosis>> pairs= PatientEventUtils.buildEventPairs(firstMeasurement);

        if (!SmartList.isNullOrEmpty(pairs)) {
            chart.addSeries("target", convertPairs(pairs), Colour.SLATE_BLUE.getValue(), false);
        }
    }


    private SmartList<Pair<DateTime, Float>> buildPoints(SmartList<Diagnosis> measurements) {
        SmartList<Pair<DateTime, Float>> data = new SmartList<>();

        for (int i = 0, size = measurements.size(); i < size; i++) {
            Diagnosis measurement = measurements.get(i);
            addMeasurementPoint(data, measurement, measurement.getDtEvent());
        }
        return data;
    }

    /**
     * Each point takes the pair's date, not the reading's own event date.
     */
    private SmartList<Pair<DateTime, Float>> convertPairs(SmartList<Pair<DateTime, Diagnosis>> pairs) {
        SmartList<Pair<DateTime, Float>> data = new SmartList<>();

        for (int i = 0, size = pairs.size(); i < size; i++) {
            Pair<DateTime, Diagnosis> measurementData = pairs.get(i);
            DateTime dtMeasurement = measurementData.getFirst();
            Diagnosis measurement = measurementData.getSecond();
            addMeasurementPoint(data, measurement, dtMeasurement);
        }
        return data;
    }

    private void renderChart(SmartList<Diagnosis> measurements) {
        ChartView chart = getValueWidget();
        // Cleared so that a new set of readings replaces the previous series instead of adding to
        // it.
        chart.clear();

        SmartList<Pair<DateTime, Float>> points = buildPoints(measurements);
        chart.addSeries("", points, Colour.PINK_RED.getValue(), true);
        addCentileSeries(chart, measurements);
        addTargetSeries(measurements, chart);

        loadTargetRange();
        // drawRanges refreshes the chart itself, so refresh is called here only when no range is
        // drawn.
        if (hasRange()) {
            drawRanges(lowerBound, upperBound, ColorUtil.RED);
            countPointsByRange(points);
        } else {
            chart.refresh();
        }
    }

    @Override
    protected void handleTitleIconClick() {
        String refUrl = measurement.getRefUrl();
        AppFacade.getController().launchApp(refUrl, null, true);
    }

    /**
     * Values equal to a bound count as within: with bounds 2 and 5, readings 1, 2, 5 and 6 give
     * one below, two within and one above.
     */
    public void countPointsByRange(SmartList<Pair<DateTime, Float>> points) {
        belowCount = 0;
        withinCount = 0;
        aboveCount = 0;

        for (int i = 0; i < points.size(); i++) {
            float value = points.get(i).getSecond();
            if (value < lowerBound) {
                belowCount++;
            } else if (value > upperBound) {
                aboveCount++;
            } else {
                withinCount++;
            }
        }
    }


    @Override
    public GrowthChartScreen createCopy(Screen screen) {
        GrowthChartScreen copy = new GrowthChartScreen(screen);
        copyTo(copy);
        copy.setMeasurement(measurement);
        copy.setLowerBound(lowerBound);
        copy.setUpperBound(upperBound);
        copy.setBelowCount(belowCount);
        copy.setWithinCount(withinCount);
        copy.setAboveCount(aboveCount);
        copy.setTargetNote(targetNote);
        return copy;
    }


    public int getAboveCount() {
        return aboveCount;
    }

    public int getBelowCount() {
        return belowCount;
    }

    public int getWithinCount() {
        return withinCount;
    }

    public Diagnosis getMeasurement() {
        return measurement;
    }

    public float getLowerBound() {
        return lowerBound;
    }

    public float getUpperBound() {
        return upperBound;
    }

    public String getTargetNote() {
        return targetNote;
    }

    /**
     * Bounds of 0 and 0 mean no range, so a true range of exactly zero to zero is not drawn.
     */
    public boolean hasRange() {
        return lowerBound != 0 || upperBound != 0;
    }

    public void updateHeader() {
        setValueText(measurement.getDisplayName());
        setFirstCaption(Localizer.formatObject("Latest reading: {0}", measurement.getValueRangeText()));

        String caption = "";
        // The target caption comes from the last linked event pair; it stays empty when there are
        // none.
        SmartList<Pair<DateTime, Diagnosis>> pairs = PatientEventUtils.buildEventPairs(measurement);
        if (!SmartList.isNullOrEmpty(pairs)) {
            Pair<DateTime, Diagnosis> lastMeasurement = pairs.peekLast();
            Diagnosis measurement = lastMeasurement.getSecond();
            caption = Localizer.formatObject("Current target: {0}", measurement.getValueRangeText());
        }
        setSecondCaption(caption);

        String units = measurement.getNumberValidator().getUnits();
        ChartView chartView = getValueWidget();
        chartView.setUnits(units);

        // The info icon appears only when a reference URL exists; handleTitleIconClick opens that
        // URL.
        if (!StringUtils.isNullOrEmpty(measurement.getRefUrl())) {
            setTitleIcon("info");
        } else {
            setTitleIcon("");
        }
    }

    public void setAboveCount(int aboveCount) {
        this.aboveCount = aboveCount;
    }

    public void setBelowCount(int belowCount) {
        this.belowCount = belowCount;
    }

    public void setWithinCount(int withinCount) {
        this.withinCount = withinCount;
    }

    public void setMeasurement(Diagnosis measurement) {
        this.measurement = measurement;
    }

    public void setUpperBound(float upperBound) {
        this.upperBound = upperBound;
    }

    public void setLowerBound(float lowerBound) {
        this.lowerBound = lowerBound;
    }

    public void setTargetNote(String targetNote) {
        this.targetNote = targetNote;
    }

    /**
     * Shades everything outside the range: one band runs from the lowest float up to lowerBound
     * and one from upperBound to the highest float.
     */
    public void drawRanges(float lowerBound, float upperBound, int color) {
        ChartView chartView = getValueWidget();
        chartView.refresh();

        // Add all values below the lower bound
        chartView.addPendingBand(-Float.MAX_VALUE, lowerBound, color);
        // Add all values above the upper bound
        chartView.addPendingBand(upperBound, Float.MAX_VALUE, color);
    }

    /**
     * Zooms to the last days before the chart's maximum date and centres on the midpoint. Days 30
     * shows max-30 to max, centred at max-15; the half is truncated, so 31 also centres at max-15.
     */
    public void addLimitLines(long days) {
        ChartView chartView = getValueWidget();

        DateTime maxDate = DateTime.getMaxDate();
        chartView.zoomToRange(DateTime.addDays(maxDate, -days), maxDate);
        chartView.centerOn(DateTime.addDays(maxDate, -days / 2), new Float(0f));

    }

    @Override
    protected ActionContainer createLayout(Screen screen) {
        ActionContainer layout = super.createLayout(screen);
        ChartView chartView = getValueWidget();
        chartView.setXAxisMax(DateTime.getMaxDate());
        // Readings dated in the future are plotted without highlight.
        chartView.setShouldHighlightFunction(
            new Transformer2<Pair<DateTime, Float>, Boolean>() {
                @Override
                public Boolean apply(Pair<DateTime, Float> arg) {
                    return !arg.getFirst().isFutureDate();
                }
        });
        return layout;
    }

    public void setMeasurements(SmartList<Diagnosis> measurements) {
        // The sort must come first: peekLast then gives the latest reading, and the first item
        // taken in addTargetSeries gives the earliest.
        measurements.sortBy(AbstractEventLink.DT_EVENT_SORT_KEY);
        measurement = measurements.peekLast();

        updateHeader();
        renderChart(measurements);
    }
}
