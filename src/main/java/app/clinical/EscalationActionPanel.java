/*
 * Presents an escalation's action status as a mandatory three-way choice, plus a reason choice, an
 * action-performed choice and notes, all bound by source property to this panel's getters and
 * setters. Changes to the status field reach onFilterChanged, which re-runs updateVisibility so
 * that only the choice the status needs is shown. applyOutcome then copies the chosen code and the
 * current user onto an Escalation. init must run after the layout exists, since it attaches the
 * listener to actionStatusField.
 */
package app.clinical;

import app.clinical.LayoutContainer.Orientation;

public class EscalationActionPanel extends AbstractCompoundWidget implements FilterChangeListener, Marker {
	/* Bound fields */
	private String actionStatus = "Action required";
	private PrunitChoice pcReasonActionNotRequired = null, pcOutcome = null;
	private String notes = "";
	/* Views */
	private PrunitChoiceField reasonField = null, outcomeField = null;
	private TextInputField notesField = null;
	private FormField actionStatusField = null;

	public EscalationActionPanel(Screen screen, ScoringGroupOutcome outcome) {
		super(screen);

		// The shadow map key comes from the outcome's unique id, and uniqueIdOrNull may give null
		// for it.
		setShadowMapKey(ClinicalEntity.uniqueIdOrNull(outcome));
		initLayout();
	}
	
	/**
	 * Keys equal labels, so the stored status is the display string itself, and every status
	 * comparison in this class depends on these exact texts.
	 */
	private PairList<String> actionStatusOptions() {
		PairList<String> pl = new PairList<>();
		pl.addLabel("Action required", "Action required");
		pl.addLabel("Action not required", "Action not required");
		pl.addLabel("Action already completed", "Action already completed");
		return pl;
	}

	private void bindField(DataConnectComponent c, String sourceProperty) {
		c.setSourceProperty(sourceProperty);
		c.setSourceObject(this);
		// Compound widgets also get a shadow map key made of getSourcePropertyShadowMapKey() and
		// the property name joined by "_", so property Notes gives that key followed by "_Notes".
		if (c instanceof AbstractCompoundWidget)
			((AbstractCompoundWidget)c).setShadowMapKey(StringUtils.join("_", getSourcePropertyShadowMapKey(), sourceProperty));
	}
	
	private void updateVisibility() {
		// reasonField shows only for "Action not required" and outcomeField only for "Action
		// already completed"; "Action required" hides both.
		boolean reasonRequired = !actionStatus.equals("Action not required");
		reasonField.setVisible(!reasonRequired);

		boolean actionCompleted = actionStatus.equals("Action already completed");
		outcomeField.setVisible(actionCompleted);
	}

	@Override
	public void onFilterChanged(DataConnectComponent component) {
		// Only the status field is expected as a source here; any other component is logged.
		if (component == actionStatusField)
			updateVisibility();
		else
			SourcePropertyBinder.logUnrecognised(component);
	}

	/* Getters */
	public String getActionStatus() {
		return actionStatus;
	}

	public String getNotes() {
		return notes;
	}

	public PrunitChoice getPcOutcome() {
		return pcOutcome;
	}

	public PrunitChoice getPcReasonActionNotRequired() {
		return pcReasonActionNotRequired;
	}

	@Override
	protected ActionContainer createLayout(Screen screen) {
		RowWrapper content = screen.createPanel(Orientation.VERTICAL);
		content.setBackgroundColour(Colour.OFF_WHITE);

		/* Action Status */
		actionStatusField = screen.createSwitchTx("Action Status", false);
		actionStatusField.setListData(actionStatusOptions());
		bindField(actionStatusField, "ActionStatus");
		actionStatusField.setMandatory(true);
		content.addChild(actionStatusField);

		/* Reason no action required */
		reasonField = screen.createOptionsButtonNoHint("Reason", "EscalationReasonNoActionRequired");
		bindField(reasonField, "PcReasonActionNotRequired");
		reasonField.setMandatory(true);
		content.addChild(reasonField);

		/* The action performed */
		outcomeField = screen.createOptionsButtonNoHint("Action performed", "EscalationActionTaken");
		bindField(outcomeField, "PcOutcome");
		outcomeField.setMandatory(true);
		content.addChild(outcomeField);

		/* Notes */
		notesField = screen.createToggleTx(true, "Notes");
		bindField(notesField, "Notes");
		notesField.setMaximumLength(500);
		content.addChild(notesField);

		/* Return the container */
		return content;
	}

	@Override
	public void init() {
		super.init();

		// The listener is added after super.init and removed in uninit, so status changes re-run
		// updateVisibility only while initialised; the call below sets visibility for the status
		// already bound.
		actionStatusField.addDataListener(this);

		/* Set the visibility */
		updateVisibility();
	}

	@Override
	public void uninit() {
		super.uninit();

		actionStatusField.removeDataListener(this);
	}
	
	/**
	 * Only the two non-default statuses change the escalation, and both record the current user as
	 * staff and recorder. The matching choice must be set beforehand, because its unique id is
	 * read without a null check; "Action required" leaves the escalation untouched.
	 */
	public void applyOutcome(Escalation escalation) {
		if (actionStatus.equals("Action not required")) {
			String code = pcReasonActionNotRequired.getUniqueId();
			escalation.setActionTakenStaff(ContextValue.ofCurrentUser());
			escalation.setActionTakenRecordedBy(ContextValue.ofCurrentUser());
			escalation.setNoActionTakenReason(code);
		} else if (actionStatus.equals("Action already completed")) {
			String code = pcOutcome.getUniqueId();
			escalation.setActionTakenStaff(ContextValue.ofCurrentUser());
			escalation.setActionTakenRecordedBy(ContextValue.ofCurrentUser());
			escalation.setActionTakenChoiceUid(code);
		}
	}

	/* Setters */
	public void setActionStatus(String actionStatus) {
		this.actionStatus = actionStatus;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setPcOutcome(PrunitChoice pcOutcome) {
		this.pcOutcome = pcOutcome;
	}

	public void setPcReasonActionNotRequired(PrunitChoice pcReasonActionNotRequired) {
		this.pcReasonActionNotRequired = pcReasonActionNotRequired;
	}
}
