/*
 * Collects a referral out for the active patient: an organisation, a reason picked from a list,
 * free text when the picked reason is the "other" one, and whether to add a recall. The form
 * fields bind by property name to this class's getter and setter pairs. While the FAB is hidden,
 * the screen listens to the reason picker so it can show or hide the free-text field. A "Save"
 * action validates the form, appends a new ReferOut to the patient, saves it, then closes the
 * screen. After closing, getRunnableToRunAfterFinishScreen opens a recall screen when both flags
 * allow it.
 */
package app.clinical;

public final class AddReferralOutScreen extends Screen implements FilterChangeListener
{
	private PrunitChoiceField reasonField = null;
	private TextInputField otherReasonField = null;
	private String otherReason = "", organisationName = "";
	private PrunitChoice pcReason = null;
	/**
	 * submitted only becomes true in submitReferral, so leaving the screen without saving never
	 * offers a recall.
	 */
	private boolean shouldAddRecall = true, submitted = false;

	public AddReferralOutScreen()
	{
		setTitleFormatted("Add Referral Out");
	}

	private boolean isSelectedReferrer()
	{
		// A null reason is compared as an empty id, so callers need no null check before the form
		// has a choice.
		return (pcReason != null ? pcReason.getUniqueId() : "").equals(ReferralConstants.getOtherReasonId());
	}

	private void submitReferral()
	{
		Patient patient = Session.getActivePatient();
		Event event = patient.getCurrentEventOrCreate();
		ReferOut referOut = new ReferOut();
		referOut.setEvent(event);
		referOut.setDtCreation(DateTime.now());
		referOut.setPcReasonUid(pcReason.getUniqueId());
		StaffRole staffMember = AppState.getCurrentStaffMember();
		referOut.setCreatedByStaffUid(staffMember.getUniqueId());
		referOut.setRefTo(organisationName);
		referOut.setType(0);
		// Free text is stored only for the "other" reason, so text typed before switching to
		// another reason is dropped.
		referOut.setTextualReason(isSelectedReferrer() ? otherReason : null);
		referOut.setRefFrom(staffMember.getPerson().getFullName());
		referOut.setDiag("");
		referOut.setUrgency("");
		referOut.setReason(pcReason.getName());
		referOut.setService("");
		referOut.setTransInfo("");
		referOut.setDEnd(DateTime.emptyDate());
		referOut.setOutcome("");
		referOut.setStatus("");
		referOut.markNew();
		patient.getReferOuts().add(referOut);
		// This is set before the save starts, so once popOrFinish closes the screen the recall
		// follow-up is offered.
		submitted = true;
		Session.savePatientThen(patient, true, new Runnable() { @Override public void run()
		{
			popOrFinish();
		}});
	}

	@Override public void onFilterChanged(DataConnectComponent component)
	{
		if(component == reasonField)
			otherReasonField.setVisible(isSelectedReferrer());
	}

	@Override public void hideFabButton()
	{
		super.hideFabButton();
		reasonField.addDataListener(this);
		// This runs right after registering, so the free-text field's visibility matches a reason
		// that was already chosen.
		onFilterChanged(reasonField);
	}

	@Override public void showFabButton()
	{
		super.showFabButton();
		// Removing here pairs with the add in hideFabButton, so the picker does not notify this
		// screen while the FAB shows.
		reasonField.removeDataListener(this);
	}

	public String getOrganisationName()
	{
		return organisationName;
	}

	public String getOtherReason()
	{
		return otherReason;
	}

	public PrunitChoice getPcReason()
	{
		return pcReason;
	}

	@Override public Runnable getRunnableToRunAfterFinishScreen()
	{
		if(shouldAddRecall && submitted)
			return new Runnable() { @Override public void run()
			{
				ScreenRouter.openScreen(new RecallAddScreen());
			}};

		return null;
	}

	public boolean getShouldAddRecall()
	{
		return shouldAddRecall;
	}

	@Override public boolean handleUnknownAction(String action)
	{
		if(action.equals("Save"))
		{
			// The action is reported as handled even when validation fails, so "Save" never
			// reaches the superclass.
			if(isValid())
				submitReferral();

			return true;
		}

		return super.handleUnknownAction(action);
	}

	public void setOrganisationName(String organisationName)
	{
		this.organisationName = organisationName;
	}

	public void setOtherReason(String otherReason)
	{
		this.otherReason = otherReason;
	}

	public void setPcReason(PrunitChoice pcReason)
	{
		this.pcReason = pcReason;
	}

	public void setShouldAddRecall(boolean shouldAddRecall)
	{
		this.shouldAddRecall = shouldAddRecall;
	}

	@Override protected ViewItem createLayout()
	{
		LayoutContainer layout = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

		// Organisation name
		TextInputField organisationField = createToggleTx(false, "Organisation");
		organisationField.setMaximumLength(255);
		organisationField.setMandatory(true);
		// The property names must match this screen's getter and setter names, for example
		// "OrganisationName" with getOrganisationName and setOrganisationName.
		organisationField.setSourceProperty("OrganisationName");
		layout.addChild(organisationField);

		// Reason (picker)
		reasonField = createOptionsButtonNoHint("Reason for referral", Long.toString(6L));
		reasonField.setMandatory(true);
		reasonField.setSourceProperty("PcReason");
		layout.addChild(reasonField);

		// Other reason
		otherReasonField = createToggleTx(false, "Reason");
		otherReasonField.setMaximumLength(50);
		otherReasonField.setMandatory(true);
		otherReasonField.setSourceProperty("OtherReason");
		layout.addChild(otherReasonField);

		// Add recall
		LabelledView recallField = createFormattedLabel("Add recall after saving");
		recallField.setSourceProperty("ShouldAddRecall");
		layout.addChild(recallField);

		// The "Save" label matches the action that handleUnknownAction handles.
		showSnackbarTx("Save", "fab_save");

		return layout;
	}
}
