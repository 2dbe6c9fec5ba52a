/*
 * Builds a developer test screen whose buttons, toolbar entries and snackbar action each carry a
 * string that handleUnknownAction compares against, to open another test screen, show a dialog or
 * send a heartbeat. The count field fills the {0} placeholder of the long body label through
 * updateLabel. updateLabel writes to bodyLabel, so createLayout must have run first. showWithCount
 * seeds count, and the snackbar action raises it. hideFabButton fills the DOB label from the
 * background patient and re-renders the body label. Refresh is switched on: fetchRefreshData
 * blocks for two seconds and returns a fixed string, and onRefreshResult re-renders the label and
 * shows the data it receives in a dialog.
 */
package app.clinical;

import app.clinical.LayoutContainer.Alignment;
import app.clinical.LayoutContainer.Orientation;
import app.clinical.TextDisplayable.Emphasis;

public class CoderTestScreen extends Screen implements FilterChangeListener
{
    /**
     * Value put into the body label's {0} placeholder; it starts at 1, showWithCount sets it, and
     * it goes up by one on each TestAdd action.
     */
    private int count = 1;

    /**
     * Plain properties exposed through the getters and setters below; text3 is the only one that
     * starts with a non-empty value.
     */
    private String text = "";

    private String text2 = "";

    private String text3 = "I'm populated by default.";

    private boolean mrBoolean = false;

    private boolean mrBoolean2 = false;

    /**
     * Widget references stay null until createLayout assigns them; updateLabel and hideFabButton
     * dereference bodyLabel and dobLabel, so they depend on that order.
     */
    private StyledText headerLabel = null;
    private StyledText bodyLabel = null;
    private StyledText leftLabel = null;
    private StyledText centerLabel = null;
    private StyledText dobLabel = null;

    private LayoutContainer column = null;
    private LayoutContainer row = null;

    private TextDisplayable goToListButton = null;

    public CoderTestScreen()
    {
        setTitleFormatted("Coder utils");
    }

    /**
     * Sets count on the new screen before handing it to the router, so the first updateLabel call
     * formats that value instead of the default 1.
     */
    public static void showWithCount(int count)
    {
        CoderTestScreen page = new CoderTestScreen();
        page.count = count;

        ScreenRouter.openScreen(page);
    }

    @Override
    public void onFilterChanged(DataConnectComponent filter)
    {
        // Noop
    }

    /**
     * Replaces the shorter text that createLayout set with the long text, with count formatted
     * into the trailing {0}; with count 3 the text ends in "single line.3".
     */
    private void updateLabel()
    {
        String text = "I'm a test label. I am very long. I probably need to wrap onto more than a single line. I'm a test label. I am very long. I probably need to wrap onto more than a single line. I'm a test label. I am very long. I probably need to wrap onto more than a single line. I'm a test label. I am very long. I probably need to wrap onto more than a single line. I'm a test label. I am very long. I probably need to wrap onto more than a single line.{0}";

        bodyLabel.setText(Localizer.formatInt(text, count));
    }

    /**
     * Calls the superclass first, then writes the DOB row from the raw background patient, and
     * finally re-renders the body label.
     */
    @Override
    public void hideFabButton()
    {
        super.hideFabButton();

        ClinicalNode patient = Session.getBackgroundPatientRaw();
        // A null patient selects the fallback branch, giving the text "DOB: no bg patient".
        if (patient != null)
        {
            String dobString = patient.getDobString();
            String dobMessage = "DOB: " + dobString;
            dobLabel.setText(dobMessage);
        }
        else
        {
            String bgDobMsg = "DOB: no bg patient";
            dobLabel.setText(bgDobMsg);
        }

        updateLabel();
    }

    /**
     * Blocks the calling thread for 2000 ms, then returns a fixed string; only onRefreshResult
     * touches the widgets.
     */
    @Override
    public Object fetchRefreshData()
    {
        ThreadUtils.sleep(2000L);
        return "I feel refreshed";
    }

