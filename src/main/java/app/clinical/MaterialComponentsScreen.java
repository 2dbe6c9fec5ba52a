/*
 * Builds a vertical screen of UI components to check by hand. createLayout adds the text boxes,
 * labels, buttons, snackbars, carousel, chips, tabs, floating action buttons and HTML styles
 * sections in that order. Buttons and chips carry action strings that come back through
 * handleUnknownAction, which matches them by exact text and, for chip deletion, by the
 * "DeleteChip" prefix. The text fields use the source property names SingleLine, MultipleLines and
 * their mandatory variants, which match the getter and setter pairs on this class. The chip fields
 * must be set up by addChipsSection before addChip or any chip action runs.
 */
package app.clinical;

public class MaterialComponentsScreen extends Screen
{
	public void addButtonsSection(final LayoutContainer mainPanel)
	{
		// Every section follows the same pattern: a vertical panel added to mainPanel, a bold
		// translated heading, then the controls and instruction texts.
		final RowWrapper buttonPanel = createPanel(LayoutContainer.Orientation.VERTICAL);

		mainPanel.addChild(buttonPanel);

		buttonPanel.addChild(createHtmlWidgetWithHint("<html><b>" + Localizer.translateSimple("Buttons") + "</b></html>"));

		// The order of the enum's values decides the order of the buttons in all three loops
		// below.
		final TextDisplayable.Emphasis[] emphases = TextDisplayable.Emphasis.values();

		//test each emphasis type
		for (int index = 0; index < emphases.length; index++)
		{
			//enabled
			final TextDisplayable.Emphasis emphasis = emphases[index];
			// The prettified name becomes the label and the raw enum name is also passed in.
			// Pressing one of these buttons matches no named action, so it reaches the final
			// branch of handleUnknownAction.
			buttonPanel.addChild(createButton(emphasis, StringUtils.prettify(emphasis.name()), emphasis.name()));
		}

		for (int index = 0; index < emphases.length; index++)
		{
			//disabled
			final TextDisplayable.Emphasis emphasis = emphases[index];
			// This builds the same set of buttons again, and each one is disabled on the control
			// that addChild returns.
			buttonPanel.addChild(createButton(emphasis, StringUtils.prettify(emphasis.name()) + " - disabled", emphasis.name()))
				.setPxEnabled(false);
		}

		// The long-label buttons go into their own horizontal panel nested inside the vertical
		// button panel.
		final LayoutContainer panelHorizontal = buttonPanel.addChild(createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL));

		for (int index = 0; index < emphases.length; index++)
		{
			final TextDisplayable.Emphasis emphasis = emphases[index];
			// Each button is inserted at index 1 rather than appended. setMaxLineNumber(4) limits
			// how many lines the long label may wrap to.
			panelHorizontal.insertChild(createButton(emphasis, StringUtils.prettify(emphasis.name()) + " this si a long button name that should wrap", emphasis.name()), 1)
				.setMaxLineNumber(4);
		}

