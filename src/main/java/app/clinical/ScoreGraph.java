/*
 * Builds and paints a grid of a scoring group's item scores, with one column per outcome and one
 * row per band of items. create passes the data in through setters, then calls buildCells to fill
 * the shared stores keyed by (column, band). scores holds each result's vertical fraction in its
 * band, texts holds popup text, rowTexts holds note-only text per column, and secondaryScores
 * holds previous-score markers added through applySimilarScore and putMarker. paint reads these
 * stores and draws band labels at the left, previous and then current score lines and markers,
 * note crosses, the selected column's texts and a vertical selection line.
 */
package app.clinical;

import android.text.TextUtils;
import java.util.List;

/**
 * Draws the scores of a scoring group's items per outcome: one row per band
 * of items, one column per outcome.
 */
public class ScoreGraph implements CanvasPainter {

    private final static int GREY_COLOUR        = ColorUtil.GREY;
    private final static int STEEL_BLUE_COLOUR  = ColorUtil.STEEL_BLUE;
    /**
     * The faded colour that drawAll uses for previous scores, which are drawn before the current
     * ones in full steel blue.
     */
    private final static int LIGHT_BAND_COLOUR  = ColorUtil.withAlpha(STEEL_BLUE_COLOUR, 0.4f);

    private RecordItem                                                  scoringGroup           = null;
    private Reportable                                                  owner;
    private SmartList<SmartList<CodedItem>>                               bands                  = null;
    private String                                                      groupName              = null;
    private SmartList<String>                                            bandLabels             = null;
    /**
     * Current-score positions keyed by (column, band). Each value is the fraction of the band's
     * height measured from its top, and is 0.5 when values are hidden or the score falls outside
     * its range. A non-empty map makes hasData true.
     */
    private MultiValueMap<Pair<Integer, Integer>, Float>                    scores                 = new MultiValueMap<Pair<Integer, Integer>, Float>();
    /**
     * Previous-score positions, with the same keys and meaning as scores. It stays null until
     * putMarker adds the first one, and drawAll, drawSegments and drawPoints skip it while it is
     * null.
     */
    private MultiValueMap<Pair<Integer, Integer>, Float>                    secondaryScores        = null;
    /**
     * Popup text for each (column, band) cell, drawn only for the selected column by
     * drawSelectedRowText.
     */
    private MultiValueMap<Pair<Integer, Integer>, String>                   texts                  = new MultiValueMap<Pair<Integer, Integer>, String>();
    private SmartList<TaskStatusProvider>                               outcomeList            = null;
    private MultiValueMap<CodedItem, SmartList<RecordSectionProvider>>       itemScoreToRows        = null;
    private MultiValueMap<Observation, Observation>                         previousScores         = null;
    /**
     * Note-only text keyed by column alone. drawTexts draws a cross for each such column, and a
     * non-empty map alone is enough to make hasData true.
     */
    private MultiValueMap<Integer, String>                                  rowTexts               = new MultiValueMap<Integer, String>();
    private MultiValueMap<RecordSectionProvider, TaskStatusProvider>        itemOutcomes           = new MultiValueMap<RecordSectionProvider, TaskStatusProvider>();
    private MultiValueMap<RecordSectionProvider, Observation>               itemScoreValues        = new MultiValueMap<RecordSectionProvider, Observation>();
    /**
     * Selected x as a fraction of the plot width. -1 means nothing is selected, so neither the
     * selection line nor any popup text is drawn.
     */
    private float                                                       selectedRow            = -1;
    private boolean                                                     showValues             = false;
    private SmartList<Integer>                                           columnLabels           = new SmartList<Integer>();
    private int                                                         rowCount               = 0;
    private int                                                         columnCount            = 0;
    /**
     * Each column's x as a fraction of the plot width, indexed by column. create leaves this list
     * empty, so setPositions must supply one entry per column before paint.
     */
    private SmartList<Float>                                             positions              = new SmartList<Float>();
    /**
     * Height in pixels of one band. It scales every y that toPoint computes and the total height
     * that getHeight returns.
     */
    private float                                                       cellSize               = 8;

