package app.clinical;

/**
 * The patient's alert indicators (allergy, infection control, comorbidities, clinical alert and
 * care instructions), each shown with its icon and description.
 */
public class PatientAlertsScreen extends Screen
{
  private Patient patient = null;

  public PatientAlertsScreen(Patient patient)
  {
    this.patient = patient;
    setTitleFormatted("Alerts");
  }

  /**
   * The short code of each alert is its icon name and the alternate code its description.
   */
  public static SmartList<LabelledCode> loadAlerts(Patient patient)
  {
    return new SmartList<LabelledCode>(patient.getEntitiesOfType(HospitalAlertIndicator.class));
  }

  @Override
  protected ViewItem createLayout()
  {
    LayoutContainer layout = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    layout.setPadding(Spacing.MEDIUM, Spacing.MEDIUM, Spacing.MEDIUM, Spacing.MEDIUM);
    layout.setItemGap(Spacing.SMALL);

    SmartList<LabelledCode> alerts = loadAlerts(this.patient);
    for (int i = 0; i < alerts.size(); ++i)
    {
      LabelledCode alert = alerts.get(i);
      LayoutContainer row = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
      row.setStretchColumn(2);
      // The same icon size and default image as the alerts row of the admission view.
      IconWidget icon = createImageWidget(28, 28);
      ImageLoadTask.loadImage(alert.getShortCode(), icon, "status_alert_default");
      row.addAligned(icon, LayoutContainer.Alignment.CENTRED);
      row.addAligned(createTextLines(alert.getAlternateCode(), 0), LayoutContainer.Alignment.CENTRED);
      layout.addChild(row);
    }
    if (alerts.isEmpty())
    {
      layout.addChild(createTextWithLines("There are no alerts for this patient.", 0));
    }
    return layout;
  }
}
