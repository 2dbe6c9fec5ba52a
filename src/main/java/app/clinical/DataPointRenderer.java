/*
 * Paints a row of coloured markers on a timeline, plus a text label for the markers under the
 * current position. loadPoints turns a record's timeline events into entries that hold a 0–1
 * fraction of the time window. paint draws every entry's marker, then, once setPosition has moved
 * the position above -1, lists the text of each marker the position falls on. The row is 16 high
 * once any entry exists and reports zero width.
 */
package app.clinical;

import com.google.j2objc.annotations.AutoreleasePool;

public class DataPointRenderer implements CanvasPainter {
  /**
   * Built once and shared by all instances; it is drawn at each marker's left edge.
   */
  private static final GraphicsSink.PathVisitor markerShape = createMarkerShape();

  private SmartList<PointEntry> entries = new SmartList();
  private float position = -1;

  // Points whose marker spans the current position.
  private SmartList<PointEntry> getPointsInRange(final float width) {
    // Converts the 16-pixel marker width into a fraction of the row: at width 800 this is 0.02, so
    // a point at 0.5 matches positions from 0.5 to 0.52.
    final float minTime = 16 / width;
    SmartList<PointEntry> inRange = null;
    for (int i = 0; i < entries.size(); ++i) {
      final PointEntry point = entries.get(i);
      final float pointPos = point.getFraction();
      if (pointPos <= position && (pointPos + minTime) >= position) {
        if (inRange == null) {
          inRange = new SmartList();
        }
        inRange.add(point);
      }
    }
    // Null rather than an empty list when nothing matches; drawLabel checks for both.
    return inRange;
  }

  private static GraphicsSink.PathVisitor createMarkerShape() {
    final GraphicsSink.PathVisitor builder = TextLayout.getPathBuilderSupplier();
    builder.visitMove(new FloatPoint(0, 0));
    builder.visitClose(new FloatPoint(16, 8));
    builder.visitClose(new FloatPoint(1, 8));
    builder.visitClose(new FloatPoint(1, 16));
    builder.visitClose(new FloatPoint(0, 16));
    return builder;
  }

  private void drawMarkers(final GraphicsSink graphics, final PixelRect dimensions) {
    final float startX = dimensions.getX();
    final float width = dimensions.getWidth();
    final FloatPoint tempPos = dimensions.getTopLeft();
    for (int i = 0; i < entries.size(); ++i) {
      final PointEntry val = entries.get(i);
      // Fraction 0.25 on a row at x 10 with width 400 draws at x 110.
      tempPos.setX((val.getFraction() * width) + startX);
      graphics.drawOutline(val.getColor(), tempPos, markerShape);
    }
  }

  private void drawLabel(final GraphicsSink graphics, final PixelRect dimensions) {
    if (position > -1 && !entries.isEmpty()) {
      final float width = dimensions.getWidth();
      final SmartList<PointEntry> matches = getPointsInRange(width);
      if (!SmartList.isNullOrEmpty(matches)) {
          final float startX = dimensions.getX();
          final FloatPoint textPos = dimensions.getTopLeft();
          // The label starts 16 pixels right of the first matching marker and 16 below the row
          // top, so it sits beside the marker and not over it.
          textPos.setX((matches.first().getFraction() * width) + startX + 16);
          textPos.offsetY(16);

          final StringBuilder builder = StringBuilders.newBuilder();
          for (int i = 0; i < matches.size(); ++i) {
            final PointEntry p = matches.get(i);
            StringUtils.appendLine(builder, p.getText());
          }
          final String toPaint = StringBuilders.toStringAndWipe(builder);

          final PixelRect tempDimensions = dimensions.copy();
          tempDimensions.inflate(-tempDimensions.getX());
          tempDimensions.setHeight(100);

          TextLayout.drawTextBeside(graphics, toPaint, tempDimensions, TimelineDrawable.LABEL_FONT, ColorUtil.SECONDARY_BLACK, 12, false, textPos, 2);
      }
    }
  }

  @Override
  public float getHeight() {
    if (entries.isEmpty()) {
      return 0;
    }
    return 16;
  }

  @Override
  @AutoreleasePool
  public void paint(final GraphicsSink graphics, final PixelRect dimensions) {
    drawMarkers(graphics, dimensions);
    drawLabel(graphics, dimensions);
  }

  public void loadPoints(final ClinicalRecord record, final Reportable reportable, final long minTime, final long maxTime) {
    final SmartList<DateCodedValue> points = TimelineEvents.buildTimeline(record, reportable);
    // Sorting by time first keeps entries, and so label lines, in time order.
    points.sortBy(EscalationUtils.byTime);
    for (int i = 0; i < points.size(); ++i) {
      final DateCodedValue point = points.get(i);
      final DateTime when = point.getStartTime();
      final float fraction = TimelineDrawable.fraction(when, minTime, maxTime);
      // Events outside minTime..maxTime give fractions outside 0–1 and are skipped; nothing here
      // clears entries, so repeated calls add to the list.
      if (fraction >= 0 && fraction <= 1) {
        final String key = StringUtils.joinWith(when.toDisplayString(), point.getLabel(), ": ");
        final int upc = point.getCode();

        entries.add(new PointEntry(upc, key, fraction));
      }
    }
  }

  public void setPosition(final float position) {
    this.position = position;
  }

  @Override
  public float getWidth() {
    return 0;
  }
}