    /**
     * Each band from groupByKey becomes one row, so rowCount is the number of bands and
     * columnCount is the number of outcomes. Every setter must run before buildCells, because
     * buildCells reads the bands, the outcomes, the lookup maps and showValues, and bandLabels is
     * set only inside buildCells.
     */
    public static ScoreGraph create(Reportable owner, RecordItem scoringGroup, SmartList<TaskStatusProvider> outcomeList, MultiValueMap<CodedItem, SmartList<RecordSectionProvider>> itemScoreToRows, MultiValueMap<Observation, Observation> previousScores, MultiValueMap<RecordSectionProvider, TaskStatusProvider> itemOutcomes, MultiValueMap<RecordSectionProvider, Observation> itemScoreValues) {
        SmartList itemList = TimelineEvents.groupByKey(scoringGroup);
        SmartList<Integer> columnLabels = TimelineEvents.firstIds(itemList);
        // Scores are placed by value, and previous scores marked, only when the group is enabled;
        // otherwise every cell sits at mid-band.
        boolean showValues = scoringGroup.isEnabled();
        int rowCount = itemList.size();
        int columnCount = outcomeList.size();
        ScoreGraph graph = new ScoreGraph();

        graph.setBands(itemList);
        graph.setColumnLabels(columnLabels);
        graph.setShowValues(showValues);
        graph.setRowCount(rowCount);
        graph.setColumnCount(columnCount);
        graph.setOwner(owner);
        graph.setScoringGroup(scoringGroup);
        graph.setOutcomes(outcomeList);
        graph.setItemScores(itemScoreToRows);
        graph.setPreviousScores(previousScores);
        graph.setItemOutcomes(itemOutcomes);
        graph.setItemScoreValues(itemScoreValues);
        graph.buildCells();

        return graph;
    }

    /**
     * Adds at most one previous-score marker. Its row argument receives the outcome column index
     * from buildCells, and putMarker uses it as the key's first element. It returns without a
     * marker when there is no previous score or when no band can be found.
     */
    private void applySimilarScore(List<CodedItem> items, Observation score, int row, MultiValueMap<Observation, Observation> previousScores) {
        Observation previousScore = previousScores.get(score);
        if (previousScore == null) {
            return;
        }
        // Look for an existing item score equal to the previous score and mark it in this column.
        for (int i = 0; i < items.size(); i++) {
            CodedItem currentItem = items.get(i);
            SmartList<RecordSectionProvider> outcomes = itemScoreToRows.get(currentItem);
            // The first matching score found among any item's rows ends the whole method, so a
            // later match is never marked.
            for (int j = 0; j < SmartList.sizeOf(outcomes); j++) {
                RecordSectionProvider outcome = outcomes.get(j);
                Observation score_j = itemScoreValues.get(outcome);
                if (score_j != null && score_j.equals(previousScore)) {
                    float position = scorePosition(currentItem, previousScore);
                    putMarker(row, currentItem, position);
                    return;
                }
            }
        }
        // If none match, look up the item band for the previous score.
        CodedItem item = EscalationUtils.findBand(previousScore, score, scoringGroup.getScores());
        // Reached only when no recorded score matched; a missing band means no marker is drawn.
        if (item == null) {
            return;
        }
        float position = scorePosition(item, previousScore);
        putMarker(row, item, position);
    }

