/*
 * Compound widget showing a patient header: a bold name line with an expand icon, above a
 * collapsible details row of text labels and a photo. Pressing the header sends ToggleExpand,
 * which flips the details row's visibility and swaps the icon. bindPatient fills the labels from a
 * patient and must run after the layout exists, because it writes into the widgets built there.
 */
package app.clinical;

/** Displays common patient data, expandable to other items */

public class PatientHeaderRow extends AbstractCompoundWidget {
	private StyledText nameText = null;
	private IconWidget expandIcon = null;

    private LayoutContainer detailsRow = null;
    private LayoutContainer detailsColumn = null;

	private StyledText titleText = null;
	private StyledText nhsText = null;
	private StyledText hospitalText = null;
	private StyledText idText = null;

	private IconWidget personIcon = null;

	private boolean expanded = false;

	public PatientHeaderRow (Screen screen, boolean expanded) {
		super(screen);
		// Stored before initLayout, which reads it to pick the icon and the initial details
		// visibility.
		this.expanded = expanded;
		initLayout();
	}

	/** Creates a detail label in the details column. */
	private StyledText createDetailLabel (Screen s, boolean bold) {
		// detailsColumn must already exist. Labels are appended as they are created, so the order
		// of calls fixes the display order: title, NHS, hospital, id.
		StyledText result = s.createTextWithLines(0);
		result.setBold(bold);
		detailsColumn.addChild(result);
		return result;
	}

	public boolean onButtonPressed(final String actionCommand){
		boolean isHandled = false;

		if(actionCommand.equals("ToggleExpand")){
			// Reads the row's current visibility rather than the expanded field, so expanded only
			// records the initial state.
			boolean newValue = !detailsRow.getVisible();
			this.detailsRow.setVisible(newValue);
			expandIcon.setImage(expandIconName(newValue));
			// true means handled.
			isHandled = true;
		} else {
			isHandled = super.onButtonPressed(actionCommand);
		}

		return isHandled;
	}

    protected ActionContainer createLayout (final Screen screen) {
		LayoutContainer header = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		header.setBackgroundColour(Colour.WHITE);
       	header.setPadding(Spacing.SMALL, Spacing.TINY, Spacing.SMALL, Spacing.SMALL);
       	header.setItemGap(Spacing.NONE);
		header.setStretchColumn(1);
		// Presses on the header give this command, which onButtonPressed handles.
		header.setActionCommand("ToggleExpand");

		// Header Row 1 with name and expand button
		LayoutContainer nameRow = screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		header.addChild(nameRow);
		nameRow.setStretchColumn(1);

		nameText = screen.createTextWithLines(0);
		nameText.setBold(true);
		nameRow.addAligned(nameText, LayoutContainer.Alignment.CENTRED);
		expandIcon = screen.createImageButton(expandIconName(expanded), IconWidget.IconSize.MEDIUM, IconWidget.IconColour.ACCENT);
		nameRow.addAligned(expandIcon, LayoutContainer.Alignment.CENTRED);

		// Detail row with data and photo
		detailsRow = screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		detailsRow.setStretchColumn(1);

		detailsColumn = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		detailsColumn.setItemGap(Spacing.NONE);
		detailsRow.addChild(detailsColumn);

		titleText = createDetailLabel(screen, false);
		nhsText = createDetailLabel(screen, true);
		hospitalText = createDetailLabel(screen, true);
		idText = createDetailLabel(screen, false);

		personIcon = screen.createImageWithSize (90, "person");

        detailsRow.addAligned(this.personIcon, LayoutContainer.Alignment.CENTRED);
		header.addChild(detailsRow);

		// The details row starts shown or hidden according to the constructor flag, matching the
		// icon chosen above.
		detailsRow.setVisible(expanded);

		return header;
    }

	public void bindPatient (Patient patient) {
		String breadcrumb = patient.getUniqueId();
		String name = patient.getRegisteredGpRoleId();
		String gender = patient.getGenderDisplay();
	    String formattedNhsNumber = patient.getFormattedNhsNumber();
	    DateTime dateOfBirth = patient.getBirthDate();
		String dobRange = patient.getDobRange();
		String hospitalNumber = patient.getHospitalNumber();

		// The title reads as the birth date in format 1, then the date-of-birth range in brackets,
		// then the gender display.
		String titleValue = DateTime.format(dateOfBirth, 1) + " (" + dobRange + ") " + gender;
		// Empty NHS or hospital numbers show a translated placeholder instead of leaving the label
		// empty.
		String nhsValue = StringUtils.defaultIfEmpty(formattedNhsNumber, Localizer.translateSimple("No NHS number"));
		String hospitalValue = StringUtils.defaultIfEmpty(hospitalNumber, Localizer.translateSimple("No hospital number"));
		String idValue = ObservationUtil.formatBreadcrumb(breadcrumb);

		boolean hospitalNumberExists = !StringUtils.isNullOrBlank(hospitalNumber);
		boolean nhsNumberExists = !StringUtils.isNullOrBlank(formattedNhsNumber);
		// The hospital number is preferred, then the NHS number. Example: name "X" with hospital
		// "H1" and NHS "N2" shows "X, H1"; with no hospital number it shows "X, N2".
		if (hospitalNumberExists) {
			name += ", " + hospitalNumber;
		} else if (nhsNumberExists) {
			name += ", " + formattedNhsNumber;
		}

        this.nameText.setText(name);

		this.titleText.setTextOrHide(titleValue);
		this.nhsText.setTextOrHide(nhsValue);
		this.hospitalText.setTextOrHide(hospitalValue);
		this.idText.setTextOrHide(idValue);

		patient.bindIcon(this.personIcon);
	}

	/** Image file name */
    private String expandIconName (boolean expand) { return expand ? "phoenix_contract" : "phoenix_expand"; }
}
