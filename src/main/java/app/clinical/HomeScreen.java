/*
 * Root screen built from a vertical stack of cards, each created with this screen as parent. A
 * refresh fetches a message from RecordMessages and passes the result to RecordMessages.openLink.
 * In development environments, an overflow menu entry queues a task update download. When the
 * floating button is hidden, showcase hints are attached to the drawer button.
 */
package app.clinical;

import app.clinical.IconWidget.IconSize;
import app.clinical.LayoutContainer.Orientation;

/**
 * Root home screen
 */
public class HomeScreen extends Screen {

	private LayoutContainer content = null;

	public HomeScreen() {
		setTitleFormatted("Home");
		setRootScreen(true);
	}

	/**
	 * Wraps a CardPanel in a card-styled RowWrapper; the panel gets a translated title and a
	 * white-tinted medium icon on a pink-red background.
	 */
	public static LayoutContainer buildHeaderCard(Screen scr, String title, String image) {
		RowWrapper simulatedCard = new RowWrapper(scr, Orientation.VERTICAL);
		CardPanel buttonPanel = new CardPanel(scr, false, false, true, false);
		buttonPanel.setTitleText(Localizer.translate(title));
		buttonPanel.setImageTint(Colour.WHITE);
		buttonPanel.setImageBackground(Colour.PINK_RED);
		buttonPanel.applyStyle(IconSize.MEDIUM);
		buttonPanel.setImagePadding(Spacing.TINY);
		buttonPanel.setImageOrHide(image);

		simulatedCard.addChild(buttonPanel);
		simulatedCard.styleAsCard();
		return simulatedCard;
	}

	@Override
	public void hideFabButton() {
		super.hideFabButton();
		// Hints are added only while hasUsernameChanged is false, and each hint has its own key
		// string.
		if (!AppState.hasUsernameChanged()) {
			String message = Localizer.formatObject("Welcome to {0}. Most features can be found in the drawer. This can be accessed using the button in the top left.",
					SessionManager.getVersion());
			addShowcaseItemRaw(getDrawerButton(), "SHOWCASE_DRAWER", message, true);
			// recordLoginAndCheckNew is called only on this path. The three full-version hints
			// appear only when it returns true.
			if (AppState.recordLoginAndCheckNew()) {
				message = Localizer.formatLongAndText("Congratulations! As you've reached {0} years old you have been transferred to the full version of {1}.",
						6L, SessionManager.getVersion());
				addShowcaseItemRaw(getDrawerButton(), "SHOWCASE_KEY_FULL_APP1", message, true);

				addShowcaseItemTx(getDrawerButton(), "SHOWCASE_KEY_FULL_APP2",
						"All the data you've entered is visible in your Full Record.", true);
				addShowcaseItemTx(getDrawerButton(), "SHOWCASE_KEY_FULL_APP3",
						"Any old screens can be accessed from the \"Archived Content\" section of the drawer.", true);
			}
		}
	}

	@Override
	public Object fetchRefreshData() {
		return RecordMessages.getRefreshErrorMessage();
	}

	@Override
	public SmartList<MenuEntry> getToolbarButtonsImpl() {
		if (AppState.isDevEnvironment()) {
			// The entry's name is the string handleUnknownAction matches, so choosing it queues a
			// TaskUpdateDownloader job.
			return SmartList.singleton(MenuEntry.createFromName("", "OFFICE ONLY - Refresh Tasks", MenuEntry.Visibility.OVERFLOW_ONLY, false));
		}
		return null;
	}

	@Override
	public Colour resolveBackground(ViewItem item) {
		return Colour.OFF_WHITE;
	}

	@Override
	public boolean handleUnknownAction(String action) {
		if (action.equals("OFFICE ONLY - Refresh Tasks")) {
			JobQueue.getInstance().addJob(new TaskUpdateDownloader());
			return true;
		} else {
			// Unmatched actions return false here without reaching the base class.
			return false;
		}
	}

	@Override
	public ViewItem createLayout() {
		content = createHorizontalPanel(Orientation.VERTICAL);
		content.setItemGap(Spacing.MEDIUM);
		content.setPadding(Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL);

		content.addChild(new UpdateAvailableScreen(this));
		content.addChild(new NextAppointmentScreen(this));
		content.addChild(new OnlineConsultationsCard(this));
		content.addChild(new HealthProfileScreen(this));
		content.addChild(new NotificationsCard(this));
		content.addChild(new AnnouncementsWidget(this));
		content.addChild(new ShortcutsScreen(this));

		return content;
	}

	@Override
	public void onRefreshResult(Object data) {
		// Receives whatever fetchRefreshData returned.
		RecordMessages.openLink(data);
	}

	@Override
	public boolean getRefreshable() {
		return true;
	}

}
