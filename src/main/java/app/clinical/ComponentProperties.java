/*
 * Holds display settings for one layout component or column: alignment, enabled and hidden state,
 * padding, sizes, weight, span, label, style, a list of values and text wrapping. Most fields have
 * a plain getter and setter. wrapText is read only through getMaxLines and isAutosize, and
 * setIgnoredText discards its argument.
 */
package app.clinical;

public class ComponentProperties               
{ 
  // instance fields  
  private LayoutContainer.Alignment  alignment                = LayoutContainer.Alignment.START;
  private boolean                 enabled                   = true;
  private boolean                 hidden; // must default to false
  private int                     padding               = 1;
  private int                     minHeight             = 1;
  private int                     weight                = 1; 
  private int                     minWidth              = 1;
  private int                     headerMaxLines        = 1;
  private String                  label                 = "";
  private boolean                 fill                      = false;
  private StyledText.TextStyle    style                = null;
  
  private int                     span                  = 1;
  /**
   * getValues returns this list itself, so a caller that adds to it changes these properties.
   * addValues appends in argument order.
   */
  private SmartList<String>       values                = new SmartList<String>();
  private boolean                 bold                      = false;
  /**
   * A column that may not wrap shows one line per cell and sizes its text to fit.
   */
  private boolean                 wrapText                  = true;
  
  
  public void addValues(String... p)
  {
    values.addAllArray(p);
  }

  public LayoutContainer.Alignment getAlignment()
  {
    return alignment;
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public boolean isHidden()
  {
    return hidden;
  }

  public SmartList<String> getValues()
  {
    return values;
  }

  public int getPadding()
  {
    return padding;
  }

  public int getMinHeight()
  {
    return minHeight;
  }

  public int getWeight()
  {
    return weight;
  }

  public String getLabel()
  {
    return label;
  }

  public boolean isFill()
  {
    return fill;
  }

  public StyledText.TextStyle getStyle()
  { 
    return style; 
  }

  public int getSpan()
  {
    return span;
  }

  public void setAlignment(LayoutContainer.Alignment d)
  {
    alignment = d;
  }

  public void setEnabled(boolean h)
  {
    enabled = h;
  }

  public void setHidden(boolean e)
  {
    hidden = e;
  }

  public void setIgnoredText(String k)
  {
    // ignored
  }

  public void setPadding(int i)
  {
    padding = i;
  }

  public void setWeight(int f)
  {
    weight = f;
  }

  public void setLabel(String p)
  {
    label = p;
  }

  public void setFill(boolean c)
  {
    fill = c;
  }  
  
  public void setStyle(StyledText.TextStyle j) 
  { 
    style = j; 
  }

  public void setSpan(int value)
  {
    span = value;
  } 

  public boolean isBold()
  {
    return bold;
  }

  public void setBold(boolean b)
  {
    bold = b;
  }

  public void setWrapText(boolean w)
  {
    wrapText = w;
  }

  /**
   * 0 means no limit on the number of lines.
   */
  public int getMaxLines()
  {
    // Wrapping on gives 0 and wrapping off gives 1, so a non-wrapping component is always a single
    // line.
    return wrapText ? 0 : 1;
  }

  public boolean isAutosize()
  {
    return !wrapText;
  }

  public void setMinWidth(int w)
  {
    minWidth = w;
  }

  public int getHeaderMaxLines()
  {
    return headerMaxLines;
  }

  public void setHeaderMaxLines(int lines)
  {
    headerMaxLines = lines;
  }
  
} // class ComponentProperties
