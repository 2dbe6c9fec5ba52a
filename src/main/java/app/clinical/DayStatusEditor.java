/*
 * Lets the user record a green or red day status, with a date and an optional reason, against the
 * foreground patient's latest hospital admission. openEditor copies type, status and reason from
 * an existing HospitalAdmissionStatus and opens the screen. createLayout binds the date picker,
 * status switch and reason picker to the DtStatus, Status and PcStatusReason properties.
 * onFilterChanged shows the reason picker only while the status is red. A Save action validates
 * the form, asks for confirmation if a red day has no reason, then creates and saves a new status
 * entity and closes the screen.
 */
package app.clinical;

public final class DayStatusEditor extends Screen implements FilterChangeListener
{
	/**
	 * Copied from the opened status and passed unchanged to the saved entity.
	 */
	private long type = -1;
	private DateTime dtStatus = DateTime.newInstance();
	private long status = -1;
	private PrunitChoice pcStatusReason = null;
	
	private FormField statusField = null;
	private PrunitChoiceField reasonField = null;
	
	private DayStatusEditor() {}

	/**
	 * Option list for the status switch; -1 with an empty label means no status is chosen, which
	 * matches the field's initial value.
	 */
	public static PairList<Long> getStatuses()
	{
		PairList<Long> statuses = new PairList<Long>();
		
		statuses.addLongLabel(-1L, "");
		statuses.addLongLabel(2L, "Green day");
		statuses.addLongLabel(1L, "Red day");
		
		return statuses;
	}
	
	public static void openEditor(HospitalAdmissionStatus status)
	{
		String lblEditor = Localizer.formatObjectInContext("{0} status", "Param is the type of status", status.getTypeText());
		String pcReason = status.getPcStatusReasonUid();
		
		DayStatusEditor editor = new DayStatusEditor();
		editor.setTitle(lblEditor);
		editor.type = status.getType();
		editor.status = status.getStatus();
		// The reason is looked up by unique ID and may come back null, which saveStatus treats as
		// no reason given.
		editor.pcStatusReason = PrunitChoice.getChoiceByUniqueId(pcReason);
		
		ScreenRouter.openScreen(editor);
	}
	
	private void saveStatus()
	{
		if(!super.isValid())
			return;
		
		// A red day with no reason needs the user's Yes before submit runs; every other case
		// submits at once.
		if(isRedDay() && pcStatusReason == null)
		{
			Startable onSave = new Startable()
			{
				public void onStart()
				{
					submit();
				}
				
				public void onStop() {}
			};
			
			Dialogs.showLegacyYesNoAction(onSave, "You have not entered a reason for a red day status. Are you sure you want to continue?", null);
		}
		else
			submit();
	}

	private void submit()
	{
		Patient patient = Session.getForegroundPatient();
		String patientUniqueId = patient.getUniqueId();

		HospitalAdmission2 admission = ObservationUtil.findLatestEvent(patient);
		String admissionUniqueId = admission.getUniqueId();
		String organisationUniqueId = admission.getOrganisation();

		// The reason ID stays empty unless the day is red, so a reason picked before switching to
		// green is not saved.
		String pcStatusReasonUniqueId = "";

		if(isRedDay() && pcStatusReason != null)
			pcStatusReasonUniqueId = pcStatusReason.getUniqueId();
		
		HospitalAdmissionStatus hospitalAdmissionStatus = HospitalAdmissionStatus.create(patientUniqueId, admissionUniqueId, organisationUniqueId, type, status, pcStatusReasonUniqueId, dtStatus);
		
		SaveEntityJob.save(hospitalAdmissionStatus, true);
		
		popOrFinish();
	}
	
	private boolean isRedDay()
	{
		return status == 1L;
	}
	
	private void updateReasonVisibility()
	{
		reasonField.setVisible(isRedDay());
	}
	
	public void onFilterChanged(DataConnectComponent filterField)
	{
		if(filterField == statusField)
			updateReasonVisibility();
		else
			SourcePropertyBinder.logUnrecognised(filterField);
	}
	
	public void hideFabButton()
	{
		super.hideFabButton();
		
		// Listening starts here, and updateReasonVisibility runs at once so the reason field
		// matches the current status before any change.
		statusField.addDataListener(this);
		updateReasonVisibility();
	}
	
	public void showFabButton()
	{
		super.showFabButton();

		// Stops listening, so status changes no longer toggle the reason field.
		statusField.removeDataListener(this);
	}
	
	public DateTime getDtStatus()
	{
		return dtStatus;
	}
	
	public PrunitChoice getPcStatusReason()
	{
		return pcStatusReason;
	}
	
	public long getStatus()
	{
		return status;
	}
	
	public boolean handleUnknownAction(String action)
	{
		if(action.equals("Save"))
		{
			saveStatus();
			return true;
		}
		else
			return super.handleUnknownAction(action);
	}
	
	public void setDtStatus(DateTime dtStatus)
	{
		this.dtStatus = dtStatus;
	}
	
	public void setPcStatusReason(PrunitChoice pcStatusReason)
	{
		this.pcStatusReason = pcStatusReason;
	}
	
	public void setStatus(long status)
	{
		this.status = status;
	}
	
	protected ViewItem createLayout()
	{
		LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		
		DatePicker2 datePicker = createDatePickerTx(DatePicker2.PickerMode.DATE_TIME, "Date");
		datePicker.setAllowPast(true);
		datePicker.setAllowFuture(false);
		datePicker.setSourceProperty("DtStatus");
		datePicker.setMandatory(true);
		panel.addChild(datePicker);
		
		statusField = createSwitchTx("Status", false);
		statusField.setListData(getStatuses());
		statusField.setSourceProperty("Status");
		statusField.setMandatory(true);
		panel.addChild(statusField);
		
		reasonField = createOptionsButtonNoHint("Reason", Long.toString(322L));
		reasonField.setSourceProperty("PcStatusReason");
		panel.addChild(reasonField);
		
		showSnackbarTx("Save", "fab_save");
		
		return panel;
	}
}
