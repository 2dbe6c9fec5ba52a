package app.clinical;

/**
 * A line chart of Y values against X values, drawn by the platform. Series are added with a
 * colour; bands mark ranges of Y behind the lines.
 *
 * @param <X> the type of the x values
 * @param <Y> the type of the y values
 */
public interface ChartView<X, Y> extends ViewItem
{
    void setSeries(SmartList<NamedList<X, Y>> seriesSet);

    void addSeries(String displayText, SmartList<Pair<X, Y>> seriesData, int lineColor, boolean isScatterPlot);

    /**
     * A band from yMin to yMax in the given colour, drawn behind the series.
     */
    void addPendingBand(Y yMin, Y yMax, int colour);

    /**
     * Removes the bands; the series stay.
     */
    void refresh();

    void clear();

    void zoomToRange(X xStart, X xEnd);

    void centerOn(X x, Y y);

    /**
     * Width and height in dp; -1 leaves a dimension to the layout.
     */
    void setPadding(int width, int height);

    void copyTo(ChartView<X, Y> view);

    void setBackgroundColour(Colour backgroundColour);

    void setForegroundColour(Colour foregroundColour);

    void setShouldHighlightFunction(Transformer2<Pair<X, Y>, Boolean> shouldHighlight);

    void setUnits(String units);

    void setXAxisFormatter(Transformer2<X, String> formatter);

    void setXAxisMax(X x);

    void setLegendEnabled(boolean enabled);
}
