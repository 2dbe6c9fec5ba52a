package app.clinical;

/**
 * Post-logon page that offers fingerprint login. Enabling it or declining both move on; declining
 * sets info record 15, so the page is not offered at later logons.
 */
public class SecuritySetupScreen extends Screen {

	public SecuritySetupScreen() {
		setTitleFormatted("Security");
	}

	@Override
	public ViewItem createLayout() {
		String name = FingerprintAuth2.getInstance().getDisplayName(false);

		LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		panel.setPadding(Spacing.MEDIUM, Spacing.MEDIUM, Spacing.MEDIUM, Spacing.MEDIUM);
		panel.setItemGap(Spacing.MEDIUM);

		StyledText text = createTextLines(Localizer.formatObject("You can log in with {0} instead of your password.", name), 0);
		text.setStyle(StyledText.TextStyle.BODY);
		panel.addChild(text);

		panel.addChild(createButton(TextDisplayable.Emphasis.HIGH_EMPHASIS, Localizer.formatObject("Enable {0}", name), "Enable"));
		panel.addChild(createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Not now"));
		return panel;
	}

	@Override
	public boolean handleUnknownAction(String command) {
		if (command.equals("Enable")) {
			// The page closes once enabling has finished, whether or not it succeeded.
			FingerprintAuth2.enable(new Runnable() {
				@Override
				public void run() {
					popOrFinish();
				}
			});
			return true;
		} else if (command.equals("Not now")) {
			MiscellaneousRecord infoRecord = AppState.findOrCreateInfo(15L);
			infoRecord.setBoolean(true);
			AppState.saveInfo(infoRecord);
			popOrFinish();
			return true;
		}
		return false;
	}
}