    @Override
    public void showFabButton()
    {
        super.showFabButton();
    }

    public boolean getMrBoolean()
    {
        return this.mrBoolean;
    }

    public boolean getMrBoolean2()
    {
        return this.mrBoolean2;
    }

    public String getText()
    {
        return this.text;
    }

    public String getText2()
    {
        return this.text2;
    }

    public String getText3()
    {
        return this.text3;
    }

    /**
     * Returns six entries that share one icon name and differ in their Visibility value: one
     * OVERFLOW_ONLY, two ALWAYS and three IF_ROOM. Their names are the action strings that
     * handleUnknownAction matches.
     */
    @Override
    public SmartList<MenuEntry> getToolbarButtonsImpl()
    {
        SmartList<MenuEntry> buttons = new SmartList();

        String icon = "calender";

        MenuEntry test1 = MenuEntry.createFromName(icon, "Test Overflow", MenuEntry.Visibility.OVERFLOW_ONLY, true);
        buttons.add(test1);

        MenuEntry test2 = MenuEntry.createFromName(icon, "T", MenuEntry.Visibility.ALWAYS, true);
        buttons.add(test2);

        // Has the same name "T" as the entry above and differs only in the last flag; both reach
        // the same "T" branch in handleUnknownAction.
        MenuEntry test3 = MenuEntry.createFromName(icon, "T", MenuEntry.Visibility.ALWAYS, false);
        buttons.add(test3);

        MenuEntry ifRoom = MenuEntry.createFromName(icon, "Test If Room", MenuEntry.Visibility.IF_ROOM, true);
        buttons.add(ifRoom);

        MenuEntry ifRoom2 = MenuEntry.createFromName(icon, "Test If Room 2", MenuEntry.Visibility.IF_ROOM, true);
        buttons.add(ifRoom2);

        MenuEntry ifRoom3 = MenuEntry.createFromName(icon, "Test If Room 3", MenuEntry.Visibility.IF_ROOM, true);
        buttons.add(ifRoom3);

        return buttons;
    }

    /**
     * Creates a medium-emphasis button and appends it to column, so it works only once
     * createLayout has assigned column; buttons appear in call order.
     */
    public TextDisplayable addButton(String text)
    {
        TextDisplayable button = createButtonTx(Emphasis.MEDIUM_EMPHASIS, text);
        column.addChild(button);

        return button;
    }

    @Override
    public boolean getRefreshable()
    {
        return true;
    }