    /**
     * Walks every item of the scoring group and fills the cell at (column, band) for each of the
     * item's recorded outcomes that is one of the graph's columns. Items with no entry in
     * itemScoreToRows are skipped.
     */
    private void buildCells() {
        List items = scoringGroup.getScores();
        for (int j = 0; j < items.size(); j++) {
            CodedItem item = (CodedItem) items.get(j);

            SmartList<RecordSectionProvider> outcomes = itemScoreToRows.get(item);
            if (outcomes == null) {
                continue;
            }
            // Every cell for this item lands in this band's row.
            int i = bandIndexOf(item);

            for (int k = 0; k < outcomes.size(); k++) {
                RecordSectionProvider outcome = outcomes.get(k);
                int p = indexOfOutcome(outcome);
                if (p == -1) { // The outcome isn't among the graph's outcomes
                    continue;
                }

                // The outcome index comes first and the band second, matching the keys that the
                // draw methods build when they scan columns and bands.
                Pair<Integer, Integer> point = Pair.ofInts(p, i);
                Observation score = itemScoreValues.get(outcome);
                String returnText = outcome.getRqSection().getMessage();
                if (score instanceof NullNoteValue) {
                    // Note-only results are kept as text for the whole outcome.
                    String itemScoreText = score.getSummary();
                    returnText = StringUtils.joinWith(returnText, itemScoreText, "\n");
                    // The text is keyed by column only, so drawTexts places it at the column's
                    // vertical centre rather than in a band, and the result gets no score
                    // position.
                    rowTexts.put(p, returnText);
                } else {
                    // The cell text is the outcome message, then the score summary on a new line,
                    // then " / " and the previous score's summary. For example, message M, summary
                    // S and previous P give M, a newline, then "S / P".
                    String scoreSummary = TimelineEvents.outputText(score, item);
                    returnText = StringUtils.joinWith(returnText, scoreSummary, "\n");
                    Observation previous = previousScores.get(score);
                    if (previous != null) {
                        String previousSummary = TimelineEvents.outputText(previous, null);
                        returnText = StringUtils.joinWith(returnText, previousSummary, " / ");
                    }

                    // When two outcomes share a cell, both texts are kept, separated by a blank
                    // line; an identical text is not doubled.
                    String existText = texts.get(point);
                    if (existText != null && !returnText.equals(existText)) {
                        returnText = StringUtils.joinWith(existText, returnText, "\n\n");
                    }

                    // Mark results that carry a note.
                    if (TimelineEvents.hasNoteText(score)) {
                        returnText = TextUtils.concat(returnText, "*").toString();
                    }
                    texts.put(point, returnText);

                    // Mark the cell; its position within the band follows the score when values are shown.
                    float position = 0.5f;
                    if (showValues && score != null) {
                        position = scorePosition(item, score);
                        // Previous-score markers are placed only on this path, so secondaryScores
                        // stays null whenever values are hidden.
                        applySimilarScore(items, score, p, previousScores);
                    }
                    scores.put(point, position);
                }

            }
        }
        // The labels follow band order, one per row, which drawLabels relies on when it steps down
        // by cellSize.
        bandLabels = TimelineEvents.keyNames(bands);
    }

    /**
     * Finds the column for an outcome row: it looks up the row's outcome in itemOutcomes and
     * returns its position in outcomeList, or -1 when the outcome is absent.
     */
    private int indexOfOutcome(RecordSectionProvider score) {
        TaskStatusProvider outcome = itemOutcomes.get(score);
        return outcomeList.indexOf(outcome);
    }

    /**
     * A linear search that returns the first band containing the item, or -1 after logging a
     * warning.
     */
    private int bandIndexOf(CodedItem item) {
        int count = bands.size();
        for (int i = 0; i < count; i++) {
            SmartList<CodedItem> band = bands.get(i);
            if (band.contains(item)) {
                return i;
            }
        }
        Logger.logWarning("Asked to find a row for an itemScore that isn't in our bands vector.");
        return -1;
    }

    /**
     * For each column, finds the first band with a current score and pairs that point with every
     * later band in the same column that has a previous score. For example, a current score in
     * band 1 with previous scores in bands 2 and 4 gives two segments, both starting at band 1's
     * point. A previous score in band 0 or 1 gives none.
     */
    private SmartList<Pair<FloatPoint, FloatPoint>> buildSegments(PixelRect bounding) {
        SmartList<Pair<FloatPoint, FloatPoint>> segments = new SmartList<Pair<FloatPoint, FloatPoint>>();
        // One key object is mutated for every lookup, so it must never be kept as a map key.
        Pair<Integer, Integer> point = Pair.ofInts(0, 0);
        for (int column = 0; column < columnCount; column++) {
            FloatPoint first = null;
            for (int band = 0; band < rowCount; band++) {
                point.setBothInts(column, band);
                if (first == null) {
                    if (hasValueAt(point, scores)) {
                        first = toPoint(point, bounding, scores);
                    }
                } else {
                    if (hasValueAt(point, secondaryScores)) {
                        FloatPoint second = toPoint(point, bounding, secondaryScores);
                        Pair<FloatPoint, FloatPoint> segment = new Pair(first, second);
                        segments.add(segment);
                    }
                }
            }
        }
        return segments;
    }

    /**
     * Takes the top-most band that has a value in each column, giving at most one point per column
     * in column order. drawPoints joins these points into a polyline across the columns.
     */
    private SmartList<FloatPoint> collectPoints(MultiValueMap<Pair<Integer, Integer>, Float> inputScores, PixelRect bounding) {
        SmartList<FloatPoint> points = new SmartList<FloatPoint>();
        Pair<Integer, Integer> point = Pair.ofInts(0, 0);
        for (int column = 0; column < columnCount; column++) {
            boolean first = false;
            for (int band = 0; band < rowCount; band++) {
                if (!first) {
                    point.setBothInts(column, band);
                    if (inputScores.containsKey(point)) {
                        points.add(toPoint(point, bounding, inputScores));
                        first = true;
                    }
                }
            }
        }
        return points;
    }

