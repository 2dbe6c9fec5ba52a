/*
 * Lays out and paints a chart of timed items, with one 36-pixel column per item and one 24-pixel
 * row per band, in one of three modes: date/time, score per record item, or total. createViews
 * sorts and optionally trims the items, then builds a date grid, one score grid per record item,
 * and a total grid unless the context is table-less. For score grids, computeCellLabels fills
 * cellLabels and flagLabels, keyed by (item index, band index). draw then paints grid lines, then
 * flag and cell text with connecting segments, then row headers. buildItemCells separately pairs
 * each observation with the bands it falls into.
 */
package app.clinical;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ScoreGrid {

    private Reportable context;
    /**
     * One value per grid row; drawGridLines passes entry i to setStroke for row i, so the list
     * needs at least rowCount entries.
     */
    private SmartList<Integer> columnIndexes = new SmartList<Integer>();
    private int rowCount = 0;
    /**
     * Drawn width in columns, kept at least 10 by configureSize. groupCount is the real item
     * count, and it is what the drawing loops visit.
     */
    private int columnCount = 0;
    private int groupCount = 0;
    /**
     * Holds DB_DATE_COLUMN, DB_SCORE_COLUMN or DB_TOT_COLUMN; getCellText, getColumnTitles and
     * getTitle branch on it.
     */
    private int mode = DB_SCORE_COLUMN;
    private RecordItem scoreSource = null;
    private boolean showLabels = false;
    private SmartList<SmartList<CodedItem>> scoreBands = null;
    /**
     * Cell text keyed by (item index, band index), built by computeCellLabels. A trailing asterisk
     * marks that a contributing observation had note text.
     */
    private MultiValueMap<Pair<Integer, Integer>, String> cellLabels = new MultiValueMap<Pair<Integer, Integer>, String>();
    /**
     * Stays null until addFlagLabel first runs; drawAllLabels and drawFlagLabels skip the flag
     * layer while it is null.
     */
    private MultiValueMap<Pair<Integer, Integer>, String> flagLabels = null;
    private List<TaskStatusProvider> rowItems = null;
    private MultiValueMap<CodedItem, SmartList<RecordSectionProvider>> itemResponses = null;
    private MultiValueMap<Observation, Observation> relatedItems = null;
    /**
     * Item indexes whose backing observation has a non-empty summary. hasCellValue treats every
     * cell in those columns as empty, so they get no connector or flag segments, though drawCells
     * still prints their text.
     */
    private ExtendedHashSet<Integer> hiddenColumns = new ExtendedHashSet<Integer>();
    /**
     * Item indexes of DateCodedValue items. Only computeCellLabels fills it, so only score grids
     * draw row headers.
     */
    private SmartList<Integer> labelColumns = new SmartList<Integer>();
    private MultiValueMap<RecordSectionProvider, TaskStatusProvider> responseItemMap = new MultiValueMap<RecordSectionProvider, TaskStatusProvider>();
    private MultiValueMap<RecordSectionProvider, Observation> responseAnswerMap = new MultiValueMap<RecordSectionProvider, Observation>();

    private String getItemTitle(int rowIndex) {
        TaskStatusProvider item = rowItems.get(rowIndex);
        if (item == null) {
            return "";
        }
        return item.getMessage();
    }

    /**
     * Row 0 of a date grid shows the item's start time as long text and row 1 as display text.
     * Items without a start time show nothing.
     */
    private String getItemSubtitle(int rowIndex) {
        DateTime data = getItemData(rowIndex);
        if (data == null) {
            return "";
        }
        return data.toLongText();
    }

    private String getItemDateText(int rowIndex) {
        DateTime data = getItemData(rowIndex);
        if (data == null) {
            return "";
        }
        return data.toDisplayText();
    }

    private DateTime getItemData(int rowIndex) {
        TaskStatusProvider item = rowItems.get(rowIndex);
        if (item == null) {
            return null;
        }
        return item.getStartTime();
    }

    /**
     * Reads the item index from the pair's first value. Date grids ignore labels and choose long
     * or display text by the second value; score grids look the pair up in labels; total grids
     * show the item's message. An unknown mode is logged and yields an empty string.
     */
    private String getCellText(Pair<Integer, Integer> xy, MultiValueMap<Pair<Integer, Integer>, String> labels) {
        int rowIndex = xy.getFirstInt();
        if (mode == DB_DATE_COLUMN) {
            int index = xy.getSecondInt();
            if (index == 0) {
                return getItemSubtitle(rowIndex);
            }
            return getItemDateText(rowIndex);
        } else if (mode == DB_SCORE_COLUMN) {
            String text = labels.get(xy);
            if (text == null) {
                return "";
            }
            return text;
        } else if (mode == DB_TOT_COLUMN) {
            return getItemTitle(rowIndex);
        }
        Logger.logWarning("Unhandled mode: " + mode);
        return "";
    }

    private void drawGridLines(GraphicsSink sink, PixelRect viewRect) {
        PixelRect rect = viewRect.copy();
        rect.setHeight(24f);

        // Passes each row's columnIndexes entry with a 24-pixel band that moves down one row per
        // step, before any lines are drawn over it.
        for (int i = 0; i < rowCount; ++i) {
            sink.setStroke(columnIndexes.intAt(i), rect);
            rect.moveY(24f);
        }

        sink.setOpacity(ROW_PEN, viewRect);

        // Draw the horizontal row lines
        float x = viewRect.getX();
        float y = viewRect.getY() + 24f;
        float right = x + viewRect.getWidth();
        FloatPoint p1 = new FloatPoint(x, y);
        FloatPoint p2 = new FloatPoint(right, y);

        // rowCount - 1 horizontal lines separate the rows, and the outer edges are not drawn. With
        // 3 rows the lines sit 24 and 48 pixels below the top.
        for (int i = 0; i < rowCount - 1; ++i) {
            sink.drawCurve(ROW_PEN, p1, p2, null, 1f);
            p1.offsetY(24f);
            p2.offsetY(24f);
        }

        // Draw the vertical column lines
        x  = viewRect.getX() + 36f;
        y = viewRect.getY();
        float bottom = y + viewRect.getHeight();
        p1 = new FloatPoint(x, y);
        p2 = new FloatPoint(x, bottom);

        // Likewise, columnCount - 1 vertical lines at 36-pixel steps, covering the padded empty
        // columns too.
        for (int i = 0; i < columnCount - 1; ++i) {
            sink.drawCurve(ROW_PEN, p1, p2, null, 1f);
            p1.offsetX(36f);
            p2.offsetX(36f);
        }
    }

    /**
     * Joins consecutive label segments: each result runs from the end of segment i to the start of
     * segment i+1. So n label segments give n - 1 connectors, and fewer than two give none.
     */
    private SmartList<Pair<FloatPoint, FloatPoint>> buildSegments(SmartList<Pair<FloatPoint, FloatPoint>> internal) {
        SmartList<Pair<FloatPoint, FloatPoint>> segments = new SmartList<Pair<FloatPoint, FloatPoint>>();
        if (internal.size() == 0) {
            return segments;
        }
        int i = 0;
        int length = internal.size() - 1;
        while (i < length) {
            FloatPoint start = (FloatPoint) ((Pair) internal.get(i)).getSecond();
            FloatPoint end = (FloatPoint) ((Pair) internal.get(i + 1)).getFirst();
            segments.add(new Pair(start, end));
            i++;
        }
        return segments;
    }

    private PixelRect cellBounds(int columnIndex, int rowIndex, PixelRect along) {
        int x = (int) along.getX();
        int y = (int) along.getY();
        int column_width = 36;
        int row_height = 24;

        // Cells are inset by one pixel on the top and left and shrunk by one, which leaves the
        // grid lines visible. Column 2, row 1 from origin (0,0) gives (73, 25, 35, 23).
        return new PixelRect(x + (columnIndex * column_width) + 1, y + (rowIndex * row_height) + 1, column_width - 1, row_height - 1);
    }

    private PixelRect cellBoundsFor(Pair<Integer, Integer> xy, PixelRect along) {
        // The pair's first value is the item index and picks the column; the second is the band
        // index and picks the row.
        int rowIndex = xy.getSecondInt();
        int columnIndex = xy.getFirstInt();
        return cellBounds(columnIndex, rowIndex, along);
    }

    /**
     * A cell counts only when labels holds a non-null entry (an empty string included) and its
     * item column is not hidden.
     */
    public boolean hasCellValue(Pair<Integer, Integer> xy, MultiValueMap<Pair<Integer, Integer>, String> labels) {
        String text = labels.get(xy);
        Integer columnIndex = xy.getFirst();
        return (text != null) && (!hiddenColumns.contains(columnIndex));
    }

    private SmartList<Pair<FloatPoint, FloatPoint>> buildLabelSegments(MultiValueMap<Pair<Integer, Integer>, String> labels, PixelRect along) {
        SmartList<Pair<FloatPoint, FloatPoint>> internal = new SmartList<Pair<FloatPoint, FloatPoint>>();
        Pair<Integer, Integer> xy = Pair.ofInts(0, 0);
        // For each item column only the first row with a value contributes a segment; the done
        // flag ignores later rows. A column with values in rows 1 and 3 yields one segment, from
        // row 1.
        for (int x = 0; x < groupCount; x++) {
            boolean done = false;
            for (int y = 0; y < rowCount; y++) {
                if (!done) {
                    xy.setBothInts(x, y);
                    PixelRect cell_bounds = cellBoundsFor(xy, along);
                    if (hasCellValue(xy, labels)) {
                        String text = labels.get(xy);
                        Pair<FloatPoint, FloatPoint> segment = textBounds(text, cell_bounds);
                        internal.add(segment);
                        done = true;
                    }
                }
            }
        }
        return internal;
    }

    private Pair<FloatPoint, FloatPoint> textBounds(String text, PixelRect cellBounds) {
        int textLength = text.length();
        int padding = 2;
        // Insets shrink as text grows, so the connector stops short of the text: 10 pixels for one
        // character, 6 for two, 2 otherwise, all at the cell's vertical centre. A one-character
        // label in a cell spanning x 37 to 72 gives a segment from 47 to 62.
        if (textLength == 1) {
            padding = 10;
        } else if (textLength == 2) {
            padding = 6;
        }

        float y = cellBounds.getCenterY();
        float x = cellBounds.getX();
        float right = cellBounds.getRight();
        FloatPoint start = new FloatPoint(x + (float) padding, y);
        FloatPoint end = new FloatPoint(right - (float) padding, y);

        return new Pair(start, end);
    }

    private void drawCellLabels(GraphicsSink sink, MultiValueMap<Pair<Integer, Integer>, String> labels, int pen, PixelRect along) {
        if (showLabels && labels != null) {
            SmartList<Pair<FloatPoint, FloatPoint>> internal = buildLabelSegments(labels, along);
            SmartList<Pair<FloatPoint, FloatPoint>> segments = buildSegments(internal);
            TextLayout.drawSegments(sink, segments, false, pen, 1.5f);
        }
    }

    private SmartList<Pair<FloatPoint, FloatPoint>> buildFlagSegments(PixelRect along) {
        SmartList<Pair<FloatPoint, FloatPoint>> internal = new SmartList<Pair<FloatPoint, FloatPoint>>();
        Pair<Integer, Integer> xy = Pair.ofInts(0, 0);
        // Per item column, the first cell holding a cell label sets a point 2 pixels above its
        // bottom centre. Each later row with a flag label adds a vertical segment from that point
        // to 2 pixels below its own top centre, so several flags in one column share one start.
        for (int x = 0; x < groupCount; x++) {
            FloatPoint top = null;
            for (int y = 0; y < rowCount; y++) {
                xy.setBothInts(x, y);
                PixelRect cell_bounds = cellBoundsFor(xy, along);
                if (top == null) {
                    if (hasCellValue(xy, cellLabels)) {
                        float px = cell_bounds.getCenterX();
                        float py = cell_bounds.getBottom() - 2f;
                        top = new FloatPoint(px, py);
                    }
                } else {
                    if (hasCellValue(xy, flagLabels)) {
                        float px = cell_bounds.getCenterX();
                        float py = cell_bounds.getY() + 2f;
                        FloatPoint bottom = new FloatPoint(px, py);
                        internal.add(new Pair(top, bottom));
                    }
                }
            }
        }
        return internal;
    }

    private void drawFlagLabels(GraphicsSink sink, int pen, PixelRect along) {
        if (showLabels && flagLabels != null) {
            SmartList<Pair<FloatPoint, FloatPoint>> segments = buildFlagSegments(along);
            TextLayout.drawSegments(sink, segments, true, pen, 1.5f);
        }
    }

    private void drawRowHeaders(GraphicsSink sink, PixelRect along) {
        // Each header spans the item's column over the full grid height, filled using the item's
        // code. When that area is taller than wide, setScale(-90.0) and rotate turn the text, and
        // setScale(90.0) undoes the turn before the next header.
        for (int i = 0; i < labelColumns.size(); i++) {
            int x = labelColumns.intAt(i);
            PixelRect cell_bounds = cellBounds(x, 0, along);
            cell_bounds.setHeight((along.getHeight() - 1));
            // labelColumns holds only indexes of DateCodedValue items, so this cast holds for
            // every entry computeCellLabels added.
            DateCodedValue item = (DateCodedValue) rowItems.get(x);
            String text = item.getLabel();

            sink.setStroke(item.getCode(), cell_bounds);

            boolean is_tall = cell_bounds.isTall();
            if (is_tall) {
                sink.setScale(-90.0);
                cell_bounds.rotate();
            }

            TextLayout.drawText(sink, text, cell_bounds, LABEL_PEN, 13f, false, TextLayout.TextAlignment.CENTERED);

            if (is_tall) {
                sink.setScale(90.0);
            }
        }
    }

    private void drawCells(GraphicsSink sink, PixelRect along, MultiValueMap<Pair<Integer, Integer>, String> labels, int pen) {
        Pair<Integer, Integer> xy = Pair.ofInts(0, 0);
        for (int x = 0; x < groupCount; x++) {
            for (int y = 0; y < rowCount; y++) {
                xy.setBothInts(x, y);
                PixelRect cell_bounds = cellBoundsFor(xy, along);
                String cell_text = getCellText(xy, labels);
                TextLayout.drawText(sink, cell_text, cell_bounds, pen, 13f, true, TextLayout.TextAlignment.CENTERED);
            }
        }
    }

    private void drawAllLabels(GraphicsSink sink, PixelRect along) {
        // The flag layer is painted first in SHADE_COLOR, and the main cell labels follow in
        // LABEL_PEN so they land on top.
        if (flagLabels != null) {
            int pen = SHADE_COLOR;
            drawCells(sink, along, flagLabels, pen);
            drawCellLabels(sink, flagLabels, pen, along);
            drawFlagLabels(sink, pen, along);
        }
        drawCells(sink, along, cellLabels, LABEL_PEN);
        drawCellLabels(sink, cellLabels, LABEL_PEN, along);
    }

    public void draw(GraphicsSink sink, PixelRect viewRect) {
        PixelRect rect = viewRect.copy();
        // Size comes from the counts: 4 items padded to 10 columns with 3 rows give a 360 by 72
        // pixel area. Lines go first, then labels, then row headers over them.
        rect.setWidth(getPixelWidth());
        rect.setHeight(getPixelHeight());
        drawGridLines(sink, rect);
        drawAllLabels(sink, rect);
        drawRowHeaders(sink, rect);
    }

    public void setBands(SmartList<SmartList<CodedItem>> answers) {
        scoreBands = answers;
    }

    public void setColumnIndexes(SmartList<Integer> indexes) {
        columnIndexes = indexes;
    }

    public void setColumnCount(int count) {
        columnCount = count;
    }

    public void setGroupCount(int count) {
        groupCount = count;
    }

    public void setAnswerMap(MultiValueMap<RecordSectionProvider, Observation> map) {
        responseAnswerMap = map;
    }

    public void setResponseItems(MultiValueMap<RecordSectionProvider, TaskStatusProvider> map) {
        responseItemMap = map;
    }

    public void setShowLabels(boolean display) {
        showLabels = display;
    }

    public void setMode(int flag) {
        mode = flag;
    }

    public void setItems(List<TaskStatusProvider> items) {
        rowItems = items;
    }

    public void setRowCount(int count) {
        rowCount = count;
    }

    public void addFlagLabel(int rowIndex, CodedItem item, String text) {
        // Keyed by (item index, band index); a band absent from scoreBands gives index -1, which
        // no drawing loop visits.
        Pair<Integer, Integer> xy = Pair.ofInts(rowIndex, findBandIndex(item));
        if (flagLabels == null) {
            flagLabels = new MultiValueMap<Pair<Integer, Integer>, String>();
        }
        String existing_text = flagLabels.get(xy);
        // Different text is appended to what is there, and identical text is not repeated: A then
        // B stores AB, A then A stores A. An empty text leaves an existing entry unchanged but
        // creates an empty one where none exists, and hasCellValue still counts that as a value.
        if ((existing_text != null) && (!text.equals(existing_text))) {
            text = existing_text + text;
        }
        flagLabels.put(xy, text);
    }

    public void setItemResponses(MultiValueMap<CodedItem, SmartList<RecordSectionProvider>> multiValueMap) {
        itemResponses = multiValueMap;
    }

    /**
     * Flags where the observation linked to reading lies. If some band's response has the linked
     * observation as its answer, that band gets an empty flag and the search stops at the first
     * match. Otherwise EscalationUtils.findBand picks one of the score source's bands, and the
     * flag carries the linked observation's text. No linked observation, or no band found, adds
     * nothing.
     */
    private void markLinkedCells(List<CodedItem> bands, Observation reading, int rowIndex, MultiValueMap<Observation, Observation> map) {
        Observation other = map.get(reading);

        if (other != null) {
            for (int i = 0; i < bands.size(); i++) {
                CodedItem band = bands.get(i);
                SmartList<RecordSectionProvider> responses = itemResponses.get(band);

                for (int k = 0; k < SmartList.sizeOf(responses); k++) {
                    RecordSectionProvider response = responses.get(k);
                    Observation answer = responseAnswerMap.get(response);
                    if ((answer != null) && answer.equals(other)) {
                        addFlagLabel(rowIndex, band, "");
                        return;
                    }
                }
            }

            // No response holds the linked observation; use the band it falls into instead.
            CodedItem band = EscalationUtils.findBand(other, reading, scoreSource.getScores());
            if (band == null) {
                return;
            }

            String text = TimelineEvents.outputText(other, null);
            addFlagLabel(rowIndex, band, text);
        }
    }

    /**
     * Must run after scoreSource, itemResponses, responseItemMap, responseAnswerMap, rowItems and
     * scoreBands are set, and after relatedItems when showLabels is on; createItemScoreView sets
     * all of them first.
     */
    private void computeCellLabels() {
        List bands = scoreSource.getScores();

        for (int i = 0; i < bands.size(); i++) {
            CodedItem band = (CodedItem) bands.get(i);
            SmartList<RecordSectionProvider> responses = itemResponses.get(band);
            if (responses != null) {
                int bandIndex = findBandIndex(band);

                for (int k = 0; k < responses.size(); k++) {
                    RecordSectionProvider response = responses.get(k);
                    // Responses whose item is not in rowItems map to -1 and are skipped, for
                    // example when createViews trimmed older items.
                    int rowIndex = findRowIndex(response);
                    if (rowIndex != -1) {
                        Pair<Integer, Integer> rowCell = Pair.ofInts(rowIndex, bandIndex);
                        Observation backing = responseAnswerMap.get(response);
                        String latest = TimelineEvents.outputText(backing, band);
                        String available = cellLabels.get(rowCell);

                        boolean annotated = false;
                        // Builds the text from any earlier label for this cell. Its trailing
                        // asterisk is removed, differing earlier text is prefixed, and the
                        // asterisk is restored or added when the backing observation has note
                        // text. Earlier 2* plus new 3 without a note gives 23*; earlier 3 plus new
                        // 3 stays 3.
                        if ((available != null) && available.endsWith("*")) {
                            annotated = true;
                        }

                        if (annotated) {
                            available = available.substring(0, available.length() - 1);
                        }

                        if ((available != null) && (!latest.equals(available))) {
                            latest = available + latest;
                        }

                        if (annotated || TimelineEvents.hasNoteText(backing)) {
                            latest = latest + "*";
                        }

                        cellLabels.put(rowCell, latest);

                        if (showLabels && (backing != null)) {
                            markLinkedCells(bands, backing, rowIndex, relatedItems);
                        }

                        // A backing observation with a non-empty summary hides its whole item
                        // column from hasCellValue.
                        if ((backing != null) && (!StringUtils.isEmptyOr(backing.getSummary(), false))) {
                            hiddenColumns.add(new Integer(rowIndex));
                        }
                    }
                }
            }
        }

        // Collect the columns that hold date-coded items
        for (int i = 0; i < rowItems.size(); i++) {
            TaskStatusProvider item = rowItems.get(i);
            if ((item instanceof DateCodedValue)) {
                labelColumns.addInt(i);
            }
        }
    }

    public void setContext(Reportable context) {
        this.context = context;
    }

    public void setScoreSource(RecordItem source) {
        scoreSource = source;
    }

    public void setRelatedMap(MultiValueMap<Observation, Observation> map) {
        relatedItems = map;
    }

    public int getPixelHeight() {
        return rowCount * 24;
    }

    public int getPixelWidth() {
        return columnCount * 36;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getGroupCount() {
        return groupCount;
    }

    /**
     * Unknown modes are logged and return null, as in getTitle.
     */
    public SmartList<String> getColumnTitles() {
        switch (mode) {
            case DB_SCORE_COLUMN:
                return TimelineEvents.keyNames(scoreBands);
            case DB_DATE_COLUMN:
                return SmartList.of(Localizer.translateSimple("Date"), Localizer.translateSimple("Time"));
            case DB_TOT_COLUMN:
                return SmartList.singleton(Localizer.translateSimple("Total"));
        }
        Logger.logWarning("Unexpected mode [" + mode + "]");
        return null;
    }

    public int getRowCount() {
        return rowCount;
    }

    public String getTitle() {
        switch (mode) {
            case DB_SCORE_COLUMN:
                return scoreSource.getName();
            case DB_DATE_COLUMN:
                return "";
            case DB_TOT_COLUMN:
                return Localizer.translateSimple("Total");
        }
        Logger.logWarning("Unexpected mode [" + mode + "]");
        return null;
    }

    public int getMode() {
        return mode;
    }

    public TaskStatusProvider itemAtX(int x) {
        // Maps a pixel x to an item in 36-pixel columns: x=80 gives index 2. A negative x, or a
        // padded column past the last item, returns null.
        int index = (int) Math.floor(((double) x) / 36.0);
        if ((rowItems.size() > index) && (index >= 0)) {
            return rowItems.get(index);
        }
        return null;
    }

    /**
     * -1 when the section has no mapped item or that item is not in rowItems.
     */
    private int findRowIndex(RecordSectionProvider section) {
        TaskStatusProvider sectionProvider = responseItemMap.get(section);
        return rowItems.indexOf(sectionProvider);
    }

    /**
     * Returns the first band group that contains the item, so an item in two groups always
     * resolves to the earlier one.
     */
    private int findBandIndex(CodedItem item) {
        int size = scoreBands.size();
        for (int i = 0; i < size; i++) {
            if (((SmartList) scoreBands.get(i)).contains(item)) {
                return i;
            }
        }
        Logger.logWarning("Asked to find a row for an itemScore that isn't in our bands vector.");
        return -1;
    }

    private static ScoreGrid createDateTimeView(Reportable context, List<TaskStatusProvider> items) {
        ScoreGrid grid = new ScoreGrid();
        grid.setMode(DB_DATE_COLUMN);
        grid.setRowCount(2);
        configureSize(items, grid);
        // Two rows, each filled with GRID_PEN. No cell labels are computed, since date text comes
        // straight from the items.
        grid.setColumnIndexes(SmartList.ofInts(GRID_PEN, GRID_PEN));
        grid.setContext(context);
        grid.setItems(items);
        return grid;
    }

    private static ScoreGrid createItemScoreView(Reportable context, RecordItem item, List<TaskStatusProvider> items, MultiValueMap<CodedItem, SmartList<RecordSectionProvider>> response_map, MultiValueMap<Observation, Observation> related_items, MultiValueMap<RecordSectionProvider, TaskStatusProvider> response_item_map, MultiValueMap<RecordSectionProvider, Observation> response_answer_map) {
        // One row per band group from the record item, each row filled using the group's firstIds
        // entry. Labels and linked flags are on only when the item is enabled.
        SmartList groups = TimelineEvents.groupByKey(item);
        SmartList<Integer> indexes = TimelineEvents.firstIds(groups);
        boolean showLabels = item.isEnabled();
        int segments = groups.size();
        ScoreGrid grid = new ScoreGrid();
        grid.setMode(DB_SCORE_COLUMN);
        grid.setBands(groups);
        grid.setColumnIndexes(indexes);
        grid.setShowLabels(showLabels);
        grid.setRowCount(segments);
        configureSize(items, grid);
        grid.setContext(context);
        grid.setScoreSource(item);
        grid.setItems(items);
        grid.setItemResponses(response_map);
        grid.setRelatedMap(related_items);
        grid.setResponseItems(response_item_map);
        grid.setAnswerMap(response_answer_map);
        grid.computeCellLabels();
        return grid;
    }

    private static ScoreGrid createTotalView(Reportable context, List<TaskStatusProvider> items) {
        ScoreGrid grid = new ScoreGrid();
        grid.setMode(DB_TOT_COLUMN);
        grid.setRowCount(1);
        configureSize(items, grid);
        grid.setColumnIndexes(SmartList.ofInts(GRID_PEN));
        grid.setContext(context);
        grid.setItems(items);
        return grid;
    }


    private static MultiValueMap<RecordItem, List<CodedItem>> collectFlagged(Reportable src) {
        List items = src.getRecordItems();
        MultiValueMap<RecordItem, List<CodedItem>> map = new MultiValueMap<>();

        int len = items.size();
        for (int i = 0; i < len; i++) {
            RecordItem item = (RecordItem) items.get(i);
            // Keeps record items whose flags include bit 1, mapping each to its list of scores.
            if (NumericUtils.hasAnyFlag(item.getFlags(), 1L)) {
                map.put(item, item.getScores());
            }
        }

        return map;
    }


    private static void removeBlankNames(MultiValueMap<RecordItem, List<CodedItem>> map) {
        Iterator<RecordItem> iter = map.keySet().iterator();
        // Drops items with an empty description, removing them through the iterator so the map can
        // shrink during the loop.
        while (iter.hasNext()) {
            RecordItem item = iter.next();
            if (StringUtils.isEmptyOr(item.getDescription(), false)) {
                iter.remove();
            }
        }
    }

    public static <T extends Observation> SmartList<Binding> buildItemCells(List<T> items, Reportable context) {
        SmartList<Binding> candidates = new SmartList<Binding>();

        int limit = items.size();
        MultiValueMap<RecordItem, List<CodedItem>> map = collectFlagged(context);
        MultiValueMap names = groupByKey(items);
        // Outcomes of unnamed items are gathered before removeBlankNames drops those items, so
        // they apply to every reading. The named items left in the map match only readings whose
        // display text equals their description.
        SmartList<CodedItem> numeric_items = collectOutcomesOfType(map, 1L);
        SmartList<CodedItem> boolean_items = collectOutcomesOfType(map, 0L);

        removeBlankNames(map);

        for (int i = 0; i < limit; i++) {
            Observation reading = items.get(i);

            SmartList<CodedItem> band_items = collectMatchingOutcomes(map, reading, names, 1L);
            SmartList<CodedItem> list = collectMatchingOutcomes(map, reading, names, 0L);

            band_items.addAll(numeric_items);
            list.addAll(boolean_items);

            // Type-1 outcomes go through getBandsMatching with 1, and type-0 outcomes with 0. Each
            // non-null band becomes one Binding with the reading, so a reading can yield several
            // cells or none.
            SmartList<CodedItem> bands = EscalationUtils.getBandsMatching(reading, reading, band_items, 1L);
            bands.addAll(EscalationUtils.getBandsMatching(reading, reading, list, 0L));

            for (int j = 0; j < bands.size(); j++) {
                CodedItem band = bands.get(j);
                if (band != null) {
                    Binding cell = new Binding(reading, band);
                    candidates.add(cell);
                }
            }
        }

        return candidates;
    }

    public static SmartList<ScoreGrid> createViews(Reportable context, CapacityList<? extends TaskStatusProvider> task_groups, CapacityList<? extends RecordSectionProvider> sections, MultiValueMap<? extends Observation, ? extends Observation> related_items, int limit, ClinicalRecord record) {
        SmartList<TaskStatusProvider> items = new SmartList<TaskStatusProvider>(task_groups);
        // Sorted with EscalationUtils.byTime. A positive limit then keeps only the last limit
        // items, so 15 items with limit 12 keep the final 12; zero or a negative limit keeps all.
        Collections.sort(items, EscalationUtils.byTime);

        // Keep only the last "limit" items when a limit is given
        if (limit > 0) {
            items = items.tail(limit);
        }

        MultiValueMap<RecordSectionProvider, TaskStatusProvider> response_map = TimelineEvents.recordMap((CapacityList<RecordSectionProvider>) sections);
        MultiValueMap<RecordSectionProvider, Observation> response_answer_map = TimelineEvents.scoreMap((CapacityList<RecordSectionProvider>) sections);
        MultiValueMap<CodedItem, SmartList<RecordSectionProvider>> response_map_nc = EscalationUtils.groupByKey((List<RecordSectionProvider>) sections);

        List<RecordItem> groups = TimelineEvents.sortedObservations(context, record);

        SmartList<ScoreGrid> list = new SmartList<ScoreGrid>();
        // Every grid gets the same items list, so their columns line up. The date grid comes
        // first, and the total grid, when present, comes last.
        list.add(createDateTimeView(context, items));

        for (int i = 0; i < groups.size(); i++) {
            RecordItem item = groups.get(i);
            ScoreGrid grid = createItemScoreView(context, item, items, response_map_nc, (MultiValueMap<Observation, Observation>) related_items, response_map, response_answer_map);
            list.add(grid);
        }

        if (!context.isTableLess()) {
            list.add(createTotalView(context, items));
        }
        return list;
    }

    private static void configureSize(List<TaskStatusProvider> items, ScoreGrid grid) {
        int nItems = items.size();

        // Always show at least 10 columns
        if (nItems < 10) {
            nItems = 10;
        }

        // Only the drawn width is padded: 4 items give 10 columns but a group count of 4, so cells
        // are drawn for the 4 real items only.
        grid.setColumnCount(nItems);
        grid.setGroupCount(items.size());
    }

    private static <T extends Observation> MultiValueMap<String, SmartList<T>> groupByKey(Collection<T> items) {
        // Groups observations by display text; collectMatchingOutcomes looks these groups up by a
        // record item's description.
        return MultiValueMap.groupBy(items, new KeyExtractor<String, T>() {
            @Override
            public String keyOf(Observation item) {
                return item.getDisplayText();
            }
        });
    }

    private static <T extends Observation> SmartList<CodedItem> collectMatchingOutcomes(MultiValueMap<RecordItem, List<CodedItem>> map, Observation reading, MultiValueMap<String, SmartList<T>> names, long flag) {
        SmartList<CodedItem> answer = new SmartList<CodedItem>();

        Iterator<RecordItem> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            RecordItem source = iter.next();
            String text = source.getDescription();

            // Checks only items of the requested type. An item's outcomes are added once when any
            // observation under its description is sameAs the reading.
            if ((source.getType() == flag)) {
                SmartList<T> related_items = names.getOrFallback(text, new SmartList<T>());
                for (int k = 0; k < related_items.size(); k++) {
                    Observation related = related_items.get(k);
                    if (related.sameAs(reading)) {
                        answer.addAll(map.get(source));
                        break;
                    }
                }
            }
        }

        return answer;
    }

    private static <T extends Observation> SmartList<CodedItem> collectOutcomesOfType(MultiValueMap<RecordItem, List<CodedItem>> map, long flag) {
        SmartList<CodedItem> answer = new SmartList<CodedItem>();

        Iterator<RecordItem> iter = map.keySet().iterator();
        while (iter.hasNext()) {
            RecordItem source = iter.next();
            String text = source.getDescription();

            // Collects outcomes only from items of the requested type whose description is empty.
            if ((source.getType() == flag) && (StringUtils.isEmptyOr(text, false))) {
                answer.addAll(map.get(source));
            }
        }

        return answer;
    }

    /**
     * Mode values; a new grid starts in DB_SCORE_COLUMN.
     */
    private static final int DB_DATE_COLUMN = 0;
    private static final int DB_SCORE_COLUMN = 1;
    private static final int DB_TOT_COLUMN = 2;

    private static final int ROW_PEN = ColorUtil.GRID_LINE;
    private static final int GRID_PEN = ColorUtil.ROW_BACKGROUND;
    private static final int LABEL_PEN = ColorUtil.TEXT;
    private static final int SHADE_COLOR = ColorUtil.withAlpha(ColorUtil.HIGHLIGHT, 0.6f);
}
