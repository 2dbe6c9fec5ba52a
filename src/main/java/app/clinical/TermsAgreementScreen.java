/*
 * Shows the page at the given URL in an embedded browser and keeps the Agree button hidden until
 * the page has finished loading. When agreement is not required, Agree only closes the screen.
 * Otherwise, in environment mode 3 the agreement is stored locally. In any other mode it is sent
 * to the server for the background patient, and the screen closes only after the server accepts
 * it.
 */
package app.clinical;

/**
 * Shows terms in an embedded browser and records the user's agreement.
 */

public class TermsAgreementScreen extends Screen implements BrowserScreen.BrowserListener {

	private String url = null;
	private boolean requiresAgreement = false;
	private BrowserScreen browser = null;

	//==========================================================================
	// Constructor
	//==========================================================================

	public TermsAgreementScreen(String title, String url, boolean requiresAgreement) {
		setTitleFormatted(title);
		this.url = url;
		this.requiresAgreement = requiresAgreement;
	}

	//==========================================================================
	// Methods
	//==========================================================================

	private void acceptTerms() {
		if (!requiresAgreement) {
			popOrFinish();
			return;
		}

		// Environment mode 3 skips the server and sets info record 18 to true.
		if(AppState.getEnvironmentMode() == 3) {
			MiscellaneousRecord record = AppState.findOrCreateInfo(18L);
			record.setBoolean(true);
			AppState.saveInfo(record);

			popOrFinish();
		} else {
			// The patient is read once, before the background call, so the request and markAgreed
			// both use the same patient.
			final Patient patient = Session.getBackgroundPatient();
			BackgroundTasks.execute(new Provider<ServerResponse>() {
				@Override
				public ServerResponse get() {
					return ApiClient.send(new SaveAgreementsRequest(patient));
				}
			}, new Consumer<ServerResponse>() {
				@Override
				public void accept(ServerResponse response) {
					SaveAgreementsResponse staffMemberResponse = (SaveAgreementsResponse) response.getPayload();

					// Both an OK response and status 101 are needed. Anything else shows the error
					// and leaves the screen open, so Agree can be pressed again.
					if((response.isOk() == true) && (staffMemberResponse.getStatus() == 101)) {
						SignUpUtil.markAgreed(patient);
						popOrFinish();
					} else {
						Dialogs.showLegacyTextOnly("An error occurred while trying to accept the Terms of Use and Privacy Policy. Please try again later.");
					}
				}
			}, "Saving license agreements");
		}
	}

	// ==========================================================================
	// Overrides
	// ==========================================================================

	@Override
	public ViewItem createLayout() {
		LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		panel.setStretchColumn(1);

		browser = factoryEmbeddedBrowserWidget();
		browser.setBrowserListener(this);
		// The listener is set before loading starts, so the finish callback reaches this screen.
		browser.loadUrl(url);
		panel.addChild(browser);

		showSnackbarTx("Agree", "fab_tick");

		// Hidden here and shown by onLoadFinished, so the user can only agree after the page has
		// loaded.
		setFabVisible(false);

		return panel;
	}

	@Override
	public boolean handleUnknownAction(String actionCommand) {
		if(actionCommand.equals("Agree")) {
			acceptTerms();
			return true;
		}
		return false;
	}

	// ==========================================================================
	// Unused Overrides
	// ==========================================================================

	@Override
	public Object fetchRefreshData() {
		// Supplies no refresh data; getRefreshable reports false for this screen.
		return null;
	}

	@Override
	public boolean isStaticTree(ViewItem childView) {
		return false;
	}

	@Override
	public boolean getRefreshable() {
		return false;
	}

	@Override
	public void onRefreshResult(Object result) {
		// Do nothing
	}

	@Override
	protected SmartList<MenuEntry> getToolbarButtonsImpl() {
		return null;
	}

	@Override
	public void onLoadFinished() {

		// Reveals the Agree button that createLayout hid.
		setFabVisible(true);
	}

	@Override
	public boolean shouldLoadUrl(String url) {
		// Every navigation inside the embedded browser is allowed.
		return true;
	}
}
