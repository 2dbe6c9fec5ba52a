/*
 * Paints a time-based chart: a time axis, an optional row of event points, one ScoreGraph row per
 * observation and a summary row of outcome labels, with a label column on the left. create builds
 * it in a fixed order, because initEvents and updatePositions read the start and span set by
 * setRange. The sorted result times become a shared list of fractional positions, used by every
 * row and as the summary's breakpoints. paint records the header's x origin and width, which
 * setSelection later uses to turn a touch point into a fraction of the time range.
 */
package app.clinical;

import java.util.Collections;
import java.util.List;

public class TimelineDrawable implements CanvasPainter {

  public static final int highlightColour = ColorUtil.withAlpha(ColorUtil.WHITE, 0.7f);
  public static final int SOFT_WHITE = ColorUtil.withAlpha(ColorUtil.WHITE, 0.9f);
  /**
   * The colour of the labels drawn beside the points.
   */
  public static final int LABEL_FONT = SOFT_WHITE;

  private TimelineChart timeRange = new TimelineChart();
  private DataPointRenderer events = new DataPointRenderer();
  private SmartList<ScoreGraph> tasks = new SmartList<>();
  private OutcomeLabelRenderer summary = new OutcomeLabelRenderer();

  private float spacing = 8f;
  /**
   * Set by drawHeader during paint; both stay at -1 until then, so setSelection's mapping is only
   * meaningful after a paint.
   */
  private float originX = -1f;
  private float scaleX = -1f;
  /**
   * Fraction of the time range for each sorted result; the same list object is handed to each row
   * and to the summary.
   */
  private SmartList<Float> positions = new SmartList<>();

  /**
   * Gives the new row the current spacing and the shared positions list.
   */
  private void addItem(ScoreGraph task) {
    tasks.add(task);
    task.setCellSize(spacing);
    task.setPositions(positions);
  }

  /**
   * Appends one fraction per result, in the sorted order create passes; earlier entries are not
   * cleared.
   */
  private void updatePositions(SmartList<TaskStatusProvider> results) {
    long minDuration = timeRange.getStart();
    long duration = timeRange.getSpan();
    if (!results.isEmpty()) {
      for (int i = 0; i < results.size(); i++) {
        TaskStatusProvider result = results.get(i);
        DateTime dateTime = result.getStartTime();
        float position = fraction(dateTime, minDuration, duration);
        positions.add(position);
      }
    }
  }

  private void initEvents(ClinicalRecord cr, Reportable module) {
    long minTime = timeRange.getStart();
    long duration = timeRange.getSpan();
    events.loadPoints(cr, module, minTime, duration);
  }

  private void setRange(DateTime start, DateTime end) {
    timeRange.build(start, end);
  }

  private void initSummary(SmartList<TaskStatusProvider> results, Reportable module) {
    summary.setBreakpoints(positions);
    summary.addEntries(results, module);
  }

  public static TimelineDrawable create(
      Reportable module,
      SmartList<? extends TaskStatusProvider> results,
      SmartList<? extends RecordSectionProvider> trend,
      MultiValueMap<? extends Observation, ? extends Observation> bands,
      ClinicalRecord cr,
      DateTime firstTime,
      DateTime lastTime
  ) {
    // Sort the results
    SmartList<TaskStatusProvider> sortResults = new SmartList<>(results);
    // Sorting by time keeps positions ascending, which indexAt depends on.
    Collections.sort(sortResults, EscalationUtils.byTime);

    MultiValueMap<RecordSectionProvider, TaskStatusProvider> escalations = TimelineEvents.recordMap((SmartList<RecordSectionProvider>) trend);
    MultiValueMap<RecordSectionProvider, Observation> totals = TimelineEvents.scoreMap((SmartList<RecordSectionProvider>) trend);
    MultiValueMap<CodedItem, SmartList<RecordSectionProvider>> groups = EscalationUtils.groupByKey((List<RecordSectionProvider>) trend);

    // One chart row is added per item
    List<RecordItem> obsRows = TimelineEvents.sortedObservations(module, cr);
    TimelineDrawable chart = new TimelineDrawable();
    chart.setRange(firstTime, lastTime);
    chart.initEvents(cr, module);
    chart.updatePositions(sortResults);
    chart.initSummary(sortResults, module);
    for (int i = 0; i < obsRows.size(); i++) {
      RecordItem observation = obsRows.get(i);
      ScoreGraph subscale = ScoreGraph.create(module, observation, sortResults, groups, (MultiValueMap) bands, escalations, totals);
      chart.addItem(subscale);
    }
    return chart;
  }

  /**
   * Returns the index i with allPositions[i] <= position < allPositions[i+1], treating the last
   * entry as open-ended. With positions 0.1, 0.4, 0.8, a position of 0.5 gives 1, 0.9 gives 2, and
   * 0.05 or -1 give -1. Positions must be ascending for the first match to be the right one.
   */
  public static int indexAt(float position, SmartList<Float> allPositions) {
    int result = -1;
    int count = allPositions.size();
    if (position > -1f) {
      for (int i = 0; i < count; i++) {
        if (allPositions.floatAt(i) <= position) {
          float nextPosition = Float.MAX_VALUE;
          int k = i + 1;
          if (k < count) {
            nextPosition = allPositions.floatAt(k);
          }
          boolean greater = nextPosition > position;
          if (greater) {
            result = i;
            break;
          }
        }
      }
    }
    return result;
  }

  /**
   * Maps a time to its fraction of the range: with start 1000 ms and span 2000 ms, a time of 2000
   * ms gives 0.5. Times outside the range give values below 0 or above 1.
   */
  public static float fraction(DateTime dateTime, long minDuration, long duration) {
    return (float) (dateTime.getMillis() - minDuration) / duration;
  }

