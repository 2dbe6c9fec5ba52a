package app.clinical;

/**
 * Paints a single floating label over a timeline. Entries hold one text and colour per session,
 * breakpoints split the timeline into ranges, and the current fraction picks which entry to show
 * and where to place it. Callers fill the entries with addEntries, set the breakpoints and then
 * update the fraction; nothing is painted while the fraction is -1 or below.
 */
public class OutcomeLabelRenderer implements CanvasPainter
{
  private SmartList<Float> breakpoints = new SmartList<Float>();
  private float fraction = -1;
  private SmartList<Pair<String,Integer>> entries = new SmartList<Pair<String,Integer>>();
  
  private Pair<String,Integer> currentEntry()
  {
    // indexAt maps the fraction onto the breakpoints, so entries must line up with the breakpoints
    // by index; -1 means no range matched.
    int j = TimelineDrawable.indexAt(fraction,breakpoints);
    if (j > -1)
    {
      return entries.get(j);
    }
    return null;
  }
  
  private Pair<String,Integer> toEntry(TaskStatusProvider rq,CapacityList<ManagedItem> oj)
  {
    // Placeholder sessions add a null entry, which keeps the indexes in line with the breakpoints
    // and makes paint draw nothing for that range.
    if (rq instanceof PlaceholderSession)
    {
      return null;      
    }
    else
    {
      Score result = rq.getResult();
      String s = result.getDisplayText();
      Integer integer = result.getColour();
      return new Pair<String,Integer>(s,integer);
    }
  }
  
  @Override
  public void paint(GraphicsSink vi, PixelRect fk)
  {
    if (fraction > -1)
    {
      Pair<String,Integer> entry = currentEntry();
      if (entry == null)
      {
        return;
      }
      String s = entry.getFirst();
      int l = entry.getSecondInt();
      int g = ColorUtil.contrastingText(l);
      PixelRect fk1 = fk.copy();
      // size of text plus a bit of padding
      float f = vi.measureText(s,12,false) + 5;
      fk1.setWidth(f);
      // Centres the label on the fraction along a track that starts 55 px in and ends 5 px from
      // the right. With x 0, width 260, fraction 0.5 and a measured width of 40, x is 55 + 100 -
      // 20 = 135, and keepWithin then clamps it to the rectangle.
      fk1.setX(fk.getX() + 55 + (((fk.getWidth() - 55 - 5) * fraction)) - (f/2));
      fk1.keepWithin(fk);
      vi.setStroke(l, fk1);
      vi.setOpacity(ColorUtil.GREY,fk1);
      TextLayout.drawText(vi,s, fk1, g, 12, false, TextLayout.TextAlignment.CENTERED);
    }
  }

  @Override
  public float getWidth()
  {
    return 0;
  }

  @Override
  public float getHeight()
  {
    return 20;
  }
  
  public void addEntries(SmartList<TaskStatusProvider> al,Reportable mq)
  {
    CapacityList<ManagedItem> oj = mq.getItems();
    for (int i = 0; i < al.size(); ++i)
    {
      Pair<String,Integer> xk = toEntry(al.get(i),oj);
      entries.add(xk);
    }
  }

  public void setBreakpoints(SmartList<Float> b)
  {
    breakpoints = b;
  }

  public void setFraction(final float fraction)
  {
    this.fraction = fraction;
  }
}