    /**
     * x comes from columnX, and y is the band's top plus the stored fraction of a band. With
     * cellSize 8, band 2 and fraction 0.6, y = top + 16 + 4.8 = top + 20.8. The map must hold a
     * value at point.
     */
    private FloatPoint toPoint(Pair<Integer, Integer> point, PixelRect bounds, MultiValueMap<Pair<Integer, Integer>, Float> sourceScores) {
        float x = columnX(bounds, point.getFirstInt());
        float y = bounds.getY() + ((point.getSecondInt() * cellSize) + ((float) sourceScores.get(point) * cellSize));
        return new FloatPoint(x, y);
    }

    /**
     * Converts a score to a fraction of its item's band, with the minimum taken from the item's
     * weight and the maximum from its max value.
     */
    private float scorePosition(CodedItem item, Observation score) {
        float scoreValue = score.getValue();

        float minValue = item.getWeight();

        float maxValue = item.getMaxValue();

        // Higher scores are drawn nearer the top of the band.
        float drawY = 1 - ((scoreValue - minValue) / (maxValue - minValue));

        // Values outside the item's range are centred.
        if (!(drawY > 0 && drawY < 1)) {
            // The edges 0 and 1 also count as outside, so a score exactly at the minimum or
            // maximum is centred. An equal minimum and maximum divides by zero and gives NaN or
            // infinity, which also ends up here.
            drawY = 0.5f;
        }

        return drawY;
    }

    /**
     * Scales the column's stored fraction to the plot width. For example, fraction 0.25 on a
     * 400-pixel-wide plot starting at x = 55 gives x = 155.
     */
    private float columnX(PixelRect bounds, int column) {
        float x = positions.floatAt(column);
        float boundsWidth = bounds.getWidth();
        float x2 = bounds.getX() + (x * boundsWidth);
        return x2;
    }

    /**
     * Draws one label per band, stepping down by cellSize so that each label lines up with its
     * row. The label box is 50 pixels wide, which fits inside the 55 pixels that paint later
     * shifts the plot right by.
     */
    private void drawLabels(GraphicsSink graphics, PixelRect bounds) {
        PixelRect labelPixelRect = bounds.copy();
        labelPixelRect.setHeight(cellSize);
        labelPixelRect.setWidth(50);
        labelPixelRect.adjustLeft(-2);

        for (int j = 0; j < bandLabels.size(); j++) {
            String label = bandLabels.get(j);
            TextLayout.drawText(graphics, label, labelPixelRect, ColorUtil.HINT_BLACK, 12, false, TextLayout.TextAlignment.LEFT);
            labelPixelRect.moveY(cellSize);
        }
    }

    /**
     * Reads columnLabels by row index for every one of the rowCount rows, so columnLabels needs at
     * least rowCount entries.
     */
    private void drawColumnHeaders(GraphicsSink graphics, PixelRect bounds) {
        PixelRect labelRect = bounds.copy();
        labelRect.setHeight(cellSize);
        for (int row = 0; row < rowCount; row++) {
            int labelID = columnLabels.intAt(row);
            graphics.setStroke(labelID, labelRect);
            labelRect.moveY(cellSize);
        }
        graphics.setOpacity(GREY_COLOUR, bounds);
    }

    /**
     * Draws nothing when values are hidden or the map is null. Otherwise it joins the top-most
     * point of each column into one open polyline 3 pixels wide.
     */
    private void drawPoints(GraphicsSink graphics, MultiValueMap<Pair<Integer, Integer>, Float> sourceScores, int colour, PixelRect bounds) {
        if (!showValues || sourceScores == null) {
            return;
        }
        SmartList<FloatPoint> points = collectPoints(sourceScores, bounds);
        boolean closePath = false;
        float strokeWidth = 3;
        TextLayout.drawPolyline(graphics, points, closePath, colour, strokeWidth);
    }

    /**
     * Applies the same guards as drawPoints, but draws the separate current-to-previous segments
     * from buildSegments instead of a single polyline.
     */
    private void drawSegments(GraphicsSink graphics, int colour, PixelRect bounds) {
        if (!showValues || secondaryScores == null) {
            return;
        }

        SmartList<Pair<FloatPoint, FloatPoint>> segments = buildSegments(bounds);
        boolean isLine = true;
        float strokeWidth = 3;
        TextLayout.drawSegments(graphics, segments, isLine, colour, strokeWidth);
    }

