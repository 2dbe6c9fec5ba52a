/*
 * Shows the nominated pharmacy of the session's background patient. createLayout builds an intro
 * text, an empty text line and an empty card. hideFabButton then fills these from the patient's
 * pharmacy code, so it must run after createLayout. Both messages switch on
 * AppState.hasUsernameChanged between naming the patient and addressing the user directly.
 */
package app.clinical;

import app.clinical.LayoutContainer.Orientation;

public class NominatedPharmacyScreen extends Screen {

	public static void open() {
		ScreenRouter.openScreen(new NominatedPharmacyScreen());
	}

	private String buildNominatedText(Patient pat) {
		// When true, the patient's name fills {0}, and the second argument gives translators the
		// meaning of {0}.
		if (AppState.hasUsernameChanged()) {
			String patName = pat.getNameValue();
			String msg = Localizer.formatObjectInContext("{0}'s current nominated pharmacy is:", "{0} is patient's name", patName);
			return msg;
		} else
			return Localizer.translateSimple("Your current nominated pharmacy is:");
	}

	private String buildNoneText(Patient pat) {
		if (AppState.hasUsernameChanged()) {
			String patName = pat.getNameValue();
			String msg = Localizer.formatObjectInContext("{0} does not have a nominated pharmacy.", "{0} is patient's name", patName);
			return msg;
		} else
			return Localizer.translateSimple("You do not have a nominated pharmacy.");
	}

	public NominatedPharmacyScreen() {
		super();
		setTitleFormatted("Nominated pharmacy");
	}

	@Override
	public ViewItem createLayout() {

		LayoutContainer main = createHorizontalPanel(Orientation.VERTICAL);
		String introText = "NHS organisations can choose to offer an electronic prescription service to allow clinicians to send a patient's prescriptions electronically to the pharmacy of their choice.";
		main.addChild(createTextWithLines(introText, 0));

		// An empty placeholder; hideFabButton sets its text.
		pharmacyText = createTextLines("", 0);
		main.addChild(pharmacyText);

		pharmacyContent = createCard();
		main.addChild(pharmacyContent);

		// The footer carries the buttons for PHARMACY_ACTION.
		ButtonPanel footer = new ButtonPanel(this, TextDisplayable.Emphasis.MEDIUM_EMPHASIS, ActionRegistry.PHARMACY_ACTION);
		main.addChild(footer);

		return main;
	}

	@Override
	public void hideFabButton() {
		super.hideFabButton();
		Patient activePat = Session.getBackgroundPatient();
		String organisationId = activePat.getPharmCode();
		// A null or blank code shows the "none" message and hides the card.
		if (!StringUtils.isNullOrBlank(organisationId)) {
			pharmacyText.setText(buildNominatedText(activePat));
			Organisation pharmacy = activePat.findOrganisation(organisationId);
			if (pharmacy != null) {
				ViewItem pharmacyItem = new ContactDetailsItem(this, pharmacy, false, true);
				pharmacyContent.setContent(pharmacyItem);
			} else {
				// The organisation lookup failed, so only a warning is logged; the card is still
				// made visible below with whatever content it already held.
				Logger.logWarning("I have a nominated pharmacy [" + organisationId + "] but I haven't got it as a PxOrganisation on my patient.");
			}
			pharmacyContent.setVisible(true);
		} else {
			pharmacyText.setText(buildNoneText(activePat));
			pharmacyContent.setVisible(false);
		}
	}

	@Override
	public boolean getRefreshable() {
		return false;
	}

	@Override
	public Object fetchRefreshData() {
		return null;
	}

	@Override
	public void onRefreshResult(Object result) {

	}

	@Override
	public boolean handleUnknownAction(String action) {
		return false;
	}

	@Override
	protected SmartList<MenuEntry> getToolbarButtonsImpl() {
		return null;
	}

	private StyledText pharmacyText = null;
	private RoundedCardView pharmacyContent = null;

}
