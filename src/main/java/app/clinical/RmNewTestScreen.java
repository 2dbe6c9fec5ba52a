/*
 * Builds a screen with three date pickers bound to the DateOfBirth property, which differ only in
 * their mandatory setting. It also holds a list editor of the current user's staff roles, bound to
 * SelectedItems through this screen's getter and setter. In the patient app, hiding the fab button
 * registers the screen with PatientUpdateListener and showing it removes the registration;
 * onCompleted shows the background patient's name. Refresh data is an error message from
 * RecordMessages, and every unknown action shows its id and is reported as unhandled.
 */
package app.clinical;

import static app.clinical.LayoutContainer.Orientation.VERTICAL;

public class RmNewTestScreen extends Screen implements CompletionCallback
{
	// Fields
	private DateTime dateOfBirth = null;
	private SmartList<StaffRole> selectedItems = new SmartList<StaffRole>();

	// Data fields
	private LayoutContainer panel = null;

	public RmNewTestScreen()
	{
		setTitleFormatted("RM New Test 2");
	}

	public static void launch()
	{
		ScreenRouter.openScreen(new RmNewTestScreen());
	}

	@Override
	public void hideFabButton()
	{
		// Registers for patient updates only in the patient app; showFabButton removes the
		// listener under the same test, so the two checks must stay identical.
		super.hideFabButton();

		if (AppState.isPatientApp())
			PatientUpdateListener.getInstance().addListener(this);
	}

	@Override
	public Object fetchRefreshData()
	{
		return RecordMessages.getRefreshErrorMessage();
	}

	@Override
	public void showFabButton()
	{
		super.showFabButton();

		if (AppState.isPatientApp())
			PatientUpdateListener.getInstance().removeListener(this);
	}

	public DateTime getDateOfBirth()
	{
		return dateOfBirth;
	}

	public SmartList<StaffRole> getSelectedItems()
	{
		return selectedItems;
	}

	@Override
	public ActionContainer createLayout()
	{
		panel = createHorizontalPanel(VERTICAL);

		DatePicker2.PickerMode pickerMode = DatePicker2.PickerMode.DATE;

		DatePicker2 mandatoryPicker = createDatePickerTx(pickerMode, "Mandatory set to true");
		// All three pickers name the same DateOfBirth property; they differ only in what
		// setMandatory receives.
		mandatoryPicker.setSourceProperty("DateOfBirth");
		mandatoryPicker.setMandatory(true);
		panel.addChild(mandatoryPicker);

		DatePicker2 nonMandatoryPicker = createDatePickerTx(pickerMode, "Mandatory set to false");
		nonMandatoryPicker.setSourceProperty("DateOfBirth");
		nonMandatoryPicker.setMandatory(false);
		panel.addChild(nonMandatoryPicker);

		DatePicker2 nullMandatoryPicker = createDatePickerTx(pickerMode, "Mandatory not set");
		nullMandatoryPicker.setSourceProperty("DateOfBirth");
		// This picker never calls setMandatory, so it shows the control's default behaviour.
		panel.addChild(nullMandatoryPicker);

		PairList<StaffRole> items = PairList.fromItems(StaffRole.getCurrentUserRoles());

		ListEditor favouriteStaffList = new ListEditor(this
			, "Add all your favourite staff members", items);
		// The editor reads and writes the SelectedItems property on this screen, which matches
		// getSelectedItems and setSelectedItems.
		favouriteStaffList.setSourceObject(this);
		favouriteStaffList.setSourceProperty("SelectedItems");

		panel.addChild(favouriteStaffList);

		return panel;
	}

	@Override
	public void onCompleted()
	{
		Dialogs.showLegacyDirect("Background patient refreshed: "
			+ Session.getBackgroundPatient().getNameValue());
	}

	@Override
	public boolean handleUnknownAction(String actionId)
	{
		Dialogs.showLegacyDirect("Button pressed: " + actionId);

		// Returning false reports the action as not handled, even after the dialog is shown.
		return false;
	}

    public void setDateOfBirth(DateTime dateOfBirth)
    {
        this.dateOfBirth = dateOfBirth;
    }

    public void setSelectedItems(SmartList<StaffRole> selectedItems)
    {
        this.selectedItems = selectedItems;
    }

	@Override
	public void onRefreshResult(Object result)
	{
		RecordMessages.openLink(result);
	}

	@Override
	public boolean getRefreshable()
	{
		return true;
	}

	@Override
	public SmartList<MenuEntry> getToolbarButtonsImpl()
	{
		return null;
	}

}
