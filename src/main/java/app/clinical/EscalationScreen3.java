/*
 * Widget that shows a scoring group's outcome text, lets the user add teams to escalate to, and
 * saves the result onto a patient. The constructor stores the outcome and owner, derives the cause
 * and reference label from the owner, and builds the layout. addTeamEntry inserts team panels into
 * that layout, and saveEscalation later finds those panels by their type. Saving creates an
 * Escalation and a ClinicalTask, subscribes the on-shift users of each team unless the chosen
 * status means no action, and adds both records to the patient.
 */
package app.clinical;

import app.clinical.StyledText.TextStyle;

/**
 * Widget used to record parallel escalation to users via subscriptions.
 */
public class EscalationScreen3 extends AbstractCompoundWidget
{
  /**
   * May be null, in which case createLayout skips the outcome text.
   */
  private ScoringGroupOutcome escalation = null;
  private ScheduledItem        owner      = null;
  /**
   * Stays empty unless an owner is given; it is passed to the new task as its reference.
   */
  private String               reference   = "";

  /**
   * Cast from the owner's own owner, so a non-null owner must belong to a ScoringGroupPerform or
   * the constructor throws ClassCastException; it stays null when there is no owner.
   */
  private ScoringGroupPerform escalationKind = null;

  private RowWrapper content                  = null;
  private EscalationActionPanel escalationEditor = null;
  private StyledText  escalateLabel             = null;

  public EscalationScreen3(Screen parentScreen, ScoringGroupOutcome nextAction, ScheduledItem owner)
  {
    super(parentScreen);

    escalation = nextAction;
    this.owner = owner;

    if (owner != null)
    {
      escalationKind = (ScoringGroupPerform) owner.getOwner();

      reference = EscalationUtils.buildEscalationMessage(escalation,
                                                         owner,
                                                         escalationKind).getLabel();
    }

    initLayout();
  }

  /**
   * Write the outcome of this scoring group stage, i.e. the outcome of this escalation.
   */
  private void addEscalationText(Screen parentScreen, RowWrapper parentLayout)
  {
    String notes = escalation.getMessageText();
    if (!StringUtils.isNullOrEmpty(notes))
    {
      // The style depends on the severity of the outcome.
      StyledText outcomeText = parentScreen.createTextLines(notes, 0);

      // Message type 1 gets the warning style, and every other value gets the body style.
      if (escalation.getMsgType() == 1)
      {
        outcomeText.setStyle(TextStyle.WARNING_MEDIUM);
      }
      else
      {
        outcomeText.setStyle(TextStyle.BODY_MEDIUM);
      }
      parentLayout.addChild(outcomeText);
    }

    // Extra information is placed in its own titled content view, separate from the notes.
    String info = escalation.getMsgExtra();
    if (!StringUtils.isNullOrEmpty(info))
    {
      StyledText moreLabel = parentScreen.createTextLines(info, 0);

      parentLayout.addChild(parentScreen.createContentView("",
                                                           Localizer.translateSimple("Extra information"),
                                                           moreLabel,
                                                           false));
    }
  }

  /**
   * Subscribes the on-shift users of each team to the task, records each team's step and lists the subscribed
   * users in the task's current update.
   */
  private void appendRecipients(Patient patient,
                                ClinicalTask task,
                                Escalation escalation,
                                SmartList<AppointmentsDetailPanel> teams)
  {
    // The text opens with blank lines because it is appended after whatever text the current
    // update already holds.
    StringBuilder text = StringBuilders.newBuilder();
    text.append("\r\n\r\n");
    text.append(Localizer.translateSimple("The following users have been subscribed to this escalation:"));
    text.append("\r\n");
    // Collects the ids of every subscribed user across all teams; these become the update's
    // notification list.
    SmartList<String> notifys = new SmartList<>();
    for (int jj = 0; jj < teams.size(); jj++)
    {
      AppointmentsDetailPanel step = teams.get(jj);

      String name = step.getTitle();
      SmartList<ShiftDetail> users = step.getDescriptions();

      text.append(name);
      text.append("\r\n");

      // A team with nobody on shift still gets its heading and a bullet saying so, but adds no
      // subscription.
      if (SmartList.isNullOrEmptyList(users))
      {
        text.append("\u2022 ");
        text.append("No users added from this team as nobody is on shift.");
      }
      else
      {
        for (int ii = 0; ii < users.size(); ii++)
        {
          ShiftDetail user = users.get(ii);
          String userUniqueId = user.getStaffMemberUid();

          TaskNotificationSubscription sub = TaskNotificationSubscription.createForContext(task,
                                                                                           userUniqueId);

          // Each on-shift user gets a subscription on the patient and is added to notifys, while
          // the bullet shows the shift description rather than the id.
          patient.addTaskNotification(sub);

          notifys.add(userUniqueId);

          String staff = user.getDescription();

          text.append("\u2022 ");
          text.append(staff);
          text.append("\r\n");
        }
      }

      text.append("\r\n");

      String linkKey = step.getLinkKey();
      // A step status is recorded only for teams that have a link key, and it carries the panel's
      // collapsed flag.
      if (!StringUtils.isNullOrEmpty(linkKey))
      {
        patient.addActivity(EscalationStepStatus.create(task.getUniqueId(),
                                                        escalation.getUniqueId(),
                                                        linkKey,
                                                        step.isCollapsed()));
      }
    }

    TaskUpdate update = task.getCurrentUpdate();
    // The built list is appended after the update's existing text rather than replacing it.
    update.setText(update.getText() + StringBuilders.toStringAndWipe(text));
    update.setNotifications(notifys, "You have received a new escalation.");
  }

