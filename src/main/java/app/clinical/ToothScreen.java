/*
 * A menu item that opens a DentalHealthScreen, with icon pat_tooth and action type 41. It is
 * hidden when the chart is not enabled and is available only when DentalHealthScreen reports
 * eligibility.
 */
package app.clinical;

/** Menu item for moving to the tooth screen */
public class ToothScreen extends ScreenMenuItem
{
  public ToothScreen()
  {
    super(true);
  }

  @Override
  public boolean isHidden()
  {
    return !DentalHealthScreen.isChartEnabled();
  }

  @Override
  public boolean isAvailable()
  {
    return DentalHealthScreen.isEligible();
  }

  @Override
  public Screen createScreen()
  {
    return new DentalHealthScreen();
  }

  @Override
  public String getIconName()
  {
    return "pat_tooth";
  }

  @Override
  public int getActionType()
  {
    return 41;
  }
}
