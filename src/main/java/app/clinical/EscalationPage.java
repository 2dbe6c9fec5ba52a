/*
 * Screen for reviewing and saving escalations. It works either on the outcomes of a scheduled
 * scored observation or, when no scheduled item is given, as a manual escalation along a chosen
 * path. createLayout builds the widgets and calls rebuildOutcomes, which adds one
 * EscalationScreen3 per outcome that ends up with team entries. addEscalationsFor fills each one
 * from path steps, the outcome's team or the backstop team. Save validates and may wait on the
 * countersigner selector. commitEscalations then clears completed escalations, saves each
 * container, the countersign state and the observation widget, attaches the outcomes and closes.
 */
package app.clinical;

import app.clinical.LayoutContainer.Orientation;
import java.util.ArrayList;

/**
 * Provides a screen for viewing an escalation made for an ScoringGroupPerform instance.
 */
public final class EscalationPage extends Screen implements FilterChangeListener
{
	/** The scheduled item we are escalating against */
	private ScheduledItem scheduledItem = null;

	/** Identifier of an escalation path to use with all outcomes. */
	private String manualEscalationPathUid = "";

	/** Temporary string to help us when editing the manualEscalationPathUid property */
	private String previousEscalationPathUid = "";

	/** The patient being escalated */
	private Patient patient = null;

	/** Time at which the outcomes were scheduled to occur */
	private long outcomeTime = -1;

	/** Field used to apply a countersigner */
	private CountersignerSelector countersignerField = null;

	/** Chooses the escalation path for manual escalations */
	private FormField escalationPathField = null;

	/** The table of scoring outcomes */
	private LayoutContainer outcomeListContainer = null;

	/** The next due scored observation panel */
	private NextDueObservationPanel scoringGroupWidget = null;

	/**
	 * Creates a new instance that can show any number of outcomes.
	 */
	public EscalationPage(ScheduledItem item, Patient Patient)
	{
		this.scheduledItem = item;
		this.patient = Patient;

		// A null item means manual escalation: the title differs and outcomeTime keeps its -1
		// default.
		if (item==null)
			this.setTitleFormatted("Manual Escalation");
		else
		{
			this.setTitleFormatted("Outcomes");
			this.outcomeTime = item.getActionTime(Patient);
		}

		// The patient is dereferenced here in both modes, so it must not be null.
		this.setPatientId(Patient.getUniqueId());
		this.setSavePatientWhenFinished(true);
	}

	/**
	 * Does nothing in manual mode, where getOutcomeSet returns null; the chart and exceptions
	 * actions behave the same way.
	 */
	private void escalationGuidanceAction()
	{
		ScoringGroupPerform w = getOutcomeSet();
		if (w!=null)
			w.showEscalationGuidance();
	}

	private void viewChartAction()
	{
		ScoringGroupPerform s = getOutcomeSet();

		if (s!=null)
			ObservationsScreen.openObservations(s.getReportable().getUniqueIdAndTagName(), getPatientId(), false, false);
	}

	/**
	 * An outcome's own path wins over the manual path. A blank result falls back to the outcome's
	 * team. A null outcome with a blank path adds nothing.
	 */
	private void addEscalationsFor(ScoringGroupOutcome sgo, EscalationScreen3 existingContainer)
	{
		// If this is a manual escalation (@param sgo will be null), use the escalation path set on the
		// EscalationScreen itself.
		String escalationPathUid = manualEscalationPathUid;

		// Outcomes carry their own escalation path.
		if (sgo != null)
			escalationPathUid = sgo.getEscalationPath();

		if (!StringUtils.isBlank(escalationPathUid))
		{
			EscalationPath escalationPath = EscalationPath.getById(escalationPathUid);

			// An unknown path id yields one backstop entry labelled with the deleted-path text,
			// and the method stops, so no steps are used.
			if (escalationPath ==null)
			{
				Dialogs.showLegacyShort("One or more outcomes are configured to escalate along an Escalation Path that has been deleted. The escalation(s) will be sent to the backstop team.");
				addBackstopEscalation(existingContainer, Localizer.translateSimple("Deleted path"), null, null);
				return;
			}
			else
			{
				SmartList<TreeNode5> steps = escalationPath.getLinkedSteps();

				Patient patient = Session.getCurrentPatient();

				// The manual message is the default. For a real outcome it is replaced by one
				// built from the scheduled item's owner, and scheduledItem is non-null then
				// because outcomes only come from scheduledItem.getActions().
				RecordSink rq = RecordFactory.createRecord(EscalationUtils.manualEscalationMessage());

				if (sgo != null)
				{
					TaskStatusProvider owner = scheduledItem.getOwner();
					rq = EscalationUtils.buildEscalationMessage(sgo, scheduledItem, owner);
				}

				// Each built entry becomes one team or backstop entry through addEscalationTarget.
				ArrayList<FieldSpec> builtEntries = SessionListBuilder.buildEntries(null, steps, patient, rq);

				for (int i=0; i<builtEntries.size(); i++)
					addEscalationTarget(existingContainer, builtEntries.get(i));
			}
		}
		else
		{
			// This is the "old-style" escalation: escalate directly to
			// the team set on the outcome itself.
			if (sgo!=null)
			{
				String teamUid = sgo.getTeamUniqueId();
				addEscalationByUid(existingContainer, teamUid);
			}
		}
	}