		buttonPanel.addChild(createTextWithLines("Check that you can press each button, except for disabled ones", 0));
	}

	public void addCarouselSection(final LayoutContainer mainPanel)
	{
		final LayoutContainer.Orientation orientation = LayoutContainer.Orientation.VERTICAL;
		final RowWrapper carouselPanel = createPanel(orientation);
		mainPanel.addChild(carouselPanel);

		carouselPanel.addChild(createHtmlWidgetWithHint("<html><b>" + Localizer.translateSimple("Carousel") + "</b></html>"));

		// The control returned by createPopup is used as the carousel. Each slide is registered
		// with addInputListener, and slides are registered in the order 1, 2, 3.
		final IndexedComponent indexer = createPopup();
		carouselPanel.addChild(indexer);

		final LayoutContainer slide1 = createHorizontalPanel(orientation);

		slide1.addChild(createTextWithLines("Check that you can swipe to the next slide", 0));

		// Only "Button on slide 2" has its own branch in handleUnknownAction. The buttons on
		// slides 1 and 3 fall through to the generic "Button pressed" dialog.
		slide1.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Button on slide 1"));

		indexer.addInputListener(slide1);

		final LayoutContainer slide2 = createHorizontalPanel(orientation);

		slide2.addChild(createTextWithLines("Check that you can press the button on this slide", 0));

		slide2.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Button on slide 2"));

		indexer.addInputListener(slide2);

		final LayoutContainer slide3 = createHorizontalPanel(orientation);

		slide3.addChild(createTextWithLines("Check that you can rotate the screen (it will go back to the first slide))", 0));

		slide3.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Button on slide 3"));

		indexer.addInputListener(slide3);
	}

	public void addChipsSection(final LayoutContainer mainPanel)
	{
		final LayoutContainer.Orientation orientation = LayoutContainer.Orientation.VERTICAL;
		final RowWrapper chipsPanel = createPanel(orientation);
		mainPanel.addChild(chipsPanel);

		chipsPanel.addChild(createHtmlWidgetWithHint("<html><b>" + Localizer.translateSimple("Chips") + "</b></html>"));

		chipsPanel.addChild(createTextWithLines("Check that you can add chips using the button below", 0));

		chipsPanel.addChild(createTextWithLines("Check that you can remove chips using the cross", 0));

		// chipsSection is assigned here, and addChip adds to it. This section must therefore be
		// built before any chip is added, or addChip would dereference a null panel.
		chipsPanel.addChild(chipsSection = createPanel(orientation));

		// Recreates a chip control for each key already held in chips, sorted first. The first
		// time the layout is built the map is empty, so no chips appear.
		final SmartList<Integer> chipKeys = chips.keyList();

		chipKeys.sortCaseInsensitive();

		for (int index = 0; index < chipKeys.size(); index++)
		{
			addChip(chipKeys.get(index));
		}

		// Each press of this button runs the "Add Chip" branch, which uses chipCounter as the next
		// key.
		chipsPanel.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Add Chip"));
	}

	private void addLabelsSection(final LayoutContainer mainPanel)
	{
		final RowWrapper labelsSection = mainPanel.addChild(createPanel(LayoutContainer.Orientation.VERTICAL));

		final StyledText labelsTitle = labelsSection.addChild(createBodyLabel("Labels / fonts"));
		labelsTitle.setBold(true);

		// All three loops below are bounded by the literal 4, which equals the length of this
		// array. Adding a style needs both changes.
		final StyledText.TextStyle[] styles =
			{
			    StyledText.TextStyle.HEADING,
			    StyledText.TextStyle.TITLE,
			    StyledText.TextStyle.BODY,
			    StyledText.TextStyle.CAPTION_SUMMARY
			};

		final StyledText captionNormalLabel = labelsSection.addAligned(createBodyLabel("Normal"), LayoutContainer.Alignment.CENTRED);
		captionNormalLabel.setBold(true);

		// The first pass shows each style in its plain form.
		for (int index = 0; index < 4; index++)
		{
			final StyledText.TextStyle style = styles[index];
			final StyledText text = labelsSection.addChild(createTextLines(StringUtils.prettify(style.name()), 0));
			text.setStyle(style);
		}

		labelsSection.addChild(createDividerLine());

		final StyledText captionBoldLabel = labelsSection.addAligned(createBodyLabel("Bold"), LayoutContainer.Alignment.CENTRED);

		captionBoldLabel.setBold(true);

		// The second pass is the same as the first, with bold set on each line.
		for (int index = 0; index < 4; index++)
		{
			final StyledText.TextStyle style = styles[index];
			final StyledText text = labelsSection.addChild(createTextLines(StringUtils.prettify(style.name()), 0));
			text.setStyle(style);
			text.setBold(true);
		}

		labelsSection.addChild(createDividerLine());

		final StyledText captionDisabledLabel = labelsSection.addAligned(createBodyLabel("Disabled"), LayoutContainer.Alignment.CENTRED);
		captionDisabledLabel.setBold(true);

		// The third pass uses the same styles with each line disabled.
		for (int index = 0; index < 4; index++)
		{
			final StyledText.TextStyle style = styles[index];
			final StyledText text = labelsSection.addChild(createTextLines(StringUtils.prettify(style.name()), 0));
			text.setStyle(style);
			text.setPxEnabled(false);
		}

		labelsSection.addChild(createTextWithLines("Check the fonts look correct", 0));
	}

	private void addFloatingActionButtonsSection(final LayoutContainer mainPanel)
	{
		final RowWrapper floatingActionButtonsPanel = createPanel(LayoutContainer.Orientation.VERTICAL);

		mainPanel.addChild(floatingActionButtonsPanel);

		floatingActionButtonsPanel.addChild(createHtmlWidgetWithHint("<html><b>" + Localizer.translateSimple("Floating Action Buttons") + "</b></html>"));

		floatingActionButtonsPanel.addChild(createTextWithLines("This button will take you to a screen with floating action buttons.\r\n"
			+ "\r\n"
			+ "You should check:\r\n"
			+ " - Showing and hiding the buttons\r\n"
			+ " - Buttons with an icon only\r\n"
			+ " - Buttons with text only\r\n"
			+ " - Buttons with an icon and text\r\n"
			+ " - Buttons with text that is longer than the screen\r\n"
			+ " - Padding is added to the bottom of the list, so that all content can scroll above the button\r\n"
			+ "\r\n"
			+ "On Android, long pressing on a button with text should show a toast with the button text. On iOS this will do nothing.", 0));

		floatingActionButtonsPanel.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Floating Action Buttons"));
	}

	private void addHtmlStylesSection(final LayoutContainer mainPanel)
	{
		final RowWrapper htmlSection = createPanel(LayoutContainer.Orientation.VERTICAL);

		mainPanel.addChild(htmlSection);

		// The HTML is a single fixed string passed to HtmlText.ofEscaped. Font faces, sizes and
		// colours are part of what the instruction text asks the tester to check.
		htmlSection.addChild(createHtmlWidgetTx(HtmlText.ofEscaped("<HTML><P>" + "Check that the text below is shown with the correct styles. Different fonts will just show as the default font - this is fine - but bold, italics, underlines, colours and sizes should still apply." + "</P>"
			+ "<P><table border=\"4\" width=\"100%\">"
			+ "<TR>"
			+ "<TD><P><B>Bold</B></P></TD>"
			+ "<TD><P><I>Italics</I></P></TD>"
			+ "<TD><P><U>Underline</U></P></TD>"
			+ "<TD><P><B><I>Bold Italics</I></B></P></TD>"
			+ "</TR>"
			+ "<TR>"
			+ "<TD><P><B><U>Bold Underline</U></B></P></TD>"
			+ "<TD><P><I><U>Italics Underline</U></I></P></TD>"
			+ "<TD><P><B><I><U>Bold Italics Underline</U></I></B></P></TD>"
			+ "<TD><P></P></TD>"
			+ "</TR>"
			+ "</table></P>"
			+ "<P></P>"
			+ "<P><font face=\"Berlin Sans FB\">Berlin Sans</font></P>"
			+ "<P><font face=\"Britannic Bold\" size=\"6\">Britannic Bold Size 24</font></P>"
			+ "<P><font face=\"Elephant\" size=\"2\">Elephant size 10</font></P>"
			+ "<P><B><I><U><font face=\"Berlin Sans FB\" color=\"#0000FF\">Berlin Sans Blue</font></U></I></B></P>"
			+ "<P><B><I><U><font face=\"Britannic Bold\" size=\"6\" color=\"#FF0000\">Britannic Bold Size 24 Red</font></U></I></B></P>"
			+ "<P><B><I><U><font face=\"Elephant\" size=\"2\" color=\"#00FF00\">Elephant size 10 Green</font></U></I></B></p></HTML>")));
	}

	private void addTabsSection(final LayoutContainer mainPanel)
	{
		final RowWrapper tabsSection = createPanel(LayoutContainer.Orientation.VERTICAL);

		mainPanel.addChild(tabsSection);

		tabsSection.addChild(createHtmlWidgetWithHint("<html><b>" + Localizer.translateSimple("Tabs") + "</b></html>"));

		tabsSection.addChild(createTextWithLines("This button will take you to a screen with tabs. Some of the tabs are \"special\", and have other tabs inside them. Tabs should have labels and icons. " + "You  should be able to select tabs, and swipe between them.", 0));

		// "Go to tabs" is handled in handleUnknownAction, which opens the tabs screen with a tab
		// count of 8.
		tabsSection.addChild(createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Go to tabs"));
	}

	public String getMultipleLines()
	{
		return multipleLinesText;
	}

	public String getMultipleLinesMandatory()
	{
		return multipleLinesMandatoryText;
	}

	public String getSingleLine()
	{
		return singleLineText;
	}

	public String getSingleLineMandatory()
	{
		return singleLineMandatoryText;
	}

	public MaterialComponentsScreen()
	{
		setTitleFormatted("Material Components");
	}

	/**
	 * The chip's label and its delete action both carry the key. For example, key 3 gives the
	 * label "Chip 3" and the action "DeleteChip3", which handleUnknownAction parses back to 3. The
	 * key is also used to store the control in chips, so the delete branch can find it.
	 */
	public void addChip(final int key)
	{
		final TextControl newChip = createInputWithHint("Chip " + key, "DeleteChip" + key);

		chipsSection.addChild(newChip);
		chips.put(key, newChip);
	}

	public void addSnackbarsSection(final LayoutContainer mainPanel)
	{
		final RowWrapper snackbarsSection = createPanel(LayoutContainer.Orientation.VERTICAL);
		mainPanel.addChild(snackbarsSection);

		snackbarsSection.addChild(createHtmlWidgetWithHint("<html><b>" + Localizer.translateSimple("Snackbars") + "</b></html>"));

		snackbarsSection.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Simple snackbar"));

		snackbarsSection.addChild(createTextWithLines("Check that the snackbar doesn't dismiss automatically if you don't interact with the app", 0));

		snackbarsSection.addChild(createTextWithLines("Check that you can dismiss the snackbar immediately by swiping it (tapping it on iOS)", 0));

		snackbarsSection.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Long snackbar"));

		snackbarsSection.addChild(createTextWithLines("Check that the snackbar is dismissed after a few seconds if you interact with something else on screen (e.g. scroll)", 0));
	}

	public void addTextBoxesSection(final LayoutContainer mainPanel)
	{
		final RowWrapper textBoxesSection = createPanel(LayoutContainer.Orientation.VERTICAL);
		mainPanel.addChild(textBoxesSection);
		textBoxesSection.setBackgroundColour(new Colour(0xD7, 0xEE, 0xC8));

		textBoxesSection.addChild(createHtmlWidgetWithHint("<html><b>" + Localizer.translateSimple("Text boxes") + "</b></html>"));

		// The two fields differ only in the first argument: false for the single-line field, true
		// for the multiple-line one. These two controls are kept in fields because the suffix and
		// error buttons change them later.
		singleLineInput = createToggleTx(false, "Single Line");
		// "SingleLine" matches getSingleLine and setSingleLine, and "MultipleLines" matches
		// getMultipleLines and setMultipleLines.
		singleLineInput.setSourceProperty("SingleLine");

		textBoxesSection.addChild(singleLineInput);

		multipleLinesInput = createToggleTx(true, "Multiple Lines");
		multipleLinesInput.setSourceProperty("MultipleLines");

		textBoxesSection.addChild(multipleLinesInput);

		textBoxesSection.addChild(createTextWithLines("Check that you can type into each text box", 0));

		textBoxesSection.addChild(createTextWithLines("Check that you can enter new lines in the multi line text field", 0));

		textBoxesSection.addChild(createTextWithLines("Check that the fields have a white background. If they don't on iOS, see 1058431.", 0));

		// Every button label in this section is also the action string that handleUnknownAction
		// compares against.
		textBoxesSection.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Set / clear suffix"));

		textBoxesSection.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Check values saved"));

		textBoxesSection.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Update components from source"));

		textBoxesSection.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Simple validation errors"));

		textBoxesSection.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Long validation errors"));

		textBoxesSection.addChild(createTextWithLines("Check that the validation errors are cleared when you start typing into each box", 0));

		textBoxesSection.addChild(createTextWithLines("Rotate the screen. Check that it remembers the text.", 0));

		textBoxesSection.addChild(createTextWithLines("Leave these fields empty, then press validate to check that the validData() method sets the error text correctly", 0));

		// The mandatory fields are not held in fields. The only code here that acts on them is
		// validateLayout under "Validate".
		final TextInputField singleLineMandatoryInput = createToggleTx(false, "Single Line (mandatory)");
		// The mandatory fields use the SingleLineMandatory and MultipleLinesMandatory accessor
		// pairs.
		singleLineMandatoryInput.setSourceProperty("SingleLineMandatory");
		singleLineMandatoryInput.setMandatory(true);

		textBoxesSection.addChild(singleLineMandatoryInput);

		final TextInputField multipleLinesMandatoryInput = createToggleTx(true, "Multiple Lines (mandatory)");
		multipleLinesMandatoryInput.setSourceProperty("MultipleLinesMandatory");
		multipleLinesMandatoryInput.setMandatory(true);

		textBoxesSection.addChild(multipleLinesMandatoryInput);

		textBoxesSection.addChild(createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Validate"));
	}

	@Override
	public ViewItem createLayout()
	{
		// The section methods run in this order, and the screen shows the sections top to bottom
		// in the same order.
		final LayoutContainer mainPanel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

		addTextBoxesSection(mainPanel);
		addLabelsSection(mainPanel);
		addButtonsSection(mainPanel);
		addSnackbarsSection(mainPanel);
		addCarouselSection(mainPanel);
		addChipsSection(mainPanel);
		addTabsSection(mainPanel);
		addFloatingActionButtonsSection(mainPanel);
		addHtmlStylesSection(mainPanel);

		return mainPanel;
	}

	@Override
	public boolean handleUnknownAction(final String action)
	{
		// Actions are compared one after another by exact string. Only chip deletion matches by
		// prefix. Anything unmatched shows a generic dialog, and every branch ends by returning
		// true.
		if (action.equals("Check values saved"))
		{
			// Shows the values held in the backing strings, one dialog after the other.
			Dialogs.showLegacyOk(Localizer.translateSimple("Single line value"), singleLineText);
			Dialogs.showLegacyOk(Localizer.translateSimple("Multiple lines value"), multipleLinesText);
		}
		else if (action.equals("Validate"))
		{
			validateLayout();
		}
		else if (action.equals("Set / clear suffix"))
		{
			// Each press flips the flag, so presses alternate between setting the "ml/mol" suffix
			// and clearing it to "". Both fields are then reloaded from their source.
			suffixToggled = !suffixToggled;

			if (suffixToggled)
			{
				singleLineInput.setSuffix("ml/mol");
				multipleLinesInput.setSuffix("ml/mol");
			}
			else
			{
				singleLineInput.setSuffix("");
				multipleLinesInput.setSuffix("");
			}
			singleLineInput.loadChoiceFromSource();
			multipleLinesInput.loadChoiceFromSource();
		}
		else if (action.equals("Update components from source"))
		{
			// Only the backing strings change here. refreshPlatform is what makes the fields show
			// the new text.
			singleLineText = "I've changed the single line text for you";
			multipleLinesText = "I've changed the multiple lines text for you,\r\nand put it on multiple lines";

			refreshPlatform();
		}
		else if (action.equals("Simple validation errors"))
		{
			singleLineInput.setErrorText(Localizer.translateSimple("Single line error"));
			multipleLinesInput.setErrorText(Localizer.translateSimple("Multiple lines error"));
		}
		else if (action.equals("Long validation errors"))
		{
			singleLineInput.setErrorText(Localizer.translateSimple("Single line error. This is a much longer error and should appear on multiple lines below the text field."));
			multipleLinesInput.setErrorText(Localizer.translateSimple("Multiple lines error. This is a much longer error and should appear on multiple lines below the text field."));
		}
		else if (action.equals("Simple snackbar"))
		{
			Dialogs.showLongMessage("Simple snackbar.");
		}
		else if (action.equals("Long snackbar"))
		{
			Dialogs.showLongMessage("This is a much longer snackbar. It should span multiples lines, and not be truncated. It should be dismissed automatically a few seconds after you interact with the screen, or immediately if you swipe it away (tap on iOS)");
		}
		else if (action.equals("Add Chip"))
		{
			// The post-increment means the first chip added gets key 1 and chipCounter then
			// becomes 2, so keys are not reused within this screen.
			addChip(chipCounter++);
		}
		else if (action.startsWith("DeleteChip"))
		{
			// The number after the prefix is the chip key. For example, "DeleteChip12" gives 12. A
			// suffix that is not a number throws NumberFormatException.
			final int key = Integer.parseInt(action.substring("DeleteChip".length()));
			final TextControl chip = chips.getByIntKey(key);

			// The control is removed from the panel before its key is removed from the map,
			// because the lookup above needs the entry to still be there.
			chipsSection.removeChild(chip);
			chips.removeIntKey(key);
		}
		else if (action.equals("Button on slide 2"))
		{
			Dialogs.showLegacyMessage("It worked! Now swipe to the next slide.");
		}
		else if (action.equals("Go to tabs"))
		{
			final int tabCount = 8;
			ScreenGroupsScreen.openWithTabCount(tabCount);
		}
		else if (action.equals("Floating Action Buttons"))
		{
			FloatingActionButtonsScreen.show();
		}
		else
		{
			Dialogs.showLegacyOk("Button pressed", action);
		}

		return true;
	}

	/**
	 * Setters like this one are paired with the getters above and use the same backing strings.
	 */
	public void setMultipleLines(final String multipleLines)
	{
		multipleLinesText = multipleLines;
	}

	public void setMultipleLinesMandatory(final String multipleLinesMandatory)
	{
		multipleLinesMandatoryText = multipleLinesMandatory;
	}

	public void setSingleLine(final String singleLine)
	{
		singleLineText = singleLine;
	}

	public void setSingleLineMandatory(final String singleLineMandatory)
	{
		singleLineMandatoryText = singleLineMandatory;
	}

	/**
	 * chips maps each chip key to its control. chipsSection is the panel that holds the chip
	 * controls, and chipCounter is the next key to use. The two input fields and the four strings
	 * back the text boxes, and suffixToggled records whether the suffix is currently set.
	 */
	private MultiValueMap<Integer, TextControl> chips = new MultiValueMap<>();
	private RowWrapper chipsSection;
	private int chipCounter = 1;
	private TextInputField singleLineInput;
	private TextInputField multipleLinesInput;
	private String singleLineText = "";
	private String multipleLinesText = "";
	private String singleLineMandatoryText = "";
	private String multipleLinesMandatoryText = "";
	private boolean suffixToggled = false;
}