    /**
     * Assembles the tree top-down: a divided group holding the header and body labels, a divided
     * row of three labels, single buttons, a card holding a panel of buttons, then more buttons
     * and a content view. Children appear in the order they are added.
     */
    @Override
    public ViewItem createLayout()
    {
        Orientation vert = Orientation.VERTICAL;
        // createHorizontalPanel takes the orientation as an argument, and is given VERTICAL here
        // for the outer column.
        column = createHorizontalPanel(vert);

        LayoutContainer group = createHorizontalPanel(vert);
        group.setHasDivider(true);

        headerLabel = createBodyLabelTx("Label 1");
        group.addChild(headerLabel);

        String text = "I'm a test label. I am very long. I probably need to wrap onto more than a single line.";
        // The label starts with the short text and the value 3; updateLabel later replaces the
        // text with the long one plus count.
        bodyLabel = createTextWithLines(text, 3);
        group.addChild(bodyLabel);

        column.addChild(group);

        Orientation horiz = Orientation.HORIZONTAL;
        row = createHorizontalPanel(horiz);
        row.setHasDivider(true);

        // The row is aligned END within column, and inside it the three labels take START, CENTRED
        // and END positions.
        column.addAligned(row, Alignment.END);

        String leftText = "Going along";
        leftLabel = createBodyLabelTx(leftText);
        row.addAligned(leftLabel, Alignment.START);

        String centerText = "In a line";
        centerLabel = createBodyLabelTx(centerText);
        row.addAligned(centerLabel, Alignment.CENTRED);

        // Starts without text; hideFabButton fills it.
        dobLabel = createBodyText();
        row.addAligned(dobLabel, Alignment.END);

        TextDisplayable labels = createButtonTx(Emphasis.HIGH_EMPHASIS, "Label styles + images");
        column.addChild(labels);

        String widgetTestLabel = "Widget tester";
        addButton(widgetTestLabel);

        String layoutTestLabel = "Layout Tester";
        addButton(layoutTestLabel);

        String featuresTestLabel = "Features Test";
        addButton(featuresTestLabel);

        String heartbeatLabel = "Heartbeat now";
        addButton(heartbeatLabel);

        String propsLabel = "Props";
        addButton(propsLabel);

        String groupLabel = "Screen groups";
        addButton(groupLabel);

        String nextPageLabel = "Go to screen 2";
        addButton(nextPageLabel);

        String goToListTxt = "Go to list";
        // Created here but added to the card panel below as its third button.
        goToListButton = createButtonTx(Emphasis.LOW_EMPHASIS, goToListTxt);

        // Row to represent a card with several actions.
        LayoutContainer panel = createHorizontalPanel(Orientation.VERTICAL);

        String debugLabel = "XYZ's Magic Screen";
        TextDisplayable magicButton = createButtonTx(Emphasis.MEDIUM_EMPHASIS, debugLabel);
        panel.addChild(magicButton);

        String luwLabel = "LUW Test Screen";
        TextDisplayable luwButton = createButtonTx(Emphasis.MEDIUM_EMPHASIS, luwLabel);
        panel.addChild(luwButton);

        panel.addChild(goToListButton);

        String developmentLabel = "eRedbook Dev Firsts";
        TextDisplayable developmentFirstsButton = createButtonTx(Emphasis.MEDIUM_EMPHASIS, developmentLabel);
        panel.addChild(developmentFirstsButton);

        String categoryLabel = "eRedbook Test";
        TextDisplayable categoryButton = createButtonTx(Emphasis.MEDIUM_EMPHASIS, categoryLabel);
        panel.addChild(categoryButton);

        String refreshableLabel = "RM change image";
        TextDisplayable changeImage = createButtonTx(Emphasis.MEDIUM_EMPHASIS, refreshableLabel);
        panel.addChild(changeImage);

        String covidLabel = "Covid-19 vaccs";
        TextDisplayable covidVaccinations = createButtonTx(Emphasis.MEDIUM_EMPHASIS, covidLabel);
        panel.addChild(covidVaccinations);

        // The card wraps the vertical panel of seven buttons; only the card itself is added to
        // column.
        RoundedCardView card = createCard();
        card.setContent(panel);
        column.addChild(card);

        String pacTestLabel = "PaC Test Screen";
        Emphasis high = Emphasis.MEDIUM_EMPHASIS;
        TextDisplayable pacTestButton = createButtonTx(high, pacTestLabel);
        column.addChild(pacTestButton);

        String rmTestLabel = "RM Test Screen";
        TextDisplayable rmTestButton = createButtonTx(Emphasis.MEDIUM_EMPHASIS, rmTestLabel);
        column.addChild(rmTestButton);

        String memTestLbl = "Memberships";
        TextDisplayable membersButton = createButtonTx(Emphasis.MEDIUM_EMPHASIS, memTestLbl);
        column.addChild(membersButton);

        String iconName = "phoenix_expand";
        String headerText = "test heading";
        // Adds a content view titled "test heading" with a body label as its detail and a null
        // icon argument.
        ContentView header = createContentView(null, headerText, createBodyLabel("test details"), false);
        column.addChild(header);

        String fgaTestLabel = "FGA Test Screen";
        TextDisplayable ftaButton = createButtonTx(Emphasis.MEDIUM_EMPHASIS, fgaTestLabel);
        column.addChild(ftaButton);

        // The snackbar's action string "TestAdd" is handled by handleUnknownAction, which
        // increments count and re-renders the label.
        showSnackbarTitle("TestAdd", "fab_plus_no_padding");

        return column;
    }