	private void addEscalationForOutcome(ScoringGroupOutcome sgo)
	{
		ScheduledItem useScheduledItem = scheduledItem;

		if (scheduledItem!=null)
		{
			// A sub-step found for the outcome's scoring group replaces the scheduled item for
			// this container only.
			ScheduledItem subscheduledItempe = EscalationUtils.findSubStep(sgo.getScoringGroup(), scheduledItem);
			if (subscheduledItempe!=null)
				useScheduledItem = subscheduledItempe;
		}

		EscalationScreen3 existingContainer = new EscalationScreen3(this, sgo, useScheduledItem);

		// Targets are added only when the EnableEscalationsTasks flag is on and a target exists. A
		// container that ends with no teams is not shown.
		boolean ghd3Feature = AppState.hasFlag("EnableEscalationsTasks");
		if (ghd3Feature && hasEscalationTarget(sgo))
			addEscalationsFor(sgo, existingContainer);

		if (existingContainer.hasTeams())
			outcomeListContainer.addChild(existingContainer);
	}

	private void addBackstopEscalation(EscalationScreen3 forScreen, String path, String step, EscalationStep actualStep)
	{
		String backstopTeamUid = AppState.getUserProfile().getPreferenceText("EscalationBackstopTeam");

		Team team = (Team) DatabaseService.getInstance().findEntityByUid(94, backstopTeamUid);

		String teamName = Localizer.translateSimple("Unassigned");

		// A missing team still produces an entry labelled Unassigned. For example, a deleted path
		// gives the label "Deleted path > Unassigned" with whatever roster findByTeam returns for
		// the id.
		if (team==null)
			Dialogs.showLegacyOk(Localizer.translateSimple("Warning"),
				Localizer.translateSimple("Trying to escalate to the backstop team but there isn't one. You " +
					"should set a backstop team by logging in to SystmOne and going to Organisation Preferences " +
					"> eObs > eObs Escalations. This escalation will be left unassigned."));
		else
			teamName = team.getName();

		SmartList<ShiftDetail> rosteredStaff = ShiftDetail.findByTeam(backstopTeamUid);
		String updatedPath = StringUtils.join(" > ", path, teamName);
		// This caller passes true as the last argument, whereas the staff branch of
		// addEscalationTarget and addEscalationByUid pass false.
		forScreen.addTeamEntry(updatedPath, rosteredStaff, actualStep, true);
	}

	private void addEscalationTarget(EscalationScreen3 forScreen, FieldSpec escalationStepSpec)
	{
		EscalationStep stepStep = (EscalationStep) escalationStepSpec.getSchema();
		String steps = SessionListBuilder.describe(stepStep);
		String role = ((HtmlText)escalationStepSpec.getListener()).getLabel();

		// A required spec goes to the backstop team, keeping the step description as the path;
		// otherwise the spec's options are used as the rostered staff.
		if (escalationStepSpec.isRequired())
		{
			addBackstopEscalation(forScreen, steps, role, stepStep);
		}
		else
		{
			SmartList<ShiftDetail> rosteredStaff = (SmartList) escalationStepSpec.getOptions();
			forScreen.addTeamEntry(steps, rosteredStaff, stepStep, false);
		}
	}

	private void addEscalationByUid(EscalationScreen3 forScreen, String teamOrRoleUid)
	{
		// One id serves as the team id for both the name and the roster, and no step is attached.
		String teamName = Team.getNameByUniqueId(teamOrRoleUid);
		SmartList<ShiftDetail> staff = ShiftDetail.findByTeam(teamOrRoleUid);
		forScreen.addTeamEntry(teamName, staff, null, false);
	}

	private void saveEscalations()
	{
		// When validation fails, nothing is saved and the screen stays open.
		if (!isValid())
			return;

		if (countersignerField !=null)
		{
			// With a countersigner field, the commit waits for its confirm callback and happens
			// only when that reports true.
			countersignerField.confirm(new Consumer<Boolean>()
			{
				@Override
				public void accept(Boolean requiresCountersign)
				{
					if (requiresCountersign)
						commitEscalations();
				}
			});
		}
		else
			commitEscalations();
	}

