/*
 * Builds one screen of sample layouts that exercises container options: alignment, stretch
 * columns, item and edge gaps, dividers, hidden children, weighted inserts, text wrapping and
 * every Spacing value. open and showLayoutTest decide whether dividers are drawn, and createLayout
 * reads that flag while it builds the tree. createLayout also keeps a few containers and labels in
 * fields, which handleUnknownAction later uses to remove children at run time, so those actions
 * rely on the layout having been built first. Tracked buttons are registered in buttonsByKey under
 * their action key, and pressing one hides it while bringing back any button hidden earlier.
 */
package app.clinical;

import java.util.Random;

public class LayoutTesterScreen extends Screen {
	
	/**
	 * Maps each tracked button's action key to the button; the key is also the action name the
	 * button sends, which is how the fallback branch of handleUnknownAction finds the pressed
	 * button.
	 */
	private MultiValueMap<String, TextDisplayable> buttonsByKey = new MultiValueMap<String, TextDisplayable>();
	
	/**
	 * Set by open before the screen is routed; createLayout passes it to setHasDivider on most
	 * containers, while the card row always has dividers.
	 */
	private boolean showDividers = false;
	private LayoutContainer root = null;
	
	/**
	 * Alias of the columnRemove row built in createLayout; the row first, row middle and row end
	 * actions remove children from it by index.
	 */
	private LayoutContainer rowLayout = null;
	/**
	 * Labels placed into rowLayout by createLayout; the row actions remove children by position,
	 * not through these fields.
	 */
	private ViewItem removeButton1 = null;
	private ViewItem removeButton2 = null;
	private ViewItem removeButton3 = null;
	private ViewItem removeButton4 = null;
	
	/**
	 * Vertical container whose four label fields below are cleared one by one by the Remove from
	 * col action; a null field means that label has already been removed.
	 */
	private LayoutContainer columnLayout = null;
	private ViewItem columnButton1 = null;
	private ViewItem columnButton2 = null;
	private ViewItem columnButton3 = null;
	private ViewItem columnButton4 = null;
	
	/**
	 * Content view that the Replace details action adds random labels to.
	 */
	private ContentView summaryDetails = null;
	
	public LayoutTesterScreen() {
		super();
		setTitleFormatted("Layout Tester");
	}
	
	/**
	 * Adds a label in TITLE style, used to head each section of the test layout.
	 */
	private void addSectionTitle(LayoutContainer container, String title) {
		StyledText text = createBodyLabel(title);
		text.setStyle(StyledText.TextStyle.TITLE);
    	container.addChild(text);		
	}
	
	/**
	 * The starter's start callback opens the screen with dividers and its stop callback opens it
	 * without, so either answer to the dialog opens the screen.
	 */
	public static void showLayoutTest() {
		Startable starter = new Startable() {
			@Override
  			public void onStart() { open(true); }
			
  			@Override
  			public void onStop() { open(false); }
		};
		
		Dialogs.showLegacyActionDialog(starter, "Layout test", "Show dividers?", "Yes", "No", -1L);
	}
	
	/**
	 * Sets the divider flag before routing, so it is already in place when the layout is created.
	 */
	public static void open(boolean withDividers) {
		LayoutTesterScreen screen = new LayoutTesterScreen();
		screen.showDividers = withDividers;
		ScreenRouter.openScreen(screen);		
	}
	
	/**
	 * The action key is the title plus the map's current size, so repeated titles get different
	 * keys; for example the first tracked button, "text2 text", is stored under "text2 text0"
	 * while the map is still empty.
	 */
	private TextDisplayable createTrackedButton(String title) {
		String key = title + buttonsByKey.size();
		TextDisplayable button = this.createButton(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, title, key);
		buttonsByKey.put(key,button);
		return button;
	}
	
