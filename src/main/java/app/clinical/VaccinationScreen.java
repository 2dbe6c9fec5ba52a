/*
 * Root screen for the vaccination workflow: a centred icon and heading sit above two rows of
 * buttons, and onButtonPressed routes their tags to the check-in, recipient queue,
 * identify-and-vaccinate and certificate screens.
 */
package app.clinical;

public class VaccinationScreen extends Screen {
	public VaccinationScreen() {
		setTitleFormatted("Covid-19 Vaccination");
		setRootScreen(true);
	}

	/**
	 * Builds a horizontal row of three centred icons with tiny gaps: the caption, a small fixed
	 * icon, then the arrow. It wraps the row in a LayoutButtonItem labelled buttonText; the
	 * "Identify & Vaccinate" text used with it matches a tag onButtonPressed checks.
	 */
	private ViewItem buildVaccinationRow(String captionImageName, String arrowImageName,
		String buttonText) {
		LayoutContainer subLayout = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		subLayout.setItemGap(Spacing.TINY);
		subLayout.addAligned(
			createImageButton(captionImageName, IconWidget.IconSize.MEDIUM_LARGE,
				IconWidget.IconColour.PRIMARY), LayoutContainer.Alignment.CENTRED);
		subLayout.addAligned(
			createImageButton("phoenix_change_screens", IconWidget.IconSize.SMALL,
				IconWidget.IconColour.PRIMARY), LayoutContainer.Alignment.CENTRED);
		subLayout.addAligned(
			createImageButton(arrowImageName, IconWidget.IconSize.MEDIUM_LARGE,
				IconWidget.IconColour.PRIMARY), LayoutContainer.Alignment.CENTRED);
		return new LayoutButtonItem(this, buttonText, subLayout, this, Spacing.TINY);
	}

	public static void show() {
		ScreenRouter.openScreen(new VaccinationScreen());
	}

	/**
	 * Each of the four button texts used in createLayout is matched exactly here; any other tag
	 * goes to the superclass, and handled tags return true.
	 */
	@Override
	public boolean onButtonPressed(String tag) {
		if (tag.equals("Check In")) {
			RecipientSearchScreen.openCheckIn();
		} else if (tag.equals("Recipient Queue")) {
			RecipientQueueScreen.open();
		} else if (tag.equals("Identify & Vaccinate")) {
			RecipientSearchScreen.openIdentify();
		} else if (tag.equals("Check Certificate")) {
			VaccinationCertificateScreen.open();
		} else {
			return super.onButtonPressed(tag);
		}

		return true;
	}

	@Override
	protected ViewItem createLayout() {
		// Small start and end gaps and medium top and item gaps frame the header and the list
		// below it.
		LayoutContainer mainLayout = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		mainLayout.setTopGap(Spacing.MEDIUM);
		mainLayout.setItemGap(Spacing.MEDIUM);
		mainLayout.setStartGap(Spacing.SMALL);
		mainLayout.setEndGap(Spacing.SMALL);

		LayoutContainer headerLayout = mainLayout.addChild(
			createHorizontalPanel(LayoutContainer.Orientation.VERTICAL));

		headerLayout.addAligned(
			createImageButton("patientrecord_vaccination", IconWidget.IconSize.LARGE,
				IconWidget.IconColour.ACCENT), LayoutContainer.Alignment.CENTRED);
		StyledText headerTextItem = headerLayout.addAligned(createBodyLabel("Covid-19 Vaccination"),
			LayoutContainer.Alignment.CENTRED);
		headerTextItem.setStyle(StyledText.TextStyle.HEADING);

		LayoutContainer listLayout = mainLayout.addChild(
			createHorizontalPanel(LayoutContainer.Orientation.VERTICAL));

		// The first row holds the Check In and Recipient Queue buttons; the second row holds the
		// icon row for Identify & Vaccinate and the Check Certificate button.
		LayoutContainer sublistLayout = listLayout.addChild(
			createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL));
		sublistLayout.insertChild(
			ImageTextButtonItem.createLocalized(this, "Check In", "profile_idnumber", this),
			1);
		sublistLayout.insertChild(
			ImageTextButtonItem.createLocalized(this, "Recipient Queue", "patientrecord_vaccination",
				this), 1);

		sublistLayout = listLayout.addChild(
			createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL));

		sublistLayout.insertChild(buildVaccinationRow("profile_idnumber", "patientrecord_vaccination",
			"Identify & Vaccinate"), 1);

		sublistLayout.insertChild(
			ImageTextButtonItem.createLocalized(this, "Check Certificate", "circle_tick", this),
			1);

		return mainLayout;
	}
}
