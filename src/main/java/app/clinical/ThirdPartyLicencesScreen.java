/*
 * Shows a fixed list of library names, each followed by its licence name, in one padded vertical
 * panel; the panel is built anew from the static table on each createLayout call, in table order.
 */
package app.clinical;

/**
 * Lists the third-party libraries the app is built with, each under the name of its licence.
 */
public class ThirdPartyLicencesScreen extends Screen
{
	/**
	 * Pairs of library and licence.
	 */
	private static final String[][] LIBRARIES = {
		{ "Android Jetpack (AndroidX)", "Apache License 2.0" },
		{ "Material Components for Android", "Apache License 2.0" },
		{ "Firebase", "Apache License 2.0" },
		{ "AppAuth for Android", "Apache License 2.0" },
		{ "ZXing Android Embedded", "Apache License 2.0" },
		{ "PdfBox-Android", "Apache License 2.0" },
		{ "MPAndroidChart", "Apache License 2.0" },
		{ "Speed Dial", "Apache License 2.0" },
		{ "FancyShowcaseView", "Apache License 2.0" },
		{ "Glide", "BSD License" },
		{ "SQLCipher for Android", "BSD License" },
		{ "Google Play services", "Android Software Development Kit License" },
	};

	public ThirdPartyLicencesScreen()
	{
		setTitleFormatted("Third-Party Licences");
	}

	@Override
	protected ViewItem createLayout()
	{
		// Despite the method name, the vertical orientation stacks the items from top to bottom.
		LayoutContainer layout = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		layout.setPadding(Spacing.MEDIUM, Spacing.MEDIUM, Spacing.MEDIUM, Spacing.MEDIUM);
		layout.setItemGap(Spacing.SMALL);
		// Each table row adds two children, name then licence, so the twelve rows give twenty-four
		// items with the small gap between each of them.
		for (int i = 0; i < LIBRARIES.length; i++)
		{
			StyledText name = createTextLines(LIBRARIES[i][0], 0);
			name.setStyle(StyledText.TextStyle.BODY);
			layout.addChild(name);
			StyledText licence = createTextLines(LIBRARIES[i][1], 0);
			licence.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
			layout.addChild(licence);
		}
		return layout;
	}
}
