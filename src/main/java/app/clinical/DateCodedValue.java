/*
 * Pairs a date, kept by the superclass, with a label and an int code; both are set in the
 * constructor and only read afterwards.
 */
package app.clinical;

public class DateCodedValue extends PlaceholderSession
{
  private String label = null;
  private int code = ColorUtil.LIGHT_GREY;

  public DateCodedValue(DateTime date, String label, int code)
  {
    super(date);
    this.label = label;
    this.code = code;
  }

  public int getCode()
  {
    return code;
  }

  public String getLabel()
  {
    return label;
  }
}
