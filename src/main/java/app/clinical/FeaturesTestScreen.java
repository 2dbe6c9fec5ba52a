/*
 * Shows a vertical column of buttons, one per demo screen, and opens the matching screen when a
 * button's action arrives. The layout and the action handling each rebuild the same list, so a
 * screen's untranslated title links its button to the screen.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Test page for experimental features.
 */
@SuppressWarnings("ForLoopReplaceableByForEach")
public class FeaturesTestScreen extends Screen {

	public FeaturesTestScreen() {
		super();
		setTitleFormatted("Features Test");
	}

	/**
	 * Each call makes fresh screen instances, so adding a screen here is enough to give it a
	 * button and make it openable.
	 */
	private SmartList<Screen> buildTests() {
		SmartList<Screen> tests = new SmartList<>();
		tests.add(new DialogTestScreen());
		tests.add(new MaterialComponentsScreen());
		tests.add(new FloatingActionButtonsScreen());
		tests.add(new BottomNavDemoScreen());
		tests.add(new TextFieldsPage());
		return tests;
	}

	public static void launch() {
		ScreenRouter.openScreen(new FeaturesTestScreen());
	}

	@Override
	public boolean handleUnknownAction(final String action) {
		ArrayList<Screen> tests = buildTests();
		for (int i = 0; i < tests.size(); i++) {
			Screen test = tests.get(i);
			if (action.equals(test.getUntranslatedTitle())) {
				ScreenRouter.openScreen(test);
				return true;
			}
		}
		// Actions that name no demo screen fall through to the superclass.
		return super.handleUnknownAction(action);
	}

	@Override
	public ViewItem createLayout() {
		ArrayList<Screen> tests = buildTests();
		LayoutContainer col = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		for (int i = 0; i < tests.size(); i++) {
			Screen test = tests.get(i);
			String title = test.getTitle();
			String actionId = test.getUntranslatedTitle();
			col.addChild(createButton(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, title, actionId));
		}
		return col;
	}
}
