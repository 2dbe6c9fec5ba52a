/*
 * Shows a top-tabbed screen with one CategoryScreen tab for each milestone category, in the order
 * Milestone.getCategories returns them; open() routes to a new instance.
 */
package app.clinical;

public class DevelopmentFirstsScreen extends Screen
{
	public DevelopmentFirstsScreen()
	{
		setTitleFormatted("Developmental Firsts");
	}
	
	public static void open()
	{
		ScreenRouter.openScreen(new DevelopmentFirstsScreen());
	}
	
	@Override
	public ViewItem createLayout()
	{
		ScreenContainer container = createTabScreen(ScreenContainer.TabStyle.TABS_TOP);
		int[] categories = Milestone.getCategories();
		for (int i = 0; i < categories.length; i++)
		{
			int category = categories[i];
			container.addScreen(new CategoryScreen(category), null);
		}
		return container;
	}
}