    /**
     * selectedRow is a fraction of the plot width, so 0.5 draws the line at the horizontal middle.
     * The line runs down from the top by drawHeight, which paint passes in as the graph's height.
     */
    private void drawSelectedLine(GraphicsSink graphics, PixelRect bounds, float drawHeight) {
        if (selectedRow > -1) {
            float x = bounds.getX() + (bounds.getWidth() * selectedRow);

            FloatPoint topLeft = bounds.getTopLeft();
            FloatPoint bottomRight = topLeft.copy();

            topLeft.setX(x);
            bottomRight.setX(x);
            bottomRight.offsetY(drawHeight);

            int lineColor = ColorUtil.HINT_BLACK;
            float lineWidth = 1;
            graphics.drawCurve(lineColor, topLeft, bottomRight, null, lineWidth);
        }
    }

    /**
     * Fills a 3 × 3 square centred on every cell that has a value, scanning every column and band.
     */
    private void drawMarkers(GraphicsSink graphics, PixelRect bounds, MultiValueMap<Pair<Integer, Integer>, Float> sourceScores, int colour) {
        Pair<Integer, Integer> point = Pair.ofInts(0, 0);
        for (int col = 0; col < columnCount; col++) {
            for (int row = 0; row < rowCount; row++) {
                point.setBothInts(col, row);
                if (sourceScores.containsKey(point)) {
                    FloatPoint centerPoint = toPoint(point, bounds, sourceScores);
                    float markerSize = 3;
                    PixelRect targetRect = PixelRect.fromCenter(centerPoint, markerSize, markerSize);
                    graphics.setFill(colour, targetRect);
                }
            }
        }
    }

    /**
     * Draws a small cross at the vertical centre of each column that has note-only text.
     */
    private void drawTexts(GraphicsSink graphics, PixelRect bounds) {
        for (int column = 0; column < columnCount; column += 1) {
            String text = rowTexts.get(column);
            if (text != null) {
                float x = columnX(bounds, column);
                float y = bounds.getCenterY();

                // Marks outcomes that have a note-only result.
                TextLayout.drawCross(graphics, x, y, 6, STEEL_BLUE_COLOUR, 1);
            }
        }
    }

    /**
     * indexAt converts the selected fraction into a column index, and an index of -1 or less draws
     * nothing. Each cell text is placed beside that cell's point in sourceScores, which works for
     * scores because buildCells puts the text and the position under the same key.
     */
    private void drawSelectedRowText(GraphicsSink graphics, PixelRect bounds, MultiValueMap<Pair<Integer, Integer>, Float> sourceScores) {
        int selectedIndex = TimelineDrawable.indexAt(selectedRow, positions);

        if (selectedIndex > -1) {
            Pair<Integer, Integer> index = Pair.ofInts(0, 0);

            // Texts of the selected outcome's cells
            for (int row = 0; row < rowCount; row++) {
                index.setBothInts(selectedIndex, row);
                String text = texts.get(index);

                if (text != null) {
                    FloatPoint point = toPoint(index, bounds, sourceScores);
                    int textColor = ColorUtil.HINT_BLACK;
                    float textSize = 10.0f;
                    float boxOffset = 3f;
                    TextLayout.drawTextBeside(graphics, text, bounds, TimelineDrawable.highlightColour, textColor, textSize, false, point, boxOffset);
                }
            }

            // Note text of the selected outcome
            String text = rowTexts.get(selectedIndex);
            if (text != null) {
                float x = columnX(bounds, selectedIndex);
                float y = bounds.getCenterY();
                FloatPoint point = new FloatPoint(x, y);

                int textColor = ColorUtil.HINT_BLACK;
                float textSize = 10.0f;
                float boxOffset = 3f;
                TextLayout.drawTextBeside(graphics, text, bounds, TimelineDrawable.highlightColour, textColor, textSize, false, point, boxOffset);
            }
        }
    }

    /**
     * Previous scores are drawn first in the faded colour, so the current scores in steel blue are
     * painted over them. The selected column's texts come last, so they cover both.
     */
    private void drawAll(GraphicsSink graphics, PixelRect pixels) {
        if (secondaryScores != null) {
            int color = LIGHT_BAND_COLOUR;
            drawSegments(graphics, color, pixels);
            drawPoints(graphics, secondaryScores, color, pixels);
            drawMarkers(graphics, pixels, secondaryScores, color);
        }

        MultiValueMap<Pair<Integer, Integer>, Float> sourceScores = scores;
        int color = STEEL_BLUE_COLOUR;
        drawPoints(graphics, sourceScores, color, pixels);
        drawMarkers(graphics, pixels, scores, color);

        drawSelectedRowText(graphics, pixels, scores);
    }

