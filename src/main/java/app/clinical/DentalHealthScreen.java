/*
 * Shows a child's tooth chart and a line giving the date and age at which the first recorded tooth
 * appeared. createLayout builds a column holding the instruction, the chart, that label and a
 * button linking to further reading. hideFabButton registers the screen with PatientUpdateListener
 * and refreshes the chart and label, onCompleted refreshes them again on each completion event,
 * and showFabButton unregisters. Tooth records come from the background patient's coded events,
 * matched against a fixed list of twenty tooth codes.
 */
package app.clinical;

import app.clinical.LayoutContainer.Orientation;
import app.clinical.TextDisplayable.Emphasis;

public class DentalHealthScreen extends Screen implements CompletionCallback
{
  private LayoutContainer contentColumn = null;
  private ToothSelectionScreen toothChart = null;
  private StyledText ageLabel = null;

  public DentalHealthScreen()
  {
    setTitleFormatted("Dental Health");
  }

  /**
   * The codes are passed to the patient lookup as prefixes. updateAgeLabel treats the first entry
   * of the returned list as the first tooth, so the order of that list matters.
   */
  private SmartList<Diagnosis> getToothRecords(Patient patient)
  {
    String toothCodes[] = { "UPPER_LEFT_SECOND_MOLAR",
                            "UPPER_LEFT_FIRST_MOLAR",
                            "UPPER_LEFT_CANINE",
                            "UPPER_LEFT_LATERAL_INCISOR",
                            "UPPER_LEFT_CENTRAL_INCISOR",
                            "UPPER_RIGHT_CENTRAL_INCISOR",
                            "UPPER_RIGHT_LATERAL_INCISOR",
                            "UPPER_RIGHT_CANINE",
                            "UPPER_RIGHT_FIRST_MOLAR",
                            "UPPER_RIGHT_SECOND_MOLAR",

                            "LOWER_LEFT_SECOND_MOLAR",
                            "LOWER_LEFT_FIRST_MOLAR",
                            "LOWER_LEFT_CANINE",
                            "LOWER_LEFT_LATERAL_INCISOR",
                            "LOWER_LEFT_CENTRAL_INCISOR",
                            "LOWER_RIGHT_CENTRAL_INCISOR",
                            "LOWER_RIGHT_LATERAL_INCISOR",
                            "LOWER_RIGHT_CANINE",
                            "LOWER_RIGHT_FIRST_MOLAR",
                            "LOWER_RIGHT_SECOND_MOLAR" };

    SmartList<String> prefixes = SmartList.of(toothCodes);

    SmartList<Diagnosis> toothEvents = patient.getReadCodeEventsAll(prefixes);

    return toothEvents;
  }

  /**
   * createLayout uses this to choose between the instruction for recording teeth and the read-only
   * description.
   */
  public static boolean isChartEnabled()
  {
    return AppState.isLoggedIn();
  }

  /**
   * Needs createLayout to have run, since toothChart and ageLabel are created there.
   */
  private void updateAgeLabel()
  {
    // Update the chart.
    toothChart.refreshTeeth();

    // Update the text label.
    Patient patient = Session.getBackgroundPatient();
    // Stays empty when the patient has no tooth records, so the label is cleared in that case.
    String formattedText = "";

    SmartList<Diagnosis> toothEvents = getToothRecords(patient);
    AbstractEventLink firstTooth = toothEvents.first();
    if (firstTooth != null)
    {
      DateTime firstToothDate = firstTooth.getDtEvent();

      // The age is measured from the patient's birth date to the event date of that first record.
      String age = DateTime.formatAgeBetween(patient.getBirthDate(), firstToothDate);

      String format = "Date of first tooth: {0} ({1})";
      formattedText = Localizer.formatTwoObjectsInContext(format,
                                                          "0 = date of first tooth, 1 = age at first tooth appearance",
                                                          firstToothDate.toDisplayString(),
                                                          age);
    }

    ageLabel.setText(formattedText);
  }

  /**
   * Depends only on a flag held on the background patient.
   */
  public static boolean isEligible()
  {
    return Session.getBackgroundPatient().hasFlag(6);
  }

  @Override
  public void hideFabButton()
  {
    super.hideFabButton();

    // Register for completion events.
    PatientUpdateListener pul = PatientUpdateListener.getInstance();
    // Paired with removeListener in showFabButton. The label is refreshed now and again on every
    // onCompleted call.
    pul.addListener(this);

    updateAgeLabel();
  }

  @Override
  public void showFabButton()
  {
    super.showFabButton();

    // Unregister from completion events.
    PatientUpdateListener pul = PatientUpdateListener.getInstance();
    pul.removeListener(this);
  }

  @Override
  public void onCompleted()
  {
    updateAgeLabel();
  }

  @Override
  public boolean handleUnknownAction(String action)
  {
    // The action string matches the caption given to the button in createLayout, so the two must
    // change together.
    if (action.equals("Open NHS Website"))
    {
      String nhsUrl = "https://www.nhs.uk/conditions/pregnancy-and-baby/looking-after-your-infants-teeth/";
      AppFacade.canAccessScreen(nhsUrl);
      return true;
    }
    return false;
  }

  @Override
  public ViewItem createLayout()
  {
    Orientation vertical = Orientation.VERTICAL;
    // Built with the vertical orientation, so the instruction, chart, label and link panel stack
    // from top to bottom.
    contentColumn = createHorizontalPanel(vertical);
    contentColumn.setItemGap(Spacing.MEDIUM_SMALL);

    if (isChartEnabled())
    {
      contentColumn.addChild(createTextWithLines("Click on a tooth to record when it first appeared.", 0));
    }
    else
    {
      contentColumn.addChild(createTextWithLines("This screen shows the age at which each tooth appeared.", 0));
    }

    toothChart = new ToothSelectionScreen(this);
    contentColumn.addChild(toothChart);

    // Starts empty; updateAgeLabel fills it in.
    ageLabel = createTextLines("", 0);
    contentColumn.addChild(ageLabel);

    LayoutContainer hpw = createHorizontalPanel(vertical);
    hpw.addChild(createTextWithLines("For more information on caring for a child's teeth, see the NHS website.",
                                     0));
    hpw.addChild(createButtonTx(Emphasis.MEDIUM_EMPHASIS, "Open NHS Website"));

    contentColumn.addChild(hpw);

    return contentColumn;
  }

  @Override
  public SmartList<MenuEntry> getToolbarButtonsImpl()
  {
    return null;
  }

  @Override
  public Object fetchRefreshData()
  {
    return null;
  }

  @Override
  public boolean getRefreshable()
  {
    // Refresh is off, which is why fetchRefreshData returns null and onRefreshResult is empty.
    return false;
  }

  @Override
  public void onRefreshResult(Object r)
  {
  }
}
