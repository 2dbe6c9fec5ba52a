/*
 * Home-screen card that shows the patient's next appointment or, when there is none, a message
 * with a booking button. createLayout builds both panels inside one header card. updateVisibility
 * then shows exactly one of them, based on the first of the background patient's mobile tasks. The
 * card registers for patient updates in init and unregisters in uninit, and each completed update
 * refreshes the shown appointment.
 */
package app.clinical;

public final class NextAppointmentScreen extends AbstractCompoundWidget implements CompletionCallback
{
  private AppointmentEvent appointment = null;

  // View parts
  private LayoutContainer emptyPanel = null;
  private LayoutContainer appointmentPanel = null;
  private CardPanel appointmentDetails = null;

  public NextAppointmentScreen(Screen p)
  {
    super(p);
    initLayout();
  }

  /**
   * Re-reads the appointment each time, so the details card and the tap that opens it always use
   * the latest first task; the panels must already exist from createLayout.
   */
  private void updateVisibility()
  {
    appointment = Session.getBackgroundPatient().getMobileTasks().first();
    boolean haveAppointment = appointment != null;

    emptyPanel.setVisible(!haveAppointment);
    appointmentPanel.setVisible(haveAppointment);
    if (appointment != null)
    {
      AppointmentsScreen.fillAppointmentPanel(appointmentDetails, appointment);
    }
  }

  /**
   * Actions are the two button labels plus the card's own action; returning false lets unknown
   * actions pass on.
   */
  @Override
  public boolean onButtonPressed(String action)
  {
    if (action.equals("ViewAppointmentDetails"))
    {
      AppointmentDetailsScreen.openAppointment(appointment);
    }
    else if (action.equals("Book appointment"))
    {
      BookAppointmentTask.launch();
    }
    else if (action.equals("Appointments"))
    {
      ActionRegistry.APPOINTMENTS.performAction();
    }
    else
    {
      return false;
    }
    return true;
  }

  /**
   * Both panels go into the same header card, and updateVisibility decides later which one is
   * visible.
   */
  @Override
  protected ActionContainer createLayout(Screen p)
  {
    // Header
    String heading = "Next Appointment";
    LayoutContainer cardHeading = HomeScreen.buildHeaderCard(p, heading, "appointments");
    LayoutContainer cardContents = cardHeading;

    // Empty
    emptyPanel = p.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    emptyPanel.setItemGap(Spacing.NONE);
    cardContents.addChild(emptyPanel);

    StyledText caption = p.createBodyLabelTx("You have no upcoming appointments.");
    emptyPanel.addAligned(caption, LayoutContainer.Alignment.CENTRED);

    LayoutContainer buttonWrapper = p.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
    buttonWrapper.addChild(p.createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Book appointment"));
    emptyPanel.addAligned(buttonWrapper, LayoutContainer.Alignment.END);

    // Details
    appointmentPanel = p.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
    appointmentPanel.setItemGap(Spacing.NONE);

    // Tapping the details card raises ViewAppointmentDetails, which reaches onButtonPressed.
    RoundedCardView crv = p.createCard();
    crv.reset();
    crv.setBackgroundColour(Colour.OFF_WHITE);
    crv.setActionAndLabel(this, "ViewAppointmentDetails");
    appointmentDetails = new CardPanel(p, false, true, true);
    crv.setContent(appointmentDetails);
    appointmentPanel.addChild(crv);

    LayoutContainer appointmentsWrapper = p.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
    appointmentsWrapper.addChild(p.createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Appointments"));
    appointmentPanel.addAligned(appointmentsWrapper, LayoutContainer.Alignment.END);
    cardContents.addChild(appointmentPanel);

    return cardHeading;
  }

  @Override
  public void init()
  {
    super.init();
    PatientUpdateListener.getInstance().addListener(this);
    updateVisibility();
  }

  @Override
  public void onCompleted()
  {
    updateVisibility();
  }

  @Override
  public void uninit()
  {
    super.uninit();
    PatientUpdateListener.getInstance().removeListener(this);
  }

}
