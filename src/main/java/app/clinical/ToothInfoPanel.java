/*
 * Lays out an outcome's message text, styled as a warning when its message type is 1, and any
 * extra information in a labelled content view, then serves as the container for escalation
 * entries added later. createEntry builds the entry's HTML label from an escalation message for
 * the outcome, the scheduled item and its owner. createEntryWithType adds the entry to the same
 * row layout and returns it. hasContent reports whether anything, notes or entries, has been
 * added.
 */
package app.clinical;

/**
 * Shows the outcome's text and holds the escalation entries added to it.
 */
class ToothInfoPanel extends AbstractCompoundWidget {

	private ScoringGroupOutcome tooth = null;
	private ScheduledItem question = null;
	private RowWrapper layout = null;

	public ToothInfoPanel(Screen screen, ScoringGroupOutcome tooth, ScheduledItem question) {
		super(screen);
		this.tooth = tooth;
		this.question = question;
		initLayout();
	}

	/**
	 * Adds the primary text and any extra information.
	 */
	private void addNotes(Screen screen, RowWrapper layout) {
		String primary = tooth.getMessageText();
		if (!StringUtils.isBlank(primary)) {
			StyledText label = screen.createTextLines(primary, 0);
			if (tooth.getMsgType() == 1) {
				label.setStyle(StyledText.TextStyle.WARNING_MEDIUM);
			} else {
				label.setStyle(StyledText.TextStyle.BODY_MEDIUM);
			}
			layout.addChild(label);
		}
		String secondaryText = tooth.getMsgExtra();
		if (!StringUtils.isBlank(secondaryText)) {
			StyledText detail = screen.createTextLines(secondaryText, 0);
			String notesLabel = Localizer.translateSimple("Extra information");
			layout.addChild(screen.createContentView("", notesLabel, detail, false));
		}
	}

	@Override
	protected ActionContainer createLayout(Screen screen) {
		layout = new RowWrapper(screen, LayoutContainer.Orientation.VERTICAL);
		layout.setItemGap(Spacing.MEDIUM_SMALL);
		// With a null outcome the layout starts empty, so hasContent stays false until an entry is
		// added.
		if (tooth != null) {
			addNotes(screen, layout);
		}
		return layout;
	}

	public EscalationScreen4 createEntry(String title, String typeTitle, SmartList<ShiftDetail> shifts, EscalationStep currentEscalationStep) {
		ScoringGroupOutcome tooth = this.tooth;
		ScheduledItem question = this.question;
		// question must be non-null here; only createEntryWithType allows a null question.
		TaskStatusProvider owner = question.getOwner();
		RecordSink message = EscalationUtils.buildEscalationMessage(tooth, question, owner);
		String htmlContent = message.getLabel();
		return createEntryWithType(title, typeTitle, shifts, currentEscalationStep, htmlContent);
	}

	public EscalationScreen4 createEntryWithType(String title, String typeTitle, SmartList<ShiftDetail> shifts, EscalationStep currentEscalationStep, String htmlContent) {
		ClinicalEntity owner = null;
		if (this.question != null) {
			// The owner is cast to ClinicalEntity, so the scheduled item's owner must be one.
			owner = (ClinicalEntity) this.question.getOwner();
		}
		EscalationScreen4 entry = new EscalationScreen4(getScreen(), tooth, title, typeTitle, shifts, htmlContent, owner, currentEscalationStep, question);
		return layout.addChild(entry);
	}

	public boolean hasContent() {
		return (layout.getChildCount() > 0);
	}

}