	private void refreshOutcomeItems()
	{
		// Every child is cast to EscalationScreen3, which holds because rebuildOutcomes clears
		// this container and adds only such screens.
		ArrayList<ViewItem> outcomes = outcomeListContainer.getChildren();

		for (int i=0; i<outcomes.size(); i++)
			((EscalationScreen3)outcomes.get(i)).saveEscalation(patient);
	}

	private ScoringGroupPerform getOutcomeSet()
	{
		if (scheduledItem!=null)
			return (ScoringGroupPerform)scheduledItem.getOwner();
		else
			return null;
	}

	private boolean hasEscalationTarget(ScoringGroupOutcome sgo)
	{
		// A null outcome is the manual case and always counts as having a target; otherwise the
		// result is false only when both the team id and the path id are blank.
		if (sgo==null)
			return true;

		boolean hasTeam = true;

		String teamUid = sgo.getTeamUniqueId();
		String escalationPathUid = sgo.getEscalationPath();

		if (StringUtils.isBlank(teamUid) && StringUtils.isBlank(escalationPathUid))
			hasTeam = false;

		return hasTeam;
	}

	/**
	 * Rebuilds a list of outcomes for the viewer.
	 */
	private void rebuildOutcomes()
	{
		// Clearing first stops repeated rebuilds after path changes from stacking duplicate
		// containers.
		outcomeListContainer.removeAllChildren();

		if (scheduledItem!=null)
		{
			ArrayList<ScoringGroupOutcome> outcomes = scheduledItem.getActions();
			// A null list is logged and leaves the list empty.
			if (outcomes==null)
				Logger.logWarning("Got to PxSObsRecordEscalations, but the multiple outcome preference is off - turn the preference on!");
			else
				for (int i=0; i<outcomes.size(); i++)
					addEscalationForOutcome(outcomes.get(i));
		}
		else
		{
			// In manual mode nothing is shown until a path is chosen.
			if (!StringUtils.isBlank(manualEscalationPathUid))
				addEscalationForOutcome(null);
		}
	}

	private void commitEscalations()
	{
		// Clear out any old escalations.
		Escalation.removeCompletedItems(patient);

		// Each container saves its escalations for the screen's patient after the completed ones
		// have been removed.
		refreshOutcomeItems();

		if (scheduledItem !=null)
		{
			ScoringGroupPerform perform = getOutcomeSet();

			// countersignerField is non-null here because createLayout creates it whenever the
			// perform is countersigned. The countersigner id is set before the perform is
			// disabled.
			if (perform.isCountersigned())
			{
				perform.setCountersigningContext(countersignerField.getCountersignerId());
				perform.setEnabled(false);
			}
		}

		// The next-due widget exists only in scheduled mode.
		if (scoringGroupWidget!=null)
			scoringGroupWidget.saveTo(patient);

		// Outcomes are attached only after the escalations and the widget are saved, and
		// popOrFinish then closes the screen.
		if (scheduledItem !=null)
		{
			ArrayList<ScoringGroupOutcome> outcomes = scheduledItem.getActions();
			if (outcomes!=null)
				for (int i=0; i<outcomes.size(); i++)
					outcomes.get(i).attach(patient);
		}

		popOrFinish();
	}

	private void viewExceptionsAction()
	{
		ScoringGroupPerform scoringGroupPerform = getOutcomeSet();

		if (scoringGroupPerform !=null)
			ExceptionsScreen.showException(scoringGroupPerform.getReportable());
	}

	@Override
	public Colour resolveBackground(ViewItem offender)
	{
		return Colour.OFF_WHITE;
	}

	@Override
	public boolean handleUnknownAction(String actionStr)
	{
		// The labels must match the buttons and the floating button created in createLayout; a
		// return of true means the action was handled.
		if (actionStr.equals("View Escalation Guidance"))
			escalationGuidanceAction();
		else if (actionStr.equals("View Chart"))
			viewChartAction();
		else if (actionStr.equals("View Exceptions"))
			viewExceptionsAction();
		else if (actionStr.equals("Save"))
			saveEscalations();
		else
			return false;

		return true;
	}

	@Override
	public void onFilterChanged(DataConnectComponent source)
	{
		if (source==escalationPathField)
		{
			// Rebuilds only when the id differs from the one last rebuilt for, then records it, so
			// repeated notifications with the same value do nothing.
			if (!manualEscalationPathUid.equals(previousEscalationPathUid))
			{
				rebuildOutcomes();

				previousEscalationPathUid = manualEscalationPathUid;
			}
		}
		else
		{
			SourcePropertyBinder.logUnrecognised(source);
		}
	}