	/**
	 * Dispatches by action name and returns true on every path, so each action reaching this
	 * screen counts as handled. The fixed names act on rowLayout, columnLayout and summaryDetails,
	 * which are null until createLayout has run; any other name is treated as a tracked button
	 * key.
	 */
	@Override
	public boolean handleUnknownAction(String actionName) {
		if (actionName.equals("row first")) {
			if (rowLayout.getChildCount() > 0) {
				rowLayout.remove(0);
			}
		} else if (actionName.equals("row middle")) {
			if (rowLayout.getChildCount()==1) {
				rowLayout.remove(0);
			} else if (rowLayout.getChildCount() > 1) {
				rowLayout.remove(1);
			}
		} else if (actionName.equals("row end")) {
			if (rowLayout.getChildCount() > 0) {
				rowLayout.remove(rowLayout.getChildCount()-1);
			}
		} else if (actionName.equals("Remove from col")) {
			ViewItem button = null;
			if (columnButton4 != null) {
				button = columnButton4;
				columnButton4 = null;
			} else if (columnButton2 != null) {
				button = columnButton2;
				columnButton2 = null;			
			} else if (columnButton1 != null) {
				button = columnButton1;
				columnButton1 = null;			
			} else if (columnButton3 != null) {
				button = columnButton3;
				columnButton3 = null;			
			}
			if (button != null) {
				columnLayout.removeChild(button);
			}
		} else if (actionName.equals("Replace details")) {
			// Each press adds a new label with a random number from 0 to 49 through addContent.
			Random rand = new Random();
			summaryDetails.addContent(createBodyLabel("Test: " + rand.nextInt(50)));
		} else {		
			// First make every hidden tracked button visible again, so only one stays hidden at a
			// time; then toggle the pressed one, which hides it, since the loop has just made it
			// visible.
			for (TextDisplayable button : buttonsByKey.valueList()) {
				if (!button.getVisible()) {
					button.setVisible(true);
					button.setVisible(true);
				}
			}
			TextDisplayable button = buttonsByKey.get(actionName);
			if (button != null) {
				button.setVisible(!button.getVisible());
			} else {
				Logger.logWarning("Huh, null button for [" + actionName + "]");
			}
		}
		return true;
	}
	
	@Override
	public void onRefreshResult(Object result) {}

