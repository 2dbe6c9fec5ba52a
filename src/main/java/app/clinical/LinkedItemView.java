/*
 * A card widget for one dated item. It holds a row with a date icon, time text, person icon and
 * summary text, then a divider, then a notification icon beside an HTML description, then a link
 * button. bindLinkedItem fills these widgets from a Dated item and keeps the item, so pressing the
 * link marks that item seen.
 */
package app.clinical;

public class LinkedItemView extends AbstractCompoundWidget implements Marker
{
	/**
	 * Null until bindLinkedItem runs; onButtonPressed passes it to ClinicalTask.markSeen.
	 */
	private Dated linkedItem = null;
	
	private IconWidget appointmentDateTime = null;
	private IconWidget personLabel = null;
	private StyledText timeLabel = null;
	private StyledText subtitleLabel = null;
	private IconWidget notificationLabel = null;
	private AdapterWidget descriptionHtml = null;
	
	private TextDisplayable linkedItemLink = null;
	
	public LinkedItemView (Screen screen)
	{
		super (screen);
	
		initLayout();
	}
	
	@Override
	public  boolean onButtonPressed (String actionCommand)
	{
		// This is the command set on linkedItemLink in createLayout; any other command is logged
		// and returns false.
		if (actionCommand.equals ("LaunchLinkedItem"))
		{
			ClinicalTask.markSeen (linkedItem);
			return true;
		}
		else
		{
			Logger.logWarning ("Unknown action command: " + actionCommand);
			return false;
		}
	}
	
	protected ActionContainer createLayout (Screen screen)
	{
		RowWrapper parentContainer = screen.createPanel (LayoutContainer.Orientation.VERTICAL);
		parentContainer.setItemGap(Spacing.NONE);
		
		RowWrapper displayContainer = screen.createPanel (LayoutContainer.Orientation.HORIZONTAL);
		
		displayContainer.setStretchColumn(2);
		
		appointmentDateTime = screen.createImage (15, 15, "appointment_datetime");
		timeLabel = screen.createBodyText();
		timeLabel.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
		
		personLabel = screen.createImage (15, 15, "person");
		subtitleLabel = screen.createBodyText();
		subtitleLabel.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
		
		displayContainer.addAligned(appointmentDateTime, LayoutContainer.Alignment.CENTRED);
		displayContainer.addAligned(timeLabel, LayoutContainer.Alignment.CENTRED);
		displayContainer.addAligned(personLabel, LayoutContainer.Alignment.CENTRED);
		displayContainer.addAligned(subtitleLabel, LayoutContainer.Alignment.CENTRED);
		
		parentContainer.addChild(displayContainer);
		parentContainer.addChild(screen.createDividerLine());

		LayoutContainer notificationContainer = screen.createHorizontalPanel (LayoutContainer.Orientation.HORIZONTAL);
		
		notificationContainer.setPadding(Spacing.SMALL, Spacing.SMALL, Spacing.NONE, Spacing.TINY);
		notificationContainer.setItemGap(Spacing.MEDIUM_SMALL);
		
		notificationLabel = screen.createImage (30, 40, "notification");
		notificationContainer.addChild (notificationLabel);

		descriptionHtml = screen.createHtmlWidget ();
		notificationContainer.addAligned (descriptionHtml, LayoutContainer.Alignment.CENTRED);
		parentContainer.addChild (notificationContainer);
		
		// The action command ties this button to onButtonPressed.
		linkedItemLink = screen.createButtonTx (TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Linked Item");
		linkedItemLink.setActionCommand ("LaunchLinkedItem");
		
		parentContainer.addChild (linkedItemLink);
		
		return parentContainer;
	}
	
	/**
	 * Writes into the widgets createLayout assigns, so it needs that layout to exist first. The
	 * date is shown through its toString. The display name goes into the HTML widget and the
	 * summary into the row's caption text. The link button is hidden when the link text is empty.
	 */
	public void bindLinkedItem (Dated dated)
	{
		linkedItem = dated;
		String dateText =  linkedItem.getDate().toString();
		String dateSubtitle =  linkedItem.getDisplayName ();
		String summary =  linkedItem.getSummary ();
		String linkText = linkedItem.getLinkText ();
		
		timeLabel.setText (dateText);
		subtitleLabel.setText (summary);
		descriptionHtml.setHtml (dateSubtitle);
		linkedItemLink.setText (linkText);
		
		linkedItemLink.setVisible (!linkText.isEmpty ());
	}
}
