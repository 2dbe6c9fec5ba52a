package app.clinical;

/**
 * The time header of a TimelineDrawable: the first and last times of the range at either end of a
 * base line, and, while a marker is set, a line at the marker with the time it stands for.
 */
public class TimelineChart implements CanvasPainter {

  private DateTime first = null;
  private DateTime last = null;
  private long start = 0;
  private long span = 0;
  /**
   * -1 means no marker. Otherwise it is a fraction of the range, as setSelection computes it.
   */
  private float marker = -1f;

  /**
   * With start 1000 and end 5000, getStart gives 1000 and getSpan gives 4000.
   */
  public void build(DateTime start, DateTime end) {
    first = start;
    last = end;
    this.start = start.getMillis();
    this.span = end.getMillis() - this.start;
  }

  public long getStart() {
    return start;
  }

  public long getSpan() {
    return span;
  }

  public void setMarker(float marker) {
    this.marker = marker;
  }

  @Override
  public float getWidth() {
    return 0f;
  }

  @Override
  public float getHeight() {
    return 40f;
  }

  @Override
  public void paint(GraphicsSink g, PixelRect rect) {
    if (first == null) {
      return;
    }
    // The base line runs along the bottom of the header, the end labels sit above it.
    FloatPoint from = new FloatPoint(rect.getX(), rect.getBottom());
    FloatPoint to = new FloatPoint(rect.getRight(), rect.getBottom());
    g.drawCurve(ColorUtil.HINT_BLACK, from, to, null, 1f);

    PixelRect labels = rect.copy();
    labels.setHeight(20f);
    labels.moveY(rect.getHeight() - 20f);
    TextLayout.drawText(g, first.formatSmart(), labels, ColorUtil.SECONDARY_BLACK, 12f, false, TextLayout.TextAlignment.LEFT);
    TextLayout.drawText(g, last.formatSmart(), labels, ColorUtil.SECONDARY_BLACK, 12f, false, TextLayout.TextAlignment.RIGHT);

    if (marker > -1f) {
      float x = rect.getX() + (rect.getWidth() * marker);
      FloatPoint top = new FloatPoint(x, rect.getY());
      FloatPoint bottom = new FloatPoint(x, rect.getBottom());
      g.drawCurve(ColorUtil.HINT_BLACK, top, bottom, null, 1f);

      // The marked time, centred on the line in the top half and kept inside the header.
      String text = DateTime.ofDateMillis(start + (long) (span * marker)).formatSmart();
      float width = g.measureText(text, 12f, false) + 5f;
      PixelRect box = rect.copy();
      box.setHeight(20f);
      box.setWidth(width);
      box.setX(x - (width / 2));
      box.keepWithin(rect);
      g.setStroke(TimelineDrawable.highlightColour, box);
      TextLayout.drawText(g, text, box, ColorUtil.SECONDARY_BLACK, 12f, false, TextLayout.TextAlignment.CENTERED);
    }
  }
}
