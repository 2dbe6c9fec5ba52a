/*
 * Screen with the given title showing a fixed list of ten divided rows. Each row has the heading
 * "Item n", a "x1 grams" caption below it and a "$1.00" price aligned to the end. No data source
 * is read.
 */
package app.clinical;

public class SampleItemsScreen extends Screen
{
	public SampleItemsScreen(String title)
	{
		setTitle(title);
	}

	public static void openScreen(String title)
	{
		SampleItemsScreen screen = new SampleItemsScreen(title);
		ScreenRouter.openScreen(screen);
	}

	protected ViewItem createLayout()
	{
		RowWrapper wrapper = createPanel(LayoutContainer.Orientation.VERTICAL);
		wrapper.setHasDivider(true);

		for(int i = 0; i < 10; i++)
		{
			LayoutContainer row = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
			row.setStretchColumn(1);

			LayoutContainer desc = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
			desc.setItemGap(Spacing.NONE);
			// The label is 1-based, so loop index 0 shows "Item 1".
			desc.addChild(createTextLines("Item " + (i + 1), 0));

			StyledText weight = desc.addChild(createTextLines("x1 grams", 1));
			weight.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);

			row.addChild(desc);

			LayoutContainer price = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
			price.addAligned(createBodyLabel("$1.00"), LayoutContainer.Alignment.END);

			row.addChild(price);

			wrapper.addChild(row);
		}

		return wrapper;
	}
}
