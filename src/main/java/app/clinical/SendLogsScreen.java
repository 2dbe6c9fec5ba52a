/*
 * Lets the user enter a mandatory reason and, on the Send logs action, records it through the app
 * logger and confirms with a dialog. The input binds to the reason field through the Reason
 * property.
 */
package app.clinical;

public class SendLogsScreen extends Screen {

	private String reason = "";

	public SendLogsScreen() {
		super();
		setTitleFormatted("Send logs");
	}
	
	public static void open() {
		ScreenRouter.openScreen(new SendLogsScreen());
	}
	
	/**
	 * Back navigation is allowed only once the app state holds a username.
	 */
	@Override
	public boolean isBackAllowed() {
		return AppState.hasUsername();
	}

	public String getReason() { return reason; }
	
	@Override
	public boolean handleUnknownAction(String actionName) {
		if (actionName.equals("Send logs")) {
			// Nothing is reported unless the layout validates, e.g. while the mandatory reason is
			// empty; the action is consumed either way.
			if (validateLayout()) {
				AppLogger.reportMessage("Sending logs/feedback. Reason: " + reason);
				showErrorDialog("Send logs", "Logs have been sent to Examplesoft.");
			}
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void onRefreshResult(Object result) {}
	
	public void setReason(String reason) { this.reason = reason; }
	
	@Override
	public ViewItem createLayout() {
		LayoutContainer vpanel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		
		vpanel.addChild(createBodyLabelTx("Enter the reason for sending logs"));
		TextInputField ctl = createToggleTx(true, "Reason");
		ctl.setSourceProperty("Reason");
		ctl.setMandatory(true);		
		vpanel.addChild(ctl);
		vpanel.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Send logs"));
		
		return vpanel;
	}

	@Override
	public boolean getRefreshable() { return false; }

	@Override
	public SmartList<MenuEntry> getToolbarButtonsImpl() { return null; }
	

	@Override
	public Object fetchRefreshData() { return null; }
}