	@Override
	public ViewItem createLayout() {
		// Root
		root = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		root.setHasDivider(showDividers);
		root.setItemGap(Spacing.TINY);

		// First row: three vertical columns of labels added with start, centred and end alignment,
		// followed by an image.
		LayoutContainer row = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		root.addChild(row);
		
		LayoutContainer startColumn = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		row.addAligned(startColumn,LayoutContainer.Alignment.START);
		startColumn.addChild(createBodyLabel("top 1"));
		startColumn.addChild(createBodyLabel("top 2"));
		startColumn.addChild(createBodyLabel("top 3"));
		
		LayoutContainer midColumn = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		row.addAligned(midColumn,LayoutContainer.Alignment.CENTRED);
		midColumn.addChild(createBodyLabel("mid 1"));
		midColumn.addChild(createBodyLabel("mid 2"));
		midColumn.addChild(createBodyLabel("mid 3"));
	
		LayoutContainer bottomColumn = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		row.addAligned(bottomColumn,LayoutContainer.Alignment.END);
		bottomColumn.addChild(createBodyLabel("bottom 1"));
		bottomColumn.addChild(createBodyLabel("bottom 2"));
		bottomColumn.addChild(createBodyLabel("bottom 3"));

		row.addChild(createImage(20,300, "home_content_img"));

		// Card row with dividers always on and medium-small start and end gaps.
		LayoutContainer cards = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		cards.setStartGap(Spacing.MEDIUM_SMALL);
		cards.setEndGap(Spacing.MEDIUM_SMALL);
		cards.setHasDivider(true);
		
		RoundedCardView card1 = createCard();
		cards.addAligned(card1, LayoutContainer.Alignment.CENTRED);
		card1.setContent(createBodyLabel("test 1"));
		RoundedCardView card2 = createCard();
		cards.addAligned(card2, LayoutContainer.Alignment.CENTRED);
		ViewItem content = createBodyLabel("test 2");
		card2.setContent(content);
		RoundedCardView card3 = createCard();
		cards.addAligned(card3, LayoutContainer.Alignment.CENTRED);
		card3.setContent(createBodyLabel("test 3"));		
		RoundedCardView card4 = createCard();
		cards.addAligned(card4, LayoutContainer.Alignment.CENTRED);
		card4.setContent(createBodyLabel("test 4"));
		
		root.addChild(cards);
		
		// Set after the cards are added: card2 stays in the row with its content hidden, while
		// card3 itself is hidden.
		content.setVisible(false);
		card3.setVisible(false);
		
		// Five labels in a row with stretch column 4, the fourth being a long text passed to
		// createTextLines with 2.
		LayoutContainer remove = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		remove.setStretchColumn(4);
		remove.addChild(createBodyLabel("Rem 1"));
		remove.addChild(createBodyLabel("Rem 2"));
		remove.addChild(createBodyLabel("Rem 3"));
		remove.addChild(createTextLines("Rem 4 which should wrap even though it's not the stretch column", 2));
		remove.addChild(createBodyLabel("Rem 5"));
		root.addChild(remove);
		
		// Row driven by the row first, row middle and row end buttons; the same container is kept
		// in rowLayout.
		LayoutContainer columnRemove = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		rowLayout = columnRemove;
		columnRemove.setStretchColumn(2);
		columnRemove.setHasDivider(showDividers);
		columnRemove.setStartGap(Spacing.MEDIUM_SMALL);
		columnRemove.setItemGap(Spacing.TINY);
		columnRemove.setEndGap(Spacing.MEDIUM);
		root.addChild(columnRemove);
		this.removeButton1 = createBodyLabel("Remove 1");
		this.removeButton2 = createBodyLabel("Remove 2");
		this.removeButton3 = createBodyLabel("Remove 3");
		this.removeButton4 = createBodyLabel("Remove 4");
		// Children go in through setChildAt on an empty row, then addChild, then setChildAt at 0
		// and 1, so the final order depends on how setChildAt places a child.
		columnRemove.setChildAt(0, this.removeButton3);
		columnRemove.addChild(this.removeButton4);
		columnRemove.setChildAt(0, this.removeButton1);
		columnRemove.setChildAt(1, this.removeButton2);
		columnRemove.setStretchColumn(2);
		
		// Buttons whose titles are the action names that handleUnknownAction applies to rowLayout.
		LayoutContainer rowButtons = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		rowButtons.addChild(createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "row first"));
		rowButtons.addChild(createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "row middle"));
		rowButtons.addChild(createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "row end"));
		
		root.addChild(rowButtons);
		
		// Column driven by Remove from col; its labels are added with a mix of addChild and
		// setChildAt.
		columnLayout = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		
		columnLayout.setHasDivider(showDividers);
		columnLayout.setTopGap(Spacing.MEDIUM_SMALL);
		columnLayout.setBottomGap(Spacing.MEDIUM);
		root.addChild(columnLayout);
		columnButton1 = createBodyLabel("Remove 1");
		columnButton2 = createBodyLabel("Remove 2");
		columnButton3 = createBodyLabel("Remove 3");
		columnButton4 = createBodyLabel("Remove 4");

		columnLayout.addChild(columnButton1);
		columnLayout.setChildAt(1, columnButton2);
		columnLayout.addChild(columnButton4);
		columnLayout.setChildAt(2, columnButton3);
		
		root.addChild(createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Remove from col"));
		
		// Content view titled Summary that starts with a Details label; Replace details adds to
		// it.
		this.summaryDetails = createContentView(null, "Summary", createBodyLabel("Details"), true);
		root.addChild(this.summaryDetails);
		
		root.addChild(createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Replace details"));
		
		root.addChild(createBodyLabel("Click on a button to make it disappear."));

		addSectionTitle(root, "Nested Linear Layouts");
		
		// Five horizontal rows with the same four children, two of them tracked buttons, differing
		// only in stretch column: none in nested1, then 1, 2, 3 and 4 in nested2 to nested5.
		LayoutContainer nested1 = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		nested1.setHasDivider(showDividers);
		root.addChild(nested1);
		nested1.setItemGap(Spacing.TINY);
		nested1.addChild(createBodyLabel("text1 text"));
		nested1.addChild(createTrackedButton("text2 text"));
		nested1.addChild(createBodyLabel("text3 text"));
		nested1.addChild(createTrackedButton("text4 text"));		

		LayoutContainer nested2 = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		nested2.setHasDivider(showDividers);
		root.addChild(nested2);
		nested2.setStretchColumn(1);
		nested2.setItemGap(Spacing.TINY);
		nested2.addChild(createBodyLabel("text1 text"));
		nested2.addChild(createTrackedButton("text2 text"));
		nested2.addChild(createBodyLabel("text3 text"));
		nested2.addChild(createTrackedButton("text4 text"));

		LayoutContainer nested3 = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		nested3.setHasDivider(showDividers);
		root.addChild(nested3);
		nested3.setStretchColumn(2);
		nested3.setItemGap(Spacing.TINY);
		nested3.addChild(createBodyLabel("text1 text"));
		nested3.addChild(createTrackedButton("text2 text"));
		nested3.addChild(createBodyLabel("text3 text"));
		nested3.addChild(createTrackedButton("text4 text"));
		
		LayoutContainer nested4 = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		nested4.setHasDivider(showDividers);
		root.addChild(nested4);
		nested4.setStretchColumn(3);
		nested4.setItemGap(Spacing.TINY);
		nested4.addChild(createBodyLabel("text1 text"));
		nested4.addChild(createTrackedButton("text2 text"));
		nested4.addChild(createBodyLabel("text3 text"));
		nested4.addChild(createTrackedButton("text4 text"));	
		
		LayoutContainer nested5 = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		nested5.setHasDivider(showDividers);
		root.addChild(nested5);
		nested5.setStretchColumn(4);
		nested5.setItemGap(Spacing.TINY);
		nested5.addChild(createBodyLabel("text1 text"));
		nested5.addChild(createTrackedButton("text2 text"));
		nested5.addChild(createBodyLabel("text3 text"));
		nested5.addChild(createTrackedButton("text4 text"));	
		
		// Five more rows of four vertical containers, one pass for each stretch column from 0 to
		// 4, each preceded by a dashed label; each container holds a tracked button at a different
		// position.
		for (int index = 0; index < 5; index++) {
			root.addChild(createBodyLabel("-------------"));
		
			// Nested
			LayoutContainer rowContainer = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
			rowContainer.setHasDivider(showDividers);
			root.addChild(rowContainer);
			rowContainer.setItemGap(Spacing.TINY);
			
			rowContainer.setStretchColumn(index);
			
			LayoutContainer startContainer = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
			startContainer.setHasDivider(showDividers);
			startContainer.setItemGap(Spacing.TINY);
			rowContainer.addChild(startContainer);
			startContainer.addChild(createBodyLabel("test1"));
			startContainer.addChild(createBodyLabel("test2"));
			startContainer.addChild(createBodyLabel("test3"));
			startContainer.addChild(createBodyLabel("test4"));	
			startContainer.addChild(createTrackedButton("T"));
		
			LayoutContainer midContainer = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
			midContainer.setHasDivider(showDividers);
			midContainer.setItemGap(Spacing.TINY);
			rowContainer.addChild(midContainer);
			midContainer.addChild(createBodyLabel("ttest1"));
			midContainer.addChild(createBodyLabel("ttest2"));	
			midContainer.addChild(createTrackedButton("T2"));	
			midContainer.addChild(createBodyLabel("ttest3"));	
			
			LayoutContainer midContainer2 = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
			midContainer2.setHasDivider(showDividers);
			midContainer2.setItemGap(Spacing.TINY);
			rowContainer.addChild(midContainer2);
			midContainer2.addChild(createBodyLabel("tttest1"));
			midContainer2.addChild(createBodyLabel("tttest2"));
			
			// In the last pass the third column gets a longer label, so the row with stretch
			// column 4 also differs in content width.
			if (index == 4) {
				midContainer2.addChild(createBodyLabel("tttest3 long longer longer longer!"));
			} else {
				midContainer2.addChild(createBodyLabel("tttest3 long longer"));
			}
			
			midContainer2.addChild(createTrackedButton("T3"));	
			
			LayoutContainer endContainer = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
			endContainer.setHasDivider(showDividers);
			endContainer.setItemGap(Spacing.TINY);
			rowContainer.addChild(endContainer);
			endContainer.addChild(createBodyLabel("ttttest1"));		
			endContainer.addChild(createTrackedButton("T4"));	
			endContainer.addChild(createBodyLabel("ttttest2 longer"));			
			endContainer.addChild(createBodyLabel("ttttest3"));	
			
		}
		
		addSectionTitle(root, "Start and End gaps");
		
		// One tracked button in a row with medium start and end gaps and stretch column 1.
		LayoutContainer gapContainer = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		gapContainer.setHasDivider(showDividers);
		gapContainer.setStretchColumn(1);		
		gapContainer.setStartGap(Spacing.MEDIUM);
		gapContainer.setEndGap(Spacing.MEDIUM);
		gapContainer.addChild(createTrackedButton("Should be stretchy"));
	    root.addChild(gapContainer);
	    
		addSectionTitle(root, "Alignment");
		
		// Alignment
		LayoutContainer alignContainer = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		alignContainer.setHasDivider(showDividers);
		alignContainer.setStretchColumn(2);
		// A twenty-line text makes the row tall, so the three tracked buttons after it have room
		// to sit at start, centre and end.
		alignContainer.addChild(createTextLines("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15\n16\n17\n18\n19\n20",0));
		alignContainer.addAligned(createTrackedButton("Top"),LayoutContainer.Alignment.START);
		alignContainer.addAligned(createTrackedButton("Middle"),LayoutContainer.Alignment.CENTRED);
		alignContainer.addAligned(createTrackedButton("Bottom"),LayoutContainer.Alignment.END);
	    root.addChild(alignContainer);
	    
		// Same layout with plain labels in place of buttons.
		LayoutContainer alignLabelContainer = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
		alignLabelContainer.setHasDivider(showDividers);
		alignLabelContainer.setStretchColumn(2);
		alignLabelContainer.addChild(createTextLines("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12\n13\n14\n15\n16\n17\n18\n19\n20",0));
		alignLabelContainer.addAligned(createBodyLabel("Top"),LayoutContainer.Alignment.START);
		alignLabelContainer.addAligned(createBodyLabel("Middle"),LayoutContainer.Alignment.CENTRED);
		alignLabelContainer.addAligned(createBodyLabel("Bottom"),LayoutContainer.Alignment.END);
	    root.addChild(alignLabelContainer);	    
	    
	    // Column container
		LayoutContainer alignContainer2 = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		alignContainer2.setHasDivider(showDividers);
		// A long single-line label widens the column, so the three children after it can align
		// left, centre and right.
		alignContainer2.addChild(createBodyLabel("1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20"));
		alignContainer2.addAligned(createTrackedButton("Left"), LayoutContainer.Alignment.START);
		alignContainer2.addAligned(createTrackedButton("Middle"), LayoutContainer.Alignment.CENTRED);
		alignContainer2.addAligned(createTrackedButton("Right"), LayoutContainer.Alignment.END);
	    root.addChild(alignContainer2);
	    
		// Column container
		LayoutContainer alignContainer3 = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
		alignContainer3.setHasDivider(showDividers);
		alignContainer3.addChild(createBodyLabel("1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20"));
		alignContainer3.addAligned(createBodyLabel("Left"), LayoutContainer.Alignment.START);
		alignContainer3.addAligned(createBodyLabel("Middle"), LayoutContainer.Alignment.CENTRED);
		alignContainer3.addAligned(createBodyLabel("Right"), LayoutContainer.Alignment.END);
		root.addChild(alignContainer3);	    
		
		addSectionTitle(root, "Weighting");
		
	    // Weighting rows insert tracked buttons with insertChild, whose second argument matches
	    // the number in each button's title; the rows vary the mix of those numbers and the gaps.
	    LayoutContainer weightingContainer = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
	    weightingContainer.setHasDivider(showDividers);
	    weightingContainer.setStartGap(Spacing.TINY);
	    weightingContainer.setEndGap(Spacing.TINY);
	    weightingContainer.setItemGap(Spacing.SMALL);
	    weightingContainer.insertChild(createTrackedButton("Weight 1"), 1);
	    weightingContainer.insertChild(createTrackedButton("Weight 2"), 2);
	    weightingContainer.insertChild(createTrackedButton("Weight 1"), 1);
	    
	    root.addChild(weightingContainer);
	    
	    LayoutContainer weightingContainer2 = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
	    weightingContainer2.setHasDivider(showDividers);
	    weightingContainer2.setStartGap(Spacing.TINY);
	    weightingContainer2.setEndGap(Spacing.TINY);
	    weightingContainer2.setItemGap(Spacing.SMALL);
	    weightingContainer2.insertChild(createTrackedButton("Weight 1"), 1);
	    weightingContainer2.insertChild(createTrackedButton("Weight 2"), 2);
	    weightingContainer2.insertChild(createTrackedButton("Weight 3"), 3);
	    
	    root.addChild(weightingContainer2);	    
	    
	    LayoutContainer weightingContainer3 = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
	    weightingContainer3.setHasDivider(showDividers);
	    weightingContainer3.setStartGap(Spacing.TINY);
	    weightingContainer3.setEndGap(Spacing.TINY);
	    weightingContainer3.setItemGap(Spacing.SMALL);
	    weightingContainer3.insertChild(createTrackedButton("Weight 1"), 1);
	    weightingContainer3.insertChild(createTrackedButton("Weight 1"), 1);
	    weightingContainer3.insertChild(createTrackedButton("Weight 1"), 1);
	    
	    root.addChild(weightingContainer3);

	    LayoutContainer weightingContainer4 = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
	    weightingContainer4.setHasDivider(showDividers);
	    weightingContainer4.setStartGap(Spacing.TINY);
	    weightingContainer4.setEndGap(Spacing.TINY);
	    weightingContainer4.setItemGap(Spacing.SMALL);
	    weightingContainer4.insertChild(createTrackedButton("Weight 2"), 2);
	    weightingContainer4.insertChild(createTrackedButton("Weight 2"), 2);
	    weightingContainer4.insertChild(createTrackedButton("Weight 2"), 2);
	    
	    root.addChild(weightingContainer4);
	    
	    LayoutContainer weightingContainer5 = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
	    weightingContainer5.setHasDivider(showDividers);
	    weightingContainer5.setStartGap(Spacing.MEDIUM);
	    weightingContainer5.setEndGap(Spacing.MEDIUM);
	    weightingContainer5.setItemGap(Spacing.MEDIUM);
	    weightingContainer5.insertChild(createTrackedButton("W3"), 3);
	    weightingContainer5.insertChild(createTrackedButton("W4"), 4);
	    weightingContainer5.insertChild(createTrackedButton("W3"), 3);
	    root.addChild(weightingContainer5);
	    
	    LayoutContainer weightingContainer7 = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
	    weightingContainer7.setHasDivider(showDividers);
	    weightingContainer7.setStartGap(Spacing.MEDIUM);
	    weightingContainer7.setEndGap(Spacing.MEDIUM);
	    weightingContainer7.setItemGap(Spacing.MEDIUM);
	    weightingContainer7.insertChild(createTrackedButton("W1"), 1);
	    weightingContainer7.insertChild(createTrackedButton("W1"), 1);
	    // This last weighting row is added to the root with END alignment rather than through
	    // addChild.
	    root.addAligned(weightingContainer7, LayoutContainer.Alignment.END);
	    
	    addSectionTitle(root, "Line wrapping");
	    
	    StringBuilder builder = StringBuilders.newBuilder();
	    for (int i=0;i<9;i++) {
	    	if (i > 0) {
	    		builder.append('\n');
	    	}
	        builder.append("Line ");
            builder.append(i);
	        builder.append(" which should be long enough to wrap around on most devices.");
	    }
	    String longLine = StringBuilders.toStringAndWipe(builder);
	    // Shows the same text twenty times, with createTextLines given 0 to 19 as its second
	    // argument, each under a caption naming that number.
	    for (int i=0;i<20;i++) {
	    	StyledText caption = createBodyLabel("Wrapping " + i);
	    	caption.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
	        root.addChild(caption);
	        root.addChild(createTextLines(longLine,i));
	    }
	    
	    // Show elements
	    for (Spacing width : Spacing.getAll()) {
			// One vertical panel for each Spacing value, which it uses as the item gap and labels
			// through toDpString, then stacks inputs, pink-red cards and one button per Emphasis
			// between the cards.
			RowWrapper spacingRow = root.addChild(createPanel(LayoutContainer.Orientation.VERTICAL));
			spacingRow.setItemGap(width);
			spacingRow.addChild(createBodyLabel(width.toDpString()));
			spacingRow.addChild(createBodyLabel("2nd label"));
			spacingRow.addChild(createInputWithHint("Test", ""));			
			spacingRow.addChild(createInputWithHint("Test", ""));
			
		    RoundedCardView spacingCard1 = spacingRow.addChild(createCard());
		    spacingCard1.setBackgroundColour(Colour.PINK_RED);
		    RoundedCardView spacingCard2 = spacingRow.addChild(createCard());
		    spacingCard2.setBackgroundColour(Colour.PINK_RED);
		    
		    for (TextDisplayable.Emphasis emphasis : TextDisplayable.Emphasis.values()) {
		    	// These buttons use the emphasis name as their action, which is not a tracked key,
		    	// so pressing one reaches the fallback branch, finds no button and only logs a
		    	// warning.
		    	spacingRow.addChild(createButton(emphasis,emphasis.name(),emphasis.name()));
		    }
		    
		    RoundedCardView spacingCard3 = spacingRow.addChild(createCard());
		    spacingCard3.setBackgroundColour(Colour.PINK_RED);
		    RoundedCardView spacingCard4 = spacingRow.addChild(createCard());
		    spacingCard4.setBackgroundColour(Colour.PINK_RED);
	    }
		
		return root;
	}

	/**
	 * Refresh is off for this screen; the fetch and result callbacks do nothing and no toolbar
	 * entries are supplied.
	 */
	@Override
	public boolean getRefreshable() {
		return false;
	}

	@Override
	public SmartList<MenuEntry> getToolbarButtonsImpl() {
		return null;
	}

	@Override
	public Object fetchRefreshData() {
		return null;
	}

}