  @Override
  protected ActionContainer createLayout(Screen parentScreen)
  {
    content = new RowWrapper(parentScreen,
                                                         LayoutContainer.Orientation.VERTICAL);
    content.setItemGap(Spacing.MEDIUM_SMALL);

    // Write the outcome of this scoring group stage, i.e. the outcome of
    // this escalation.
    if (escalation != null)
    {
      addEscalationText(parentScreen, content);
    }

    escalateLabel = parentScreen.createTextWithLines("An escalation will be created with the following teams:",
                                                     0);
    content.addChild(escalateLabel);
    // The label and the action panel start hidden; addTeamEntry shows them once a team is added.
    escalateLabel.setVisible(false);

    escalationEditor = new EscalationActionPanel(parentScreen, escalation);
    content.addChild(escalationEditor);
    escalationEditor.setVisible(false);

    return content;
  }

  /**
   * Adds a team entry just before the action panel.
   */
  public AppointmentsDetailPanel addTeamEntry(String groupName,
                                              SmartList<ShiftDetail> currentOnShift,
                                              EscalationStep step,
                                              boolean readOnly)
  {
    AppointmentsDetailPanel panel = new AppointmentsDetailPanel(getScreen(),
                                                                escalation,
                                                                step,
                                                                groupName,
                                                                currentOnShift,
                                                                readOnly);

    escalateLabel.setVisible(true);
    escalationEditor.setVisible(true);

    // Uses the index of the current last child, which after createLayout is the action editor.
    return content.setChildAt(content.getChildCount() - 1,
                                                                        panel);
  }

  public void saveEscalation(Patient patient)
  {
    // Team panels are found by type, so other widgets in content are ignored. With no team panels,
    // nothing is created or saved.
    SmartList<AppointmentsDetailPanel> teams = SmartList.filterAssignable(content.getChildren(),
                                                                          AppointmentsDetailPanel.class);
    if (teams.size() == 0)
    {
      return;
    }

    String notes = escalationEditor.getNotes();
    // The statuses Action not required and Action already completed mean no action; for those, the
    // task is still created and saved, but nobody is subscribed.
    String statusName = escalationEditor.getActionStatus();

    // Does this escalation represent no action?
    boolean bNoAction = statusName.equals("Action not required")
                        || statusName.equals("Action already completed");

    // This local escalation hides the field of the same name, so from here on it means the new
    // record, not the scoring outcome.
    Escalation escalation = Escalation.create(patient.getUniqueId(), "");
    escalation.setCause(escalationKind);
    // The editor's chosen outcome is applied before the task is built from this escalation.
    escalationEditor.applyOutcome(escalation);

    // The task starts Unassigned and carries the cause, owner and reference set up in the
    // constructor.
    ClinicalTask task = Escalation.createEscalationTask(escalation,
                                                        statusName,
                                                        notes,
                                                        "Unassigned",
                                                        "",
                                                        escalationKind,
                                                        owner,
                                                        reference);

    if (!bNoAction)
    {
      appendRecipients(patient,
                       task,
                       escalation,
                       teams);
    }

    // Add new task to patient record.
    patient.addTask(task);

    patient.addEscalation(escalation);
  }

  /**
   * True once addTeamEntry has added at least one team panel.
   */
  public boolean hasTeams()
  {
    // Teams are found by type among the content children.
    return SmartList.filterAssignable(content.getChildren(),
                                      AppointmentsDetailPanel.class).size() > 0;
  }
}
