/*
 * Clickable card that shows one notification's title and a sender-and-date line, and opens the
 * notification list at that notification when tapped. createLayout builds the panel and both
 * labels and setNotification fills them, so the layout must exist before a notification is set; a
 * null notification hides the card.
 */
package app.clinical;

class NotificationItemView extends AbstractCompoundWidget {

	private Dated notification = null;

	private StyledText titleLabel;
	private StyledText detailLabel;
	
	public NotificationItemView(Screen screen) {
		super(screen);
		titleLabel = null;
	    detailLabel = null;
		initLayout();
	}
	
	@Override
	public boolean onButtonPressed(String actionName) {
		// GoToScreen is the click action set on the root panel in createLayout; the stored
		// notification decides where the list opens.
		if (actionName.equals("GoToScreen")) {
			NotificationListScreen.openAtNotification(notification);
			return true;
		} else {
			return false;
		}
	}	

	@Override
	protected ActionContainer createLayout(Screen parent) {
		RowWrapper root = parent.createPanel(LayoutContainer.Orientation.VERTICAL);
		
		root.setPadding(Spacing.SMALL,Spacing.SMALL,Spacing.SMALL,Spacing.SMALL);
    	root.setItemGap(Spacing.NONE);
    	root.setClickAction(this, "GoToScreen");
    	root.setBackgroundColour(Colour.OFF_WHITE);
    	root.finishLayout();
    	
    	titleLabel = parent.createTextWithLines(2);
    	root.addChild(titleLabel);
    	detailLabel = parent.createTextWithLines(2);
    	root.addChild(detailLabel);
    	detailLabel.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
    	
		return root;
	}
	
	public void setNotification(Dated notification) {
		this.notification = notification;
		if (notification != null) {
			setVisible(true);
			String notificationTitle = HtmlRenderer.toPlainText(notification.getDisplayName());
		
			titleLabel.setText(notificationTitle);
			String notificationDate = notification.getDate().formatDate();
			String notificationSender = notification.getSummary();
			// The detail reads as sender then date in brackets: a sender S and a date D give "S
			// (D)".
			String detailText = Localizer.formatTwoObjectsInContext("{0} ({1})","0 = org name who sent a notification, 1 = date of notification", notificationSender,notificationDate);
			detailLabel.setText(detailText);
		} else {
			setVisible(false);
		}
	}
	
}
