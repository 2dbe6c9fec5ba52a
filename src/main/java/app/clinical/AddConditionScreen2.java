/*
 * Configures a coded-entry screen for recording a condition or symptom by supplying its title,
 * field label, card text and search key, while the inherited screen handles the code entry itself.
 */
package app.clinical;

@SuppressWarnings("deprecation")
public class AddConditionScreen2 extends CodedEntryScreen
{
  public static void openAddCondition(ReadCode readCode)
  {
    // setCode runs before the screen is handed to the router, so the code is in place before the
    // screen opens.
    CodedEntryScreen ss = new AddConditionScreen2();
    ss.setCode(readCode);

    ScreenRouter.openScreen(ss);
  }

  public AddConditionScreen2()
  {
    setTitleFormatted("Add Condition");
  }

  @Override
  protected String getCodeFieldLabel()
  {
    return Localizer.translateSimple("Condition");
  }

  @Override
  protected String getCardLayoutName()
  {
    return Localizer.translateSimple("Here you can record your conditions and symptoms, such as asthma, diarrhoea, or headache");
  }

  @Override
  protected String getSearchText()
  {
    // Unlike the label and card text, this value is not passed through the localizer.
    return "DISORDER_SYMPTOM_PARENT_CODE";
  }
}