	@Override
	public void hideFabButton()
	{
		super.hideFabButton();

		// The path field exists only in manual mode. hideFabButton adds this screen as its
		// listener and showFabButton removes it, so the two must stay paired.
		if (escalationPathField !=null)
			escalationPathField.addDataListener(this);
	}

	@Override
	public void showFabButton()
	{
		super.showFabButton();

		if (escalationPathField !=null)
			escalationPathField.removeDataListener(this);
	}

	/**
	 * The path field's source property ManualEscalationPathUid, set in createLayout, uses this
	 * getter and setter name.
	 */
	public String getManualEscalationPathUid()
	{
		return manualEscalationPathUid;
	}

	public void setManualEscalationPathUid(String escalationPathUid)
	{
		this.manualEscalationPathUid = escalationPathUid;
	}

	@Override
	protected ViewItem createLayout()
	{
		LayoutContainer cl = createHorizontalPanel(Orientation.VERTICAL);

		ScoringGroupPerform w = getOutcomeSet();

		// Show the scoring group summary
		if (w!=null)
		{
			RowWrapper bl = createPanel(LayoutContainer.Orientation.VERTICAL);
			// The summary background colour is built from the scheduled item's order value.
			bl.setBackgroundColour(new Colour(scheduledItem.getOrder()));
			bl.setItemGap(Spacing.NONE);

			StyledText tv = createTextLines(w.getMessage(), 1);
			tv.setStyle(StyledText.TextStyle.BODY_LARGE);
			bl.addAligned(tv, LayoutContainer.Alignment.CENTRED);

			StyledText nameText = createTextLines(w.getReportable().getName(), 0);
			bl.addAligned(nameText, LayoutContainer.Alignment.CENTRED);

			StyledText timeString = createTextLines(Localizer.formatObject("Due at {0}", scheduledItem.getDtDue().formatTime()), 1);
			bl.addAligned(timeString, LayoutContainer.Alignment.CENTRED);

			LayoutContainer centerPanel = createHorizontalPanel(Orientation.HORIZONTAL);
			centerPanel.addChild(bl);
			cl.addAligned(centerPanel, LayoutContainer.Alignment.CENTRED);
		}
		else
		{
			// Manual mode gets a mandatory picker of escalation paths instead of the summary.
			escalationPathField = createSwitchTx("Escalation Path", true);
			escalationPathField.setListData(EscalationPath.getChoices());
			escalationPathField.setSourceProperty("ManualEscalationPathUid");
			escalationPathField.setMandatory(true);
			cl.addChild(escalationPathField);
		}

		// The container must exist before rebuildOutcomes, which clears it and fills it.
		outcomeListContainer = createHorizontalPanel(Orientation.VERTICAL);
		cl.addChild(outcomeListContainer);
		rebuildOutcomes();

		if (w!=null && w.isCountersigned())
		{
			countersignerField = new CountersignerSelector(this);
			cl.addChild(countersignerField);
			countersignerField.setVisible(true);
			// The countersigner choices are the staff roles listed under ObsRolesCanCountersign
			// plus the countersign teams.
			SmartList<StaffRole> countersignerRoles = StaffRole.filterByUniqueIds(AppState.getStringList("ObsRolesCanCountersign"));
			countersignerRoles.addAll(Team.getCountersignTeams());
			countersignerField.setCountersignerOptions(countersignerRoles);
		}

		if (w!=null)
		{
			RowWrapper ll = cl.addChild(createPanel(Orientation.VERTICAL));

			ClinicalEntity scoringGroup = w.getReportable();
			DateTime scoringGroupAsDateTime = scheduledItem.getDtDue();
			String guidString = scoringGroup.getUniqueId();
			PxIdentifier tbId = new PxIdentifier(guidString, "ScoringGroup");

			// The widget gets the due time, the outcomeTime from the constructor and the scheduled
			// item; commitEscalations later saves it to the patient.
			scoringGroupWidget = ll.addChild(new NextDueObservationPanel(this, tbId, scoringGroupAsDateTime,
				outcomeTime, null, null, scheduledItem));

			TextDisplayable.Emphasis medium = TextDisplayable.Emphasis.MEDIUM_EMPHASIS;
			cl.addChild(createButtonTx(medium, "View Escalation Guidance"));
			cl.addChild(createButtonTx(medium, "View Chart"));
			cl.addChild(createButtonTx(medium, "View Exceptions"));
		}

		setFloatingActionButtonTx("Save");

		return cl;
	}
}