    /**
     * Maps action strings to responses through an if-else chain, returning true for any match and
     * false otherwise. Every branch needs an exact match except the two tested with startsWith.
     */
    @Override
    public boolean handleUnknownAction(String action)
    {
        boolean result = true;

        if (action.equals("TestAdd"))
        {
            // Adds one to count, so the body label's trailing number follows, for example going
            // from 1 to 2.
            this.count += 1;
            updateLabel();
        }
        else if (action.equals("Label styles + images"))
        {
            ImagesTestPage.showImagesTestDialog();
        }
        else if (action.equals("Go to screen 2"))
        {
            RmNewTestScreen.launch();
        }
        else if (action.equals("Go to list"))
        {
            ListTestingPage.open(25);
        }
        else if (action.equals("Screen groups"))
        {
            ScreenGroupsScreen.openWithTabCount(12);
        }
        else if (action.equals("Memberships"))
        {
            MembershipsScreen2.show();
        }
        else if (action.equals("Test Overflow"))
        {
            // Each of the five toolbar entry names shows a dialog containing the action string
            // itself.
            Dialogs.showLegacyDirect(action);
        }
        else if (action.equals("T"))
        {
            Dialogs.showLegacyDirect(action);
        }
        else if (action.equals("Test If Room"))
        {
            Dialogs.showLegacyDirect(action);
        }
        else if (action.equals("Test If Room 2"))
        {
            Dialogs.showLegacyDirect(action);
        }
        else if (action.equals("Test If Room 3"))
        {
            Dialogs.showLegacyDirect(action);
        }
        else if (action.equals("PaC Test Screen"))
        {
            PacTestScreen.launch();
        }
        else if (action.equals("RM Test Screen"))
        {
            TestScreen2.launch();
        }
        else if (action.equals("Layout Tester"))
        {
            LayoutTesterScreen.showLayoutTest();
        }
        else if (action.equals("Widget tester"))
        {
            WidgetTesterScreen.show();
        }
        else if (action.equals("Features Test"))
        {
            FeaturesTestScreen.launch();
        }
        else if (action.startsWith("XYZ"))
        {
            // Matched by prefix, so the card's debug button reaches this branch through its full
            // label.
            DebugScreen.open();
        }
        else if (action.startsWith("LUW"))
        {
            LutherTestScreen.open();
        }
        else if (action.equals("eRedbook Dev Firsts"))
        {
            DevelopmentFirstsScreen.open();
        }
        else if (action.equals("eRedbook Test"))
        {
            CategoryScreen categoryScreen = new CategoryScreen(1);
            ScreenRouter.openScreen(categoryScreen);
        }
        else if (action.equals("Heartbeat now"))
        {
            String message = "HEARTBEAT: Doing heartbeat because coder told me to";
            // The log line is written before sendHeartbeat is called.
            Logger.log(message);

            HomeHeartbeat.sendHeartbeat();
        }
        else if (action.equals("Props"))
        {
            InMemoryPropsScreen screen = new InMemoryPropsScreen();
            ScreenRouter.openScreen(screen);
        }
        else if (action.equals("Covid-19 vaccs"))
        {
            VaccinationScreen.show();
        }
        else
        {
            // Unmatched actions return false.
            result = false;
        }

        return result;
    }

    public void setMrBoolean(boolean value)
    {
        this.mrBoolean = value;
    }

    public void setMrBoolean2(boolean value)
    {
        this.mrBoolean2 = value;
    }

    public void setText(String value)
    {
        this.text = value;
    }

    public void setText2(String value)
    {
        this.text2 = value;
    }

    public void setText3(String value)
    {
        this.text3 = value;
    }

    /**
     * Re-renders the body label, then shows data in a dialog; string concatenation turns a null
     * data into the text "null".
     */
    @Override
    public void onRefreshResult(Object data)
    {
        updateLabel();
        String message = "" + data;
        Dialogs.showLegacyDirect(message);
    }

}
