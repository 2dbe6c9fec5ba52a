/*
 * Shows a caption asking the user to collect a prescription at a pharmacy, a Code 128 barcode, the
 * same code as centred text, and a low-emphasis button. The button's action id "Go away" closes
 * the screen through handleUnknownAction. canRefresh throws IllegalArgumentException on every
 * call.
 */
package app.clinical;

import app.clinical.IconWidget.IconSize;
import static app.clinical.Spacing.NONE;
import static app.clinical.Spacing.SMALL;
import static app.clinical.TextDisplayable.Emphasis.LOW_EMPHASIS;
import static app.clinical.LayoutContainer.Alignment.CENTRED;
import static app.clinical.LayoutContainer.Orientation.VERTICAL;

class KillerScreen extends Screen
{
	public KillerScreen()
	{
		setTitleFormatted("Killer Screen");
	}

	@Override
	public boolean canRefresh()
	{
		throw new IllegalArgumentException();
	}

	@Override
	public boolean handleUnknownAction(String actionId)
	{
		if(actionId.equals("Go away"))
			this.popOrFinish();
		// Reports every non-null action id as handled, including ids it ignores.
		return true;
	}

	@Override
	public ViewItem createLayout()
	{
		LayoutContainer mainPanel = createHorizontalPanel(VERTICAL);
		RowWrapper innerPanel = createPanel(VERTICAL);
		innerPanel.setBorders(NONE, SMALL, NONE, NONE);
		mainPanel.addChild(innerPanel);
		CardPanel card = new CardPanel(this,false,true,false);
			innerPanel.addChild(card);
			card.setCaptionText(Localizer.translateSimple("Go to a pharmacy and show this barcode to collect your prescription."));
		// The barcode value and the text line below use the same string, so the readable code
		// matches the scanned one; change both together.
		BarcodeControl barcode = createBarcode(BarcodeControl.BarcodeType.CODE128, "B0EF6C-C86030-007EE5");

		// The barcode spans the full width and its height is cropped to the large icon height.
		barcode.setFullWidthCropHeight(IconSize.LARGE.getHeight());
			innerPanel.addChild(barcode);
		innerPanel.addAligned(createTextLines("B0EF6C-C86030-007EE5", 0), CENTRED);


		mainPanel.addChild(createButton(LOW_EMPHASIS, "Go away", "Go away"));

		return mainPanel;
	}

}