    public void setBands(SmartList<SmartList<CodedItem>> bands) {
        this.bands = bands;
    }

    public void setCellSize(float cellSize) {
        this.cellSize = cellSize;
    }

    public void setColumnLabels(SmartList<Integer> columnLabels) {
        this.columnLabels = columnLabels;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public void setPositions(SmartList<Float> positions) {
        this.positions = positions;
    }

    public void setItemScoreValues(MultiValueMap<RecordSectionProvider, Observation> itemScoreValues) {
        this.itemScoreValues = itemScoreValues;
    }

    public void setItemOutcomes(MultiValueMap<RecordSectionProvider, TaskStatusProvider> itemOutcomes) {
        this.itemOutcomes = itemOutcomes;
    }

    public void setShowValues(boolean showValues) {
        this.showValues = showValues;
    }

    public void setSelectedRow(float selectedRow) {
        this.selectedRow = selectedRow;
    }

    public void setOutcomes(SmartList<TaskStatusProvider> outcomeList) {
        this.outcomeList = outcomeList;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public void setItemScores(MultiValueMap<CodedItem, SmartList<RecordSectionProvider>> itemScoreToRows) {
        this.itemScoreToRows = itemScoreToRows;
    }

    public void setOwner(Reportable owner) {
        this.owner = owner;
    }

    public void setScoringGroup(RecordItem scoringGroup) {
        this.scoringGroup = scoringGroup;
    }

    public void setPreviousScores(MultiValueMap<Observation, Observation> previousScores) {
        this.previousScores = previousScores;
    }

    /**
     * The height is one cellSize per band, so 5 bands × 8 gives 40. With no data it reserves 16
     * pixels for the no-data line.
     */
    @Override
    public float getHeight() {
        if (!hasData()) {
            return 16f;
        }
        return rowCount * cellSize;
    }

    @Override
    public float getWidth() {
        return 0;
    }

    /**
     * Sets the height to getHeight, then draws the no-data message and stops if there is nothing
     * to show. Otherwise headers and labels use the full width, and the plot area is then moved 55
     * pixels right and narrowed by 60, leaving a 5-pixel margin on the right. All later drawing
     * uses this narrower area.
     */
    @Override
    public void paint(GraphicsSink graphics, PixelRect pixels) {
        PixelRect bounds = pixels.copy();
        float height = getHeight();
        bounds.setHeight(height);
        if (!hasData()) {
            int color = ColorUtil.HINT_BLACK;
            float textSize = 10;
            String text = Localizer.formatObject("No data for {0}", getScoringGroupName());
            TextLayout.drawText(graphics, text, bounds, color, textSize, false, TextLayout.TextAlignment.LEFT);
            return;
        }

        drawColumnHeaders(graphics, bounds);

        drawLabels(graphics, bounds);
        bounds.moveX(55);
        bounds.growWidth(-60);

        drawAll(graphics, bounds);

        drawTexts(graphics, bounds);

        drawSelectedLine(graphics, bounds, height);
    }

    /**
     * Stores a previous-score marker at (x, band of item) with fraction y, creating
     * secondaryScores on first use. An item in no band gets band -1, which no draw loop visits.
     */
    public void putMarker(int x, CodedItem item, float y) {
        Pair<Integer, Integer> p = Pair.ofInts(x, bandIndexOf(item));
        if (secondaryScores == null) {
            secondaryScores = new MultiValueMap<Pair<Integer, Integer>, Float>();
        }
        secondaryScores.put(p, y);
    }

    /**
     * Reads the name once and caches it; a later change to the group's name is not picked up.
     */
    public String getScoringGroupName() {
        if (groupName == null) {
            groupName = scoringGroup.getName();
        }
        return groupName;
    }

    /**
     * True when there is at least one positioned score or one note-only text; otherwise paint and
     * getHeight use the no-data layout.
     */
    public boolean hasData() {
        return scores.size() > 0 || rowTexts.size() > 0;
    }

    /**
     * Any non-null value counts, including a position of 0.
     */
    public boolean hasValueAt(Pair<Integer, Integer> point, MultiValueMap<Pair<Integer, Integer>, ?> scores) {
        Object value = scores.get(point);
        return value != null;
    }

}