  /**
   * Each label box is 60 wide and as tall as its row, stepping down by the row height plus a 5 gap
   * to match drawRows; rows without data leave an empty slot.
   */
  private void drawLabels(GraphicsSink pd, PixelRect rect) {
    PixelRect lrect = rect.copy();
    lrect.setWidth(60f);
    for (int i = 0; i < tasks.size(); i++) {
      ScoreGraph task = tasks.get(i);
      float height = task.getHeight();
      lrect.setHeight(height);
      if (task.hasData()) {
        String displayName = task.getScoringGroupName();
        TextLayout.drawVerticalText(pd, displayName, lrect, ColorUtil.SECONDARY_BLACK, 12f, false, TextLayout.TextAlignment.CENTERED);
      }
      lrect.moveY(height);
      lrect.moveY(5f);
    }
  }

  private void drawRows(GraphicsSink pd, PixelRect rect) {
    PixelRect trect = rect.copy();
    for (int i = 0; i < tasks.size(); i++) {
      ScoreGraph task = tasks.get(i);
      float height = task.getHeight();
      trect.setHeight(height);
      task.paint(pd, trect);
      trect.moveY(height);
      trect.moveY(5f);
    }
    trect.setHeight(summary.getHeight());
    summary.paint(pd, trect);
  }

  /**
   * Expands the rectangle and stores its x and width as originX and scaleX. It then paints the
   * axis and, when the events have height, the event points below it after a 5 gap, and returns
   * the total height used.
   */
  private float drawHeader(GraphicsSink pd, PixelRect rect) {
    PixelRect trect = rect.copy();
    trect.inflate(55f);
    trect.addWidth(-5f);
    originX = trect.getX();
    scaleX = trect.getWidth();

    float height = timeRange.getHeight();
    trect.setHeight(height);
    timeRange.paint(pd, trect);

    float eventsHeight = events.getHeight();
    if (eventsHeight > 0.0f) {
      trect.moveY(height);
      trect.moveY(5f);
      trect.setHeight(eventsHeight);
      events.paint(pd, trect);
      height += 5f + eventsHeight;
    }
    return height;
  }

  /**
   * Sends one fraction to the axis marker, every row and the summary; -1 clears all of them.
   */
  private void applyScroll(float position) {
    timeRange.setMarker(position);
    for (int i = 0; i < tasks.size(); i++) {
      ScoreGraph task = tasks.get(i);
      task.setSelectedRow(position);
    }
    summary.setFraction(position);
  }

  @Override
  public float getWidth() {
    return 0f;
  }

  /**
   * Must agree with the layout in paint: axis plus 5, optional events plus 5, another 5, each row
   * plus 5, and the summary plus 5.
   */
  @Override
  public float getHeight() {
    float total = 0f;
    total += timeRange.getHeight();
    total += 5f;

    float eventsHeight = events.getHeight();
    if (eventsHeight > 0f) {
      total += eventsHeight + 5f;
    }

    total += 5f;
    for (int i = 0; i < tasks.size(); i++) {
      ScoreGraph task = tasks.get(i);
      total += task.getHeight();
      total += 5f;
    }
    total += summary.getHeight();
    total += 5f;
    return total;
  }

  /**
   * Labels and rows are laid out from a top offset past the axis and events. The header is drawn
   * last, at y = margin.
   */
  @Override
  public void paint(GraphicsSink pd, PixelRect rect) {
    float headerHeight = 60f;
    float margin = 5f;

    PixelRect lrect = rect.copy();
    lrect.shrinkAround(-margin);

    float height = timeRange.getHeight();
    lrect.adjustTop(height);

    float eventsHeight = events.getHeight();
    if (eventsHeight > 0f) {
      lrect.adjustTop(margin);
      lrect.adjustTop(eventsHeight);
    }

    lrect.adjustTop(margin);

    drawLabels(pd, lrect);

    lrect.inflate(headerHeight + margin);
    drawRows(pd, lrect);

    lrect.setY(margin);
    drawHeader(pd, lrect);
  }

  public float getSpacing() {
    return spacing;
  }

  /**
   * Clamps to the range 5 to 40, so 50 becomes 40, and pushes the result to every row.
   */
  public void setSpacing(float spacing) {
    this.spacing = NumericUtils.clamp(spacing, 5f, 40f);
    for (int i = 0; i < tasks.size(); i++) {
      ScoreGraph task = tasks.get(i);
      task.setCellSize(this.spacing);
    }
  }

  /**
   * Either coordinate at -1 clears the selection everywhere. Otherwise x becomes a fraction
   * through originX and scaleX, and negative fractions become -1. A y inside the events band,
   * which starts at the axis height plus two 5 gaps, selects only on the events. Elsewhere the
   * axis marker, all rows and the summary get the fraction, or -1 when it is past 1.
   */
  public void setSelection(float tmp, float tmpY) {
    if (tmp == -1f || tmpY == -1f) {
      applyScroll(-1f);
      events.setPosition(-1f);
    } else {
      float position = (tmp - originX) / scaleX;
      if (position < 0f) {
        position = -1f;
      }

      float eventsHeight = events.getHeight();
      boolean yes = false;
      if (eventsHeight > 0.0f) {
        float eventsTop = timeRange.getHeight();
        eventsTop += 5f;
        eventsTop += 5f;
        if (tmpY >= eventsTop && tmpY <= eventsTop + eventsHeight) {
          yes = true;
        }
      }

      if (yes) {
        applyScroll(-1f);
        events.setPosition(position);
      } else {
        applyScroll(position > 1f ? -1f : position);
        events.setPosition(-1f);
      }
    }
  }

}
