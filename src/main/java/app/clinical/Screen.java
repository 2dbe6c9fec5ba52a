/*
 * Abstract base for one screen of the app. It holds a weak link to the platform object that
 * renders it, builds widgets through that object with shared defaults, and walks the widget tree
 * from createLayout to reload, validate, gather toolbar entries and detect patient data. A
 * subclass supplies createLayout, and initLayout stores the result in layout. The tree walks that
 * read layout (reloadLayout, validateLayout, matchesText, getToolbarButtons) see nothing until
 * initLayout has run. Most factory methods dereference getPlatformImpl() directly, so
 * setPlatformImpl must have been given a live object first. Closing goes through finishScreen,
 * which lets a Wizard parent step, then lets handleBackNavigation save or reload the patient
 * before the platform closes.
 */
package app.clinical;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * As a ButtonPressHandler it receives commands through onButtonPressed. As a Marker it can be the
 * parent handed to assignSourceObjects.
 */
public abstract class Screen implements Marker, ButtonPressHandler
{

    /**
     * Held weakly, so the screen does not keep the platform object alive. It is null until
     * setPlatformImpl runs, and its referent reads as null once collected.
     */
    private WeakReference<PlatformImpl> platformImpl = null;
    /**
     * An empty value means no title has been set yet. getTitle, getUntranslatedTitle and both
     * setters use that to log a warning.
     */
    private String untranslatedTitle = "";
    /**
     * This is the text pushed to the platform. It equals untranslatedTitle after setTitle but is
     * translated after setTitleFormatted.
     */
    private String title = "";
    private boolean rootScreen = false;
    /**
     * Maps a uid to its own variable map. getScreenVariables creates each inner map on first
     * request.
     */
    private MultiValueMap<String, MultiValueMap<String,Object>> screenVariables = new MultiValueMap<>();
    /**
     * Showcase hints collected by the addShowcaseItem methods. The getter returns this same list,
     * not a copy.
     */
    private SmartList<ShowcaseHint> showcaseItemIntentions = new SmartList<>();
    /**
     * Stays null until initLayout runs. Every tree walk on this screen starts here.
     */
    private ViewItem layout = null;
    /**
     * Set by hideFabButton, cleared by showFabButton, and reported by isFabHidden.
     */
    private boolean marked = false;
    /**
     * An empty string means no patient. setPatientId compares against this value to decide which
     * warning to log.
     */
    private String patientId = "";
    /**
     * Together with patientNeedsDiscarding, this chooses which path handleBackNavigation takes
     * when the screen finishes.
     */
    private boolean savePatientWhenFinished = false;
    private boolean patientNeedsDiscarding = false;
    /**
     * Once true, any change of patient id logs a warning in setPatientId.
     */
    private boolean screenLaunched = false;
    private boolean isCurrentTab = false;

    public final PlatformImpl getPlatformImpl()
    {
        // Returns null both when no platform was ever set and when it has been collected. Callers
        // that dereference the result directly throw NullPointerException in either case.
        return this.platformImpl == null ? null : this.platformImpl.get();
    }

    public final void setPlatformImpl(PlatformImpl platformImpl)
    {
        // A null argument is still wrapped, so get() then returns null, exactly as if nothing had
        // been set.
        this.platformImpl = new WeakReference<>(platformImpl);
    }

    public final String getTitle()
    {
        // This only logs a warning. The stored title is still returned, which is "" if none was
        // set.
        if (StringUtils.isEmpty(this.untranslatedTitle))
        {
            Logger.logWarning("Unset title on screen class " + getClass() + " - should call setTitleTx(String, Object...) within the constructor.");
        }
        return this.title;
    }

    public final Object getDrawerButton()
    {
        // Requires an attached platform, because the result of getPlatformImpl() is not checked
        // here.
        return this.getPlatformImpl().getDrawerButton();
    }

    public final Object getFloatingActionButton()
    {
        return this.getPlatformImpl().getFloatingActionButton();
    }

    public final String getUntranslatedTitle()
    {
        if (StringUtils.isEmpty(this.untranslatedTitle))
        {
            Logger.logWarning("Unset title on screen class " + getClass() + " - should call setTitleTx(String, Object...) within the constructor.");
        }
        return this.untranslatedTitle;
    }

    public final void setTitle(String title) {
        // Warns only when the platform is already attached and no title exists yet. That is the
        // case where the title arrives after the screen was shown. Passing "" leaves the title
        // unset, so the warning can repeat.
        if (this.getPlatformImpl() != null && StringUtils.isEmpty(this.untranslatedTitle))
        {
            Logger.logWarning("Setting title too late on " + getClass() + " - should call setTitleTx(String, Object...) within the constructor.");
        }
        // No translation happens here, so both fields hold the same string.
        this.untranslatedTitle = title;
        this.title = title;
        // Pushes the new title to the platform if one is attached. Otherwise it is just stored and
        // read through getTitle.
        this.notifyTitleChanged();
    }

    public final void setTitleFormatted(String title, Object... args) {
        if (this.getPlatformImpl() != null && StringUtils.isEmpty(this.untranslatedTitle))
        {
            Logger.logWarning("Setting title too late on " + getClass() + " - should call setTitleTx(String, Object...) within the constructor.");
        }
        // Empty arguments are passed on as null
        if (args.length == 0)
        {
            args = null;
        }
        // The English pattern is filled by MessageFormat, so "Visit {0}" with argument 3 gives
        // "Visit 3". Under MessageFormat rules a single apostrophe opens a quoted section, so a
        // literal apostrophe must be doubled.
        this.untranslatedTitle = MessageFormat.format(title, args);
        // The displayed title passes the same pattern and arguments through
        // Localizer.translateFormat.
        this.title = Localizer.translateFormat(title,args);
        this.notifyTitleChanged();
    }

    private void notifyTitleChanged() {
        // Copying the reference into a local keeps the platform strongly reachable between the
        // null check and the call.
        PlatformImpl platformImpl = this.getPlatformImpl();
        if (platformImpl != null) {
            platformImpl.setTitle(this.title);
        }
    }

    /**
     * Updating the menu after a change (a page selected, a title or setting changed) always goes to
     * the top-most parent, because each parent in turn delegates to its own parent. Only the root
     * screen's platform updates its menu, and it must still be attached; closing is finishScreen's
     * work.
     */
    public void updateMenu() {
        // getParentScreen returns null both without a parent and after the parent was collected.
        // In either case this screen resumes its own platform.
        Screen parent = this.getParentScreen();
        if (parent != null) {
            parent.updateMenu();
            return;
        }
        // Only the top screen gets here, and it dereferences its platform without a check, so that
        // platform must be attached.
        this.getPlatformImpl().resume();
    }

    /**
     * updateMenu runs on a background thread, not on the UI thread.
     */
    public void updateMenuAsync() {
        // updateMenu ends in platform.resume(), which here runs on the background thread.
        ThreadUtils.executeInBackground(new Runnable() {
            @Override
            public void run() {
                updateMenu();
            }
        });
    }

    public final void refreshAsync() {
        // Works in two stages: fetchRefreshData runs on a pool thread, and its result is posted to
        // the UI thread. An exception thrown by fetchRefreshData is not caught here, so nothing is
        // posted.
        ThreadUtils.executeOnPool(new Runnable() {
            @Override
            public void run() {
                final Object result = fetchRefreshData();
                ThreadUtils.postToUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only onRefreshResult is guarded. Whatever it throws is reported, and the
                        // view is still refreshed afterwards.
                        try {
                            onRefreshResult(result);
                        } catch (Throwable t) {
                            // Inside this anonymous Runnable, `this` is the Runnable rather than
                            // the Screen, so the report names the inner class.
                            Screen.reportUncaughtException(t, this, "handleRefreshResponse, result = " + result);
                        }
                        // Runs even after onRefreshResult failed. refreshPlatformView does nothing
                        // when the platform is gone.
                        refreshPlatformView();
                    }
                });
            }
        });
    }

    //Overridable methods
    protected abstract ViewItem createLayout();
    /**
     * The default fetch returns null, and the default onRefreshResult ignores it. refreshAsync
     * then only refreshes the platform view.
     */
    public Object fetchRefreshData() { return null; }
    public void onRefreshResult(Object refreshData) { }

    public void setFloatingActionButtonTx(String message) {
        // Delegates to showSnackbarTx with null details. That shows a snackbar with the translated
        // message and also makes the floating action button visible.
        showSnackbarTx(message, null);
    }
    private TextDisplayable newTextWidget(TextDisplayable.Emphasis emphasis) {
        return getPlatformImpl().createTextDisplayable(emphasis);
    }

    private ViewItem createSpacer(int width, int height) {
        // A spacer is an image of the requested size drawn with the "transparent" image. getWidget
        // uses a height of 1.
        return createImage(width, height, "transparent");
    }
    public ViewItem getWidget(int width) {
        return createSpacer(width, 1);
    }

    public final StyledText createBodyText() {
        // Body text limited to one line.
        return this.createTextWithLines(1);
    }

    public final StyledText createTextWithLines(int maxLines) {
        StyledText text = this.getPlatformImpl().createStyledText();
        text.setStyle(StyledText.TextStyle.BODY);
        text.setMaxLines(maxLines);
        return text;
    }

    public final TextDisplayable createButton(TextDisplayable.Emphasis emphasis, final String text, final String actionCommand)
    {
        // The label text and the action command are set separately. createButtonTx relies on this
        // to keep the command in English.
        TextDisplayable button = this.newTextWidget(emphasis);
        button.setText(text);
        button.setMaxLineNumber(1);
        button.setActionCommand(actionCommand);
        return button;
    }

    public final StyledText createBodyLabel(String text)
    {
        return createTextLines(text, 1);
    }

    public final TextDisplayable createButtonTx(TextDisplayable.Emphasis emphasis, String englishText)
    {
        // The label is translated but the command stays the English text, which is what
        // onButtonPressed compares against. createButtonTx(emphasis, "Help") therefore opens help
        // in any language.
        return createButton(emphasis, Localizer.translate(englishText), englishText);
    }

    public final StyledText createTextLines(String text, int maxLines)
    {
        StyledText textView = this.createTextWithLines(maxLines);
        textView.setText(text);
        return textView;
    }

    public final StyledText createBodyLabelTx(String englishText)
    {
        // The text is translated with Localizer.translate before building the single-line body
        // label.
        return createBodyLabel(Localizer.translate(englishText));
    }

    public final StyledText createTextWithLines(String englishText, int maxLines)
    {
        // Same as the string overload of createTextLines, except the text is first translated with
        // Localizer.translate.
        return createTextLines(Localizer.translate(englishText), maxLines);
    }

    public final LabelledView createLabel(String text)
    {
        LabelledView labelledView = this.getPlatformImpl().createLabelledView();
        labelledView.setLabelText(text);
        return labelledView;
    }

    public final LabelledView createFormattedLabel(String englishText, Object... args)
    {
        // Formats the English text with its arguments through Localizer.formatArray, then builds
        // an ordinary labelled view.
        return createLabel(Localizer.formatArray(englishText, args));
    }

    public final LabelledView createRawLabel(String text)
    {
        // Uses the platform's raw labelled view instead of createLabelledView. createLabelTx feeds
        // it text from Localizer.translateSimple.
        LabelledView labelledView = this.getPlatformImpl().createRawLabelledView();
        labelledView.setLabelText(text);
        return labelledView;
    }

    public final LabelledView createLabelTx(String englishText)
    {
        return createRawLabel(Localizer.translateSimple(englishText));
    }

    public final RoundedCardView createCard()
    {
        RoundedCardView card = this.getPlatformImpl().createRoundedCard();
        // Every card gets small borders on all four sides and a corner radius of 10.
        card.setBorders(Spacing.SMALL, Spacing.SMALL, Spacing.SMALL, Spacing.SMALL);
        card.setCornerRadius(10);
        return card;
    }

    public final RowWrapper createPanel(LayoutContainer.Orientation orientation)
    {
        // The RowWrapper receives this screen as its owner.
        return new RowWrapper(this, orientation);
    }

    public final RowWrapper createTitledPanel(LayoutContainer.Orientation orientation, String englishTitle)
    {
        RowWrapper titledPanel = createPanel(orientation);
        // The title is used as given, without translation. createTitledPanelTx translates it with
        // translateSimple before calling here.
        StyledText titleLabel = createBodyLabel(englishTitle);
        titleLabel.setStyle(StyledText.TextStyle.TITLE);
        titledPanel.addView(titleLabel);
        return titledPanel;
    }

    public final RowWrapper createTitledPanelTx(LayoutContainer.Orientation orientation, String englishTitle)
    {
        return createTitledPanel(orientation, Localizer.translateSimple(englishTitle));
    }

    public final LayoutContainer createHorizontalPanel(LayoutContainer.Orientation orientation)
    {
        // Despite its name, this honours the orientation argument. All outer gaps are NONE, and a
        // SMALL gap goes only between items.
        LayoutContainer container = this.getPlatformImpl().createLayoutContainer();
        container.setStartGap(Spacing.NONE);
        container.setItemGap(Spacing.SMALL);
        container.setEndGap(Spacing.NONE);
        container.setTopGap(Spacing.NONE);
        container.setBottomGap(Spacing.NONE);
        container.setPxOrientation(orientation);
        return container;
    }

    public final LayoutContainer createHeaderRow(String actionCommand, String imageName, String background)
    {
        LayoutContainer row = this.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        // Presses on the row are reported to this screen with actionCommand.
        row.setActionAndLabel(this, actionCommand);
        row.setPadding(Spacing.MEDIUM, Spacing.SMALL, Spacing.MEDIUM, Spacing.SMALL);
        // A null background leaves the row without a background rectangle.
        if (background != null)
        {
            row.setBackgroundRect(background, 0.2, 0.2, 0.2, 0.2);
        }
        // Adds a centred image 24 high showing imageName.
        row.addAlignedAt(this.createCentredImageTx(24, imageName), LayoutContainer.Alignment.CENTRED, 1);
        return row;
    }

    public final IconWidget createImageWidget(int width, int height)
    {
        IconWidget image = this.getPlatformImpl().createIconWidget(false);
        image.setIconSize(width, height);
        return image;
    }

    public final IconWidget createImageWidgetSized(int units)
    {
        // Unlike createImageWidget, this passes true to the platform and makes the icon square,
        // units by units.
        IconWidget image = this.getPlatformImpl().createIconWidget(true);
        image.setIconSize(units, units);
        return image;
    }

    public final IconWidget createImage(int width, int height, String imageName)
    {
        IconWidget image = this.createImageWidget(width, height);
        image.setImage(imageName);
        return image;
    }

    public final IconWidget createImageWithSize(int size, String imageName)
    {
        IconWidget image = this.createImageWidgetSized(size);
        image.setImage(imageName);
        return image;
    }

    public final IconWidget createEmptyIcon()
    {
        IconWidget icon = this.getPlatformImpl().createIconWidget(false);
        // The icon is reset before being returned, so it starts with no image. createIconLabel
        // then sets one.
        icon.reset();
        return icon;
    }

    public final IconWidget createIconLabel(String icon)
    {
        IconWidget widget = createEmptyIcon();
        widget.setImage(icon);
        return widget;
    }

    public final IconWidget createIconWidget(IconWidget.IconSize size, String icon)
    {
        // The enum supplies the pixel width and height. IconSize.MEDIUM is what createRow and
        // createLinkWithAction use.
        return this.createImage(size.getWidth(), size.getHeight(), icon);
    }

    public final IconWidget createFullWidthImage(int heightPx)
    {
        IconWidget image = this.getPlatformImpl().createIconWidget(false);
        // Spans the full width and crops to heightPx.
        image.setFullWidthCropHeight(heightPx);
        return image;
    }

    public final IconWidget createImageWithWidth(int heightPx, String imageName)
    {
        IconWidget image = this.createFullWidthImage(heightPx);
        image.setImage(imageName);
        return image;
    }

    public final IconWidget createCentredImage(int heightPx)
    {
        IconWidget image = this.getPlatformImpl().createIconWidget(false);
        // Fixes the height and centres the image horizontally.
        image.setHeightCentreHorizontally(heightPx);
        return image;
    }

    public final IconWidget createCentredImageTx(int heightPx, String imageName)
    {
        IconWidget image = this.createCentredImage(heightPx);
        image.setImage(imageName);
        return image;
    }

    public final ViewItem getLayout()
    {
        return this.layout;
    }

    public final ViewItem initLayout()
    {
        // Calls createLayout on every invocation and replaces the stored tree. The earlier tree is
        // no longer reachable from this screen.
        this.layout = this.createLayout();
        return this.layout;
    }
    public void reloadLayout()
    {
        // Reloads whatever initLayout last stored. Before initLayout the layout is null and
        // nothing happens.
        reloadWidgets(this.layout);
    }
    /**
     * Reloads every DataConnectComponent in the tree from its source. Visits null-safely, depth
     * first. A widget that is both a DataConnectComponent and an ActionContainer is handled as both.
     */
    public static void reloadWidgets(ViewItem widget)
    {
        if (widget == null)
        {
            return;
        }
        if (widget instanceof DataConnectComponent)
        {
            ((DataConnectComponent)widget).loadChoiceFromSource();
        }
        if(widget instanceof ActionContainer)
        {
            // Unlike checkShadowKeys, this walk calls size() directly, so a container must return
            // a non-null child list.
            ArrayList<ViewItem> children = ((ActionContainer)widget).getChildren();
            for(int i=0;i<children.size();i++)
            {
                reloadWidgets(children.get(i));
            }
        }
    }
    public static void checkShadowKeys(ExtendedHashSet<String> shadowKeys, ViewItem widget)
    {
        // Only widgets that are both AbstractCompoundWidget and Marker carry a key. shadowKeys
        // accumulates over the whole walk, so the caller passes one set for the entire tree.
        if ((widget instanceof AbstractCompoundWidget) && (widget instanceof Marker))
        {
            String key = ((AbstractCompoundWidget)widget).getSourcePropertyShadowMapKey();
            // A failed add means the key was already seen. If two widgets both use key "notes",
            // the second logs one warning. The tree itself is never changed.
            if (!shadowKeys.add(key))
            {
                Logger.logWarning("Have multiple views in my layout with the same shadow map key, this will break on rotation. Key: [" + key + "]");
            }
        }
        if ((widget instanceof ActionContainer))
        {
            SmartList<ViewItem> children = ((ActionContainer)widget).getChildren();
            // sizeOrZero counts a null child list as zero, so such a container is simply skipped.
            int childCount = SmartList.sizeOrZero(children);

            // Fires only for a LayoutContainer whose single child is a ListView2 while its stretch
            // column is not 1. A stretch column of 2 with one list, for example, triggers the
            // warning.
            if ((widget instanceof LayoutContainer) &&
                    (childCount == 1) &&
                    (((LayoutContainer) widget).getStretchColumn() != 1) &&
                    (children.getSingle() instanceof ListView2))
            {
                Logger.logWarning("Found a list that is the only child of a linear layout, but isn't the stretch column. On some platforms this will stretch to fill the space, and on others it will take up more space. You should set the stretch column to fix this.");
            }

            for (int i=0;i<childCount;i++)
            {
                checkShadowKeys(shadowKeys, children.get(i));
            }
        }
    }

    public static void assignSourceObjects(ViewItem widget, Marker parent) {
        if (widget instanceof DataConnectComponent) {
            DataConnectComponent dccWidget = (DataConnectComponent) widget;
            // An existing source object is kept, so running the walk again never overwrites a
            // binding that was set earlier.
            if(dccWidget.getSourceObject() == null)
            {
                dccWidget.setSourceObject(parent);
            }
        }
        if ((widget instanceof ActionContainer))
        {
            ArrayList<ViewItem> children = ((ActionContainer)widget).getChildren();
            // Containers that are markers become the source object of their children
            if (widget instanceof Marker) {
                parent = (Marker) widget;
            }
            int childCount = SmartList.sizeOrZero(children);
            for (int i=0;i<childCount;i++)
            {
                // Each child gets the nearest enclosing container that is a Marker, or the
                // original parent if there is none.
                assignSourceObjects(children.get(i), parent);
            }
        }
    }

    public final boolean matchesText(String text)
    {
        // Calling onButtonPressed performs the command as well as testing it. For example,
        // matchesText("Help") opens the help page.
        if (onButtonPressed(text)) { return true; }

        // hasTextInTree compares no widget text itself. A match comes only from the
        // onButtonPressed of a current tab's screen nested in the tree.
        return hasTextInTree(text, this.layout);
    }

    private static boolean hasTextInTree(String text, ViewItem widget) {
        if (widget instanceof ScreenContainer) {
            ScreenContainer sc = (ScreenContainer) widget;
            // Only the tab currently shown is searched. Its matchesText also tries that screen's
            // own commands and its own tree.
            Screen current = sc.getScreen(sc.getCurrentScreenIndex());
            if (current.matchesText(text)) { return true; }
        } else if (widget instanceof ActionContainer) {
            ArrayList<ViewItem> children = ((ActionContainer) widget).getChildren();
            for (int i=0;i<children.size();i++) {
                if (hasTextInTree(text, children.get(i))) { return true; }
            }
        }

        return false;
    }

    /**
     * Handles a button command.
     * @param command The command to be performed.
     * @return True if the command was handled and false otherwise.
     */
    @Override
    public boolean onButtonPressed(final String command)
    {
        // The command must be non-null, since equals is called on it directly.
        if (command.equals("Help"))
        {
            HelpPage.openHelp();
            return true;
        }
        else if (command.equals("Unread Notifications"))
        {
            ItemListActivity.launch();
            return  true;
        }
        else if(command.equals("Unsaved Data"))
        {
            // Shows a short fixed message for the unsaved-data toolbar entry added by
            // getToolbarButtons.
            Dialogs.showLegacyShort("Patient records have not been uploaded to SystmOne");
            return true;
        }
        // Any other command, including "", goes to handleUnknownAction, which returns false unless
        // a subclass overrides it.
        return this.handleUnknownAction(command);
    }

    /**
     * Called by the default implementation of onButtonPressed if that method
     * does not know how to handle the string specified in its "command" parameter.
     */
    public boolean handleUnknownAction(String action) { return false; }

    public final ContentView createContentView(String titleTx, String headerTx, ViewItem body, boolean showRefresh)
    {
        // The card is an ExpandableRow owned by this screen. The title and header strings are
        // passed on unchanged, and showRefresh sets the loading state.
        ContentView contentView = new ExpandableRow(this);
        contentView.setCaption(titleTx);
        contentView.setHeading(headerTx);
        contentView.addContent(body);
        contentView.setLoading(showRefresh);
        return contentView;
    }

    public StyledText createOptionsLink(LayoutContainer container, String icon)
    {
        // Same link, with an empty title.
        return createLinkWithAction(container, icon, "");
    }
    public StyledText createLinkWithAction(LayoutContainer container, String icon, String titleTx)
    {
        LayoutContainer horizontalPanel = this.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        horizontalPanel.setStartGap(Spacing.LARGE);
        horizontalPanel.setEndGap(Spacing.LARGE);
        // The icon is added first, so column 2 is the text, and the text takes up the spare width.
        horizontalPanel.setStretchColumn(2);
        // The panel is attached to the container before its icon and text are added.
        container.addChild(horizontalPanel);

        IconWidget iconWidget = this.createImage(IconWidget.IconSize.MEDIUM.getWidth(), IconWidget.IconSize.MEDIUM.getHeight(), icon);
        iconWidget.setTint(Colour.SLATE_BLUE);
        horizontalPanel.addAligned(iconWidget, LayoutContainer.Alignment.CENTRED);

        // The link text is used untranslated, with a maxLines value of 0.
        StyledText text = this.createTextLines(titleTx, 0);
        horizontalPanel.addAligned(text, LayoutContainer.Alignment.CENTRED);
        return text;
    }

    /**
     * An icon beside a titled column holding the content. The icon is centred on the row, or kept
     * level with the title when the content runs to several lines.
     */
    public final LayoutContainer createRow(String icon, String title, ViewItem content, boolean iconCentred)
    {
        LayoutContainer row = this.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        // Stretches column 2, the title and content, because the icon is added first.
        row.setStretchColumn(2);
        IconWidget iconWidget = this.createIconWidget(IconWidget.IconSize.MEDIUM, icon);
        iconWidget.setTint(Colour.SLATE_BLUE);
        // A centred icon suits single-line content. START keeps the icon level with the title when
        // the content wraps.
        row.addAligned(iconWidget, iconCentred ? LayoutContainer.Alignment.CENTRED : LayoutContainer.Alignment.START);

        // The title and content are stacked in a vertical panel. createHorizontalPanel takes the
        // orientation as an argument.
        LayoutContainer column = this.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        // The title is not translated here.
        StyledText titleLabel = this.createBodyLabel(title);
        titleLabel.setStyle(StyledText.TextStyle.TITLE);
        column.addChild(titleLabel);
        column.addChild(content);
        row.addChild(column);
        return row;
    }

    /**
     * A hook that does nothing by default. Subclasses override it.
     */
    public void onShow()
    {
    }

    public final FormField createSelectorWithHint(String hintTx, boolean selected) {
        FormField switchView = createSwitch(selected);
        switchView.setHintText(hintTx);
        return switchView;
    }

    public final FormField createSwitch(boolean checked)
    {
        // The platform builds the switch in its initial checked state. createSelectorWithHint then
        // adds the hint.
        return this.getPlatformImpl().createFormField(checked);
    }

    /**
     * A hook that does nothing by default. Subclasses override it.
     */
    public void onLeave()
    {
    }

    protected void reloadScreen()
    {
        // The platform reloads first, then fresh data is fetched through refreshAsync.
        // onReturnedToRoot uses this for refreshable screens.
        this.getPlatformImpl().reload();
        this.refreshAsync();
    }

    public void refreshPlatform()
    {
        // Needs an attached platform. refreshPlatformView below is the null-tolerant variant.
        this.getPlatformImpl().refresh();
    }

    public final void refreshPlatformView()
    {
        PlatformImpl impl = getPlatformImpl();
        // Does nothing when the platform is gone, so refreshAsync can call it after a late result.
        if (impl != null) { impl.refreshView(); }
    }

    public int getWidgetWidth(ViewItem widget)
    {
        return this.getPlatformImpl().getWidgetWidth(widget);
    }

    public void onResume()
    {
        // Resumes the platform, the same call updateMenu makes on the root screen.
        this.getPlatformImpl().resume();
    }

    public final IconWidget createIconButton(IconWidget.IconSize iconSize)
    {
        // An icon widget of the given size with no image and no tint.
        return this.createImageWidget(iconSize.getWidth(), iconSize.getHeight());
    }

    public final IconWidget createIconButtonTint(IconWidget.IconSize iconSize, IconWidget.IconColour iconColour)
    {
        IconWidget widget = this.createIconButton(iconSize);
        // Applies the colour that the IconColour enum maps to.
        widget.setTint(iconColour.getColour());
        return widget;
    }

    public final IconWidget createImageButton(String imageName, IconWidget.IconSize iconSize,
                                              IconWidget.IconColour iconColour)
    {
        IconWidget imageButton = this.createImageWidget(iconSize.getWidth(), iconSize.getHeight());
        imageButton.setImage(imageName);
        imageButton.setTint(iconColour.getColour());
        return imageButton;
    }

    public IconWidget createDividerLine()
    {
        // A full-width strip one pixel high using the "divider" image. createDividerWhite uses
        // "divider_white".
        return createImageWithWidth(1, "divider");
    }

    public IconWidget createDividerWhite()
    {
        return createImageWithWidth(1, "divider_white");
    }

    public BarcodeControl createBarcode(BarcodeControl.BarcodeType type, String data)
    {
        // The platform builds the control, and this then sets its type and data.
        BarcodeControl barcode = createBarcodeInput();
        barcode.setBarcodeType(type);
        barcode.setBarcodeData(data);
        return barcode;
    }

    public boolean handleBackNavigation(boolean back)
    {
        // Returns false when neither flag is set, and finishScreen then closes at once. Returning
        // true means closing is deferred to the runnable from createPlatformRunnable.
        if (this.savePatientWhenFinished || this.patientNeedsDiscarding)
        {
            Patient patient = null;
            // Going back, or finishing without the save flag, uses the foreground patient.
            // Finishing forward with the save flag uses the active patient in the else branch.
            if (back || !this.savePatientWhenFinished)
            {
                patient = Session.getForegroundPatient();
                if (this.patientNeedsDiscarding)
                {
                    // The discard path saves with false and closes through the fallback call.
                    // Without discarding, observations reload and then the screen closes.
                    Session.savePatientWithFallback(patient, false, this.createPlatformRunnable(), null);
                }
                else
                {
                    // Example: back=true, save=true, discard=false lands here, calling
                    // reloadThen(false, close).
                    ObservationUtil.reloadThen(false, this.createPlatformRunnable());
                }
            }
            else
            {
                patient = Session.getActivePatient();
                if (this.patientNeedsDiscarding)
                {
                    // Finishing forward with both flags set saves the active patient with true
                    // first. The follow-up step runs after that save.
                    Session.savePatientThen(patient, true, new Runnable() {
                        @Override
                        public void run()
                        {
                            // If the session cannot persist after the save, the foreground patient
                            // goes through the fallback save before closing. Otherwise the screen
                            // closes directly.
                            if (!Session.canPersist())
                            {
                                Session.savePatientWithFallback(Session.getForegroundPatient(), false, createPlatformRunnable(), null);
                            }
                            else
                            {
                                createPlatformRunnable().run();
                            }
                        }
                    });
                }
                else
                {
                    // Example: back=false, save=true, discard=false reaches here and reloads with
                    // true before closing.
                    ObservationUtil.reloadThen(true, this.createPlatformRunnable());
                }
            }

            return true;
        }
        return false;
    }

    protected void savePatientThenClose(Patient patient)
    {
        // After the save, popOrFinish calls finishScreen(false). That lets a Wizard parent
        // advance, or runs handleBackNavigation again if its flags are still set.
        Session.savePatientThen(patient, true, new Runnable() {
            @Override
            public void run()
            {
                popOrFinish();
            }
        });
    }

    /**
     * False by default, so onReturnedToRoot does not reload unless a subclass opts in.
     */
    public boolean getRefreshable() { return false; }
    public boolean getIsCurrentTab() {  return this.isCurrentTab; }
    public Screen getParentScreen()
    {
        // Returns null both without a parent and after the parent was collected.
        return hasParentScreen() ? this.parentScreenRef.get() : null;
    }
    public BarcodeControl createBarcodeInput()
    {
        return this.getPlatformImpl().createBarcodeControl();
    }
    public DatePicker2 createDatePicker(DatePicker2.PickerMode type)
    {
        DatePicker2 ret = this.getPlatformImpl().createDatePicker(type);
        // By default a picker accepts past dates and rejects future ones.
        ret.setAllowFuture(false);
        ret.setAllowPast(true);
        return ret;
    }
    public DatePicker2 createDatePickerWithHint(DatePicker2.PickerMode type, String hintText)
    {
        DatePicker2 ret = createDatePicker(type);
        ret.setHintText(hintText);
        return ret;
    }
    public DatePicker2 createDatePickerTx(DatePicker2.PickerMode type, String hintText)
    {
        // The hint is translated with Localizer.translate before building the picker.
        return createDatePickerWithHint(type, Localizer.translate(hintText));
    }
    public PlaceholderView createSpinner()
    {
        return this.getPlatformImpl().createPlaceholderView();
    }
    public DateRangePicker createSlider()
    {
        return this.getPlatformImpl().createDateRangePicker();
    }
    public PasswordField createPasswordField(String hintText)
    {
        PasswordField passwordField = this.getPlatformImpl().createPasswordField();
        passwordField.setHint(hintText);
        // Password fields always get a show-password toggle.
        passwordField.setShowPasswordToggle(true);
        return passwordField;
    }
    public PasswordField createPasswordFieldTx(String hintText)
    {
        return createPasswordField(Localizer.translateSimple(hintText));
    }
    public <X, Y> ChartView<X, Y> createChart(Class<X> xClass, Class<Y> yClass)
    {
        // Uses the raw ChartView type, so the generic arguments are not checked on the setters
        // below.
        ChartView chartView = this.getPlatformImpl().createChartView(xClass, yClass);
        chartView.setForegroundColour(Colour.BLACK);
        chartView.setBackgroundColour(Colour.CLEAR_BLACK);
        chartView.setPadding(-1, 200);
        // Only DateTime x axes get a formatter, which renders each point with toDisplayString.
        // Other x types keep the platform default.
        if(xClass.equals(DateTime.class))
            chartView.setXAxisFormatter(new Transformer2<DateTime, String>()
            {
                @Override
                public String apply(DateTime base)
                {
                    return base.toDisplayString();
                }
            });

        return chartView;
    }

    public void setScreenLaunched(boolean screenLaunched)
    {
        this.screenLaunched = screenLaunched;
    }
    public boolean getScreenLaunched(){
        return this.screenLaunched;
    }
    public void setPatientId(String patientId)
    {
        // A repeated identical id logs nothing. After launch any change warns. Before launch,
        // replacing a non-empty id warns, for example "A" then "B".
        if (!StringUtils.equals(patientId, this.patientId))
        {
            if (this.screenLaunched)
            {
                Logger.logWarning("Setting patient after screen launched. Patient won't be retrieved automaticaly. Old patient id: " + this.patientId + ". New patient id: " + patientId);
            }
            else if (!StringUtils.isEmpty(this.patientId))
            {
                Logger.logWarning("Screen requires multiple patient ids. I can only automatically retrieve one. Old patient id: " + this.patientId + ". New patient id: " + patientId);
            }
        }
        // The new id is stored even after a warning, so the last call wins.
        this.patientId = patientId;
    }
    public String getPatientId(){ return this.patientId; }
    public void setSavePatientWhenFinished(boolean savePatientWhenFinished)
    {
        this.savePatientWhenFinished = savePatientWhenFinished;
    }
    public boolean getSavePatientWhenFinished(){ return this.savePatientWhenFinished; }
    public void setPatientNeedsDiscarding(boolean patientNeedsDiscarding){ this.patientNeedsDiscarding = patientNeedsDiscarding; }
    public boolean getPatientNeedsDiscarding() { return this.patientNeedsDiscarding; }
    public void setIsCurrentTab(boolean isCurrentTab)
    {
        this.isCurrentTab = isCurrentTab;
    }
    public SmartList<ShowcaseHint> getShowcaseItemIntentions()
    {
        // The live list is returned, so callers see later additions and can change it.
        return this.showcaseItemIntentions;
    }
    protected void addShowcaseItem(ListView2 listView2, String label, String body, int row)
    {
        // The label is used as given and the body is translated with translateSimple. This
        // overload is for a row of a list and always passes false for isPageHelp.
        ShowcaseHint item = new ShowcaseHint(listView2, label, Localizer.translateSimple(body), false, row);
        this.showcaseItemIntentions.add(item);
    }
    protected void addShowcaseItemRaw(Object view, String label, String body, boolean isPageHelp){
        ShowcaseHint item = new ShowcaseHint(view, label, body, isPageHelp);
        this.showcaseItemIntentions.add(item);
    }

    protected void addShowcaseItemTx(Object view, String label, String body, boolean isPageHelp){
        // The body is translated with Localizer.translate, not translateSimple.
        addShowcaseItemRaw(view, label, Localizer.translate(body), isPageHelp);
    }
    public void setParentScreen(Screen parent){
        // Null clears the link. Otherwise only a weak reference is kept, so the parent can still
        // be collected.
        if (parent == null) {
            this.parentScreenRef = null;
        } else {
            this.parentScreenRef = new WeakReference<Screen>(parent);
        }
    }
    public boolean hasParentScreen()
    {
        // This checks the reference, not its referent, so it stays true after the parent is
        // collected. createDemographicsBanner then still treats the screen as a child.
        return this.parentScreenRef != null;
    }

    public Colour resolveBackground(ViewItem widget) {
        // OFF_WHITE when needsPatient finds patient-dependent content in the widget, WHITE
        // otherwise.
        return hasPatientDependency(widget) ? Colour.OFF_WHITE : Colour.WHITE;
    }

    protected Runnable createPlatformRunnable()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                // The platform is looked up when the runnable runs, not when it is created. A
                // screen whose platform has gone by then closes nothing.
                PlatformImpl impl = getPlatformImpl();
                if (impl != null) { impl.close(); }
            }
        };
    }

    public final void popOrFinish()
    {
        // finishScreen(false) treats this as a forward finish, so a Wizard parent moves to its
        // next step.
        this.finishScreen(false);
    }

    public static void reportUncaughtException(Throwable e, Object invokingObject, String methodString)
    {
        // Exceptions of this type are dropped without logging.
        if(e instanceof RethrowOnlyException)
        {
            return;
        }

        // Logs the failing call, then the throwable, then sends the logs.
        AppLogger.logError("UNCAUGHT EXCEPTION calling " + ClassUtils.getName(invokingObject) + "." + methodString);
        AppLogger.logThrowableWithSend(e, false);
        AppLogger.sendLogs();
    }

    /**
     * Set only through setParentScreen. Read by getParentScreen, hasParentScreen and finishScreen.
     */
    private WeakReference<Screen> parentScreenRef = null;

    public CompositeReadingEntry newScreenAdapter(ReadCode pxEnabled) {
        // Builds the entry for this screen with the given ReadCode.
        return new CompositeReadingEntry(this, pxEnabled);
    }

    public ZoomableCanvas createChoiceWidget()
    {
        return this.getPlatformImpl().createInputWidget();
    }

    public TextControl createInputWithHint(String hintText, String content)
    {
        TextControl ret = createInput();
        // The first argument goes to setText and the second to setValueText.
        ret.setText(hintText);
        ret.setValueText(content);
        return ret;
    }

    public ReadCodeFieldControl createTextFieldWithHint(String hintText)
    {
        ReadCodeFieldControl textField = createTextField();
        // Adds the hint to the platform-built text field.
        textField.setHintText(hintText);
        return textField;
    }

    public ReadCodeFieldControl createTextFieldTx(String hintText)
    {
        return createTextFieldWithHint(Localizer.translate(hintText));
    }
    public MandatoryInputField createTextAreaWithHint(String hint)
    {
        MandatoryInputField ret = createTextArea();
        // Adds the hint to the platform-built text area.
        ret.setHintText(hint);
        return ret;
    }
    public MandatoryInputField createTextAreaTx(String hint)
    {
        return createTextAreaWithHint(Localizer.translate(hint));
    }

    public NumberField createNumberInputWithHint(String hint)
    {
        NumberField ret = createNumberInput();
        // The hint is added on top of the defaults from createNumberInput.
        ret.setHintText(hint);
        return ret;
    }

    public NumberField createNumberInputTx(String hint)
    {
        return createNumberInputWithHint(Localizer.translate(hint));
    }
    public LongEditApi createIntegerInputWithHint(String hint)
    {
        LongEditApi ret = createIntegerInput();
        // The hint is added on top of the defaults from createIntegerInput.
        ret.setHintText(hint);
        return ret;
    }
    public LongEditApi createIntegerInputTx(String hint)
    {
        return createIntegerInputWithHint(Localizer.translate(hint));
    }

    public void showSnackbar(String message, String translatedMessage, String details)
    {
        // Every snackbar also makes the floating action button visible.
        this.getPlatformImpl().showSnackbar(message, translatedMessage, details);
        this.setFabVisible(true);
    }

    public void showSnackbarTitle(String details, String message)
    {
        // The message slot is left empty. The second argument takes the translated slot and the
        // first becomes the details.
        showSnackbar("", message, details);
    }

    public void showSnackbarTx(String message, String details)
    {
        // showSnackbar receives the translated message first, then the details, then the English
        // message.
        showSnackbar(Localizer.translateSimple(message), details, message);
    }

    public void setFabVisible(boolean visible)
    {
        // A missing platform is logged at info level and ignored rather than thrown.
        if(getPlatformImpl() == null)
        {
            Logger.logInfo("Not showing floating action button (visible: " + visible + ") as getPlatformImpl() is null");
            return;
        }

        getPlatformImpl().setFabVisible(visible);
    }
    public final FormField createSwitchTx(String hintTx, boolean selected)
    {
        // The hint is translated with Localizer.translate before the switch is built.
        return createSelectorWithHint(Localizer.translate(hintTx), selected);
    }

    public TextInputField createToggle(boolean checked)
    {
        // The platform builds the toggle in its initial checked state.
        return this.getPlatformImpl().createTextInputField(checked);
    }

    public TextInputField createToggleWithHint(boolean checked, String hint)
    {
        TextInputField toggle = createToggle(checked);
        toggle.setHintText(hint);
        return toggle;
    }

    public final TextInputField createToggleTx(boolean checked, String hintTx)
    {
        // The hint is translated with Localizer.translate before the toggle is built.
        return createToggleWithHint(checked, Localizer.translate(hintTx));
    }

    public final <T> ListView2<T> createList(ListAdapter<? extends ViewItem,T> listAdapter)
    {
        ListView2<T> list = this.getPlatformImpl().createListView(listAdapter);
        // The adapter is given its list back, and the list copies the adapter's ghost text.
        listAdapter.setList(list);
        list.setGhostText(listAdapter.getGhostText());
        return list;
    }

    public static <T extends Object> int indexOfListItem(ListView2<T> list, int itemType)
    {
        ListAdapter adapter = list.getListAdapter();

        // The item count is read once. The first item whose type equals itemType gives the index,
        // and -1 is returned when none does.
        for(int i=0, length = adapter.getItemCount();i<length;i++)
        {
            Object item = adapter.getItemAt(i);
            if(adapter.getItemType(item) == itemType)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Called when a validation error is found. The platform's addWidget receives the widget.
     */
    public void scrollToWidget(ViewItem widget){ getPlatformImpl().addWidget(widget); };
    public TextControl createInput() { return this.getPlatformImpl().createTextControl(); };
    public ReadCodeFieldControl createTextField(){ return this.getPlatformImpl().createTextField(); };
    public ItemListView createSearchField(){ return this.getPlatformImpl().createItemListView(); }
    public IndexedComponent createPopup() { return this.getPlatformImpl().createIndexedComponent(); }
    /**
     * Returns -1 by default.
     */
    public int getBadgeNumber() { return -1; }

    public boolean getDemographicsBannerStartsExpanded() { return false; }

    public Runnable getRunnableToRunAfterFinishScreen() { return null; }

    public boolean isBackAllowed()
    {
        return true;
    }

    public MandatoryInputField createTextArea()
    {
        return this.getPlatformImpl().createMandatoryInputField();
    }

    public NumberField createNumberInput()
    {
        NumberField tField = this.getPlatformImpl().createNumberField();
        // Numeric inputs default to non-negative values with two decimal places. The upper bound
        // is Double.MAX_VALUE.
        tField.setMinimum(0.0);
        tField.setMaximum(Double.MAX_VALUE);
        tField.setDecimalPlaces(2);
        return tField;
    }

    public LongEditApi createIntegerInput()
    {
        LongEditApi tField = this.getPlatformImpl().createLongEdit();
        // Integer inputs default to 0 through Long.MAX_VALUE.
        tField.setMinimum(0L);
        tField.setMaximum(Long.MAX_VALUE);
        return tField;
    }

    public static boolean needsPatient(final Screen screen, ViewItem widget)
    {
        // Any RoundedCardView counts as patient-dependent, including cards from createCard.
        if (widget instanceof RoundedCardView)
        {
            return true;
        }
        if (widget instanceof ListView2)
        {
            // A list needs a patient if any item type has a swipe action, or if the layout the
            // adapter builds for that type needs one. A sample layout is built per type only to
            // inspect it.
            ListAdapter adapter = ((ListView2)widget).getListAdapter();
            int[] itemTypes = adapter.getItemTypes();
            for (int i=0;i<itemTypes.length;i++)
            {
                if (adapter.getSwipeAction(itemTypes[i]) != null)
                {
                    return true;
                }
                if (needsPatient(screen,
                        adapter.createLayout(screen,itemTypes[i])))
                {
                    return true;
                }
            }
        }
        // Checked before the container case, so a chip returns false without its children being
        // visited.
        if (widget instanceof SelectableChip)
        {
            return false;
        }
        // A container needs a patient as soon as any child does. Widgets that match no case return
        // false.
        if (widget instanceof ActionContainer)
        {
            ArrayList<ViewItem> children = ((ActionContainer)widget).getChildren();
            for (int i=0; i<children.size(); i++)
            {
                if (needsPatient(screen, children.get(i)))
                {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean hasPatientDependency(ViewItem widget)
    {
        return needsPatient(this, widget);
    }

    public FileUploadPage createItemSlot(int maxSize)
    {
        // Passes this screen and maxSize to the new page.
        return new FileUploadPage(this, maxSize);
    }

    /**
     * A Wizard parent takes over completely: finishing (back false, as popOrFinish passes) moves it
     * to the next step and going back moves it back, and this screen is not closed here. A parent that has already been collected falls
     * through to the normal path.
     */
    public final void finishScreen(boolean back)
    {
        // An unset reference and a collected parent both fall through to the normal path below.
        if (parentScreenRef != null)
        {
            Screen parent = parentScreenRef.get();
            if (parent != null)
            {
                if (parent instanceof Wizard)
                {
                    if (back)
                    {
                        ((Wizard)parent).back();
                    }
                    else
                    {
                        ((Wizard)parent).next();
                    }
                    // Returning here skips handleBackNavigation, so no patient save or reload
                    // happens while a Wizard parent is in charge.
                    return;
                }
            }
        }

        // True means handleBackNavigation has started work that closes the screen when it
        // finishes.
        if(handleBackNavigation(back))
        {
            return;
        }
        // No platform means nothing to close.
        PlatformImpl platformImpl = this.getPlatformImpl();
        if(platformImpl != null)
        {
            platformImpl.close();
        }
    }

    /**
     * Only stored here. Other code sets it through setCreated.
     */
    private boolean created = false;
    public boolean isCreated()
    {
        return this.created;
    }
    public void setCreated(boolean p)
    {
        this.created = p;
    }

    public boolean isRootScreen()
    {
        return this.rootScreen;
    }

    public void setRootScreen(boolean rootScreen)
    {
        this.rootScreen = rootScreen;
    }

    public void setRootScreenLater(final boolean rootScreen)
    {
        // The flag changes on a background thread, so isRootScreen may return the old value until
        // that runs.
        ThreadUtils.executeInBackground(new Runnable() {
            @Override
            public void run() {
                setRootScreen(rootScreen);
            }
        });
    }

    /**
     * The activity stack has been wound back to this screen as root. A refreshable screen reloads
     * so that it shows what the finished screens changed.
     */
    public void onReturnedToRoot()
    {
        if (this.getRefreshable())
        {
            this.reloadScreen();
        }
    }

    /**
     * The platform calls this each time the screen starts, and showFabButton when it stops.
     * Subclasses that override either must call super.
     */
    public void hideFabButton()
    {
        this.marked = true;
    }

    public boolean isFabHidden()
    {
        // Reports the flag that hideFabButton and showFabButton toggle.
        return this.marked;
    }

    public void showFabButton()
    {
        this.marked = false;
    }

    protected static boolean isValidTree(ViewItem widget)
    {
        if (widget == null)
        {
            // An empty tree and a hidden subtree both count as valid, so hidden fields are never
            // checked.
            return true;
        }

        if (!widget.getVisible())
        {
            return true;
        }

        boolean ret = true;
        if (widget instanceof ActionContainer)
        {
            ArrayList<ViewItem> children = ((ActionContainer)widget).getChildren();
            for (int i=0; i<children.size(); i++)
            {
                // The &= evaluates every child even after a failure, so each invalid ContentView
                // along the way gets marked.
                ret &= isValidTree(children.get(i));
            }
        }
        // An enabled Lockable counts as valid only when isLocked returns true. One unlocked field
        // makes every enclosing container invalid.
        if ((widget instanceof Lockable) && (widget.getPxEnabled()))
        {
            ret &= ((Lockable) widget).isLocked();
        }
        if (widget instanceof ScreenContainer)
        {
            ScreenContainer sc = (ScreenContainer)widget;
            // Every tab is still walked below. A tab that was never initialised has a null layout,
            // which counts as valid.
            if (!sc.getKeepAllTabsInitted())
            {
                Logger.logWarning("Trying to validate tabs but they aren't all in memory. Only the current tab will be validated. You should set KeepAllTabsInitted when creating the screen group.");
            }
            for (int i=0;i<sc.getScreenCount();i++)
            {
                Screen screen = sc.getScreen(i);
                ret &= isValidTree(screen.layout);
            }
        }
        if (!ret)
        {
            // A ContentView on a failing path is put into its loading state, the same state
            // createContentView sets from showRefresh.
            if (widget instanceof ContentView)
            {
                ((ContentView)widget).setLoading(true);
            }
        }
        return ret;
    }

    protected boolean isValid()
    {
        // Subclasses can override this to add their own checks to validateLayout.
        return validateLayout();
    }

    protected final boolean validateLayout()
    {
        if (!isValidTree(this.layout))
        {
            // The first visible error field is brought into view before false is returned.
            handleInvalidWidget(this.layout);
            return false;
        }
        return true;
    }

    private void collectToolbarButtons(ViewItem widget, SmartList<MenuEntry> buttons)
    {
        if (widget instanceof ScreenContainer)
        {
            ScreenContainer sc = (ScreenContainer)widget;
            // Only the tab currently shown adds its buttons: its own first, then any nested in its
            // layout.
            Screen screen = sc.getScreen(sc.getCurrentScreenIndex());
            if (screen != null)
            {
                buttons.addAll(screen.getToolbarButtonsImpl());
                collectToolbarButtons(screen.layout, buttons);
            }
        }
        else if (widget instanceof ActionContainer)
        {
            ArrayList<ViewItem> children = ((ActionContainer)widget).getChildren();
            for (int i=0; i<children.size(); i++)
            {
                collectToolbarButtons(children.get(i), buttons);
            }
        }
    }

    protected SmartList<MenuEntry> getToolbarButtonsImpl()
    {
        // Returns no entries by default. Subclasses add their own here.
        return new SmartList<>();
    }

    protected MenuEntry getSearchToolbarButton()
    {
        return null;
    }

    /**
     * Entries are added in this order: unsaved data, unread notifications, search, this screen's
     * own buttons, buttons of nested current tabs, and finally Help, which is added only
     * in the patient app.
     */
    public final SmartList<MenuEntry> getToolbarButtons()
    {
        SmartList<MenuEntry> ret = new SmartList<>();

        // Unsaved-data and notification entries are considered only when the database service
        // reports id 2.
        if (DatabaseService.getInstance().hasDatabaseId(2))
        {
            // Added outside the patient app when string list 0 is not empty. Its command is
            // handled by onButtonPressed.
            if(!AppState.isPatientApp() && DatabaseService.getInstance().getStringList(0).size() > 0)
            {
                ret.add(MenuEntry.createFromName("unsaved_data", "Unsaved Data", MenuEntry.Visibility.ALWAYS, false));
            }

            // addNonNull skips the null returned when there is nothing unread.
            ret.addNonNull(createUnreadToolbarButton());
        }
        ret.addNonNull(getSearchToolbarButton());

        ret.addAll(getToolbarButtonsImpl());
        collectToolbarButtons(layout, ret);

        if (AppState.isPatientApp())
        {
            // Help is added only in the patient app and appears only in the overflow menu.
            ret.add(MenuEntry.createFromName("", "Help", MenuEntry.Visibility.OVERFLOW_ONLY, false));
        }
        return ret;
    }

    protected MenuEntry createUnreadToolbarButton()
    {
        MenuEntry ret = null;
        // Loads every notification just to test whether the count is above zero.
        if(!AppState.isPatientApp() && Notification2.loadAll().size() > 0)
        {
            ret = MenuEntry.createFromName("notification", "Unread Notifications", MenuEntry.Visibility.ALWAYS, false);
        }
        return ret;
    }

    public ScreenContainer createTabScreen(ScreenContainer.TabStyle tabStyle)
    {
        ScreenContainer sc = this.getPlatformImpl().createScreenContainer(tabStyle);
        // Tab containers keep all tabs in memory, which isValidTree expects in order to validate
        // every tab.
        sc.setKeepAllTabsInitted(true);
        return sc;
    }

    public AdapterWidget createHtmlWidget()
    {
        return this.getPlatformImpl().createAdapterWidget();
    }
    public boolean hasNativeFeature()
    {
        // Needs an attached platform, because the result is not null-checked.
        return this.getPlatformImpl().hasNativeFeature();
    }
    @Deprecated
    public AdapterWidget createHtmlWidgetWithHint(String htmlLayout) {
        AdapterWidget widget = this.createHtmlWidget();
        // Sets the HTML string given as the argument.
        widget.setHtml(htmlLayout);
        return widget;
    }

    public BrowserScreen factoryEmbeddedBrowserWidget()
    {
        // The platform builds the browser.
        return this.getPlatformImpl().createBrowser();
    }

    public PatientSection createDocumentWidget(Template layout, Patient patient) {
        PatientSection patientSection = this.getPlatformImpl().createPatientSection();
        // The patient is bound to the template on the platform-built section before it is
        // returned.
        patientSection.bindPatient(layout, patient);
        return patientSection;
    }

    public AdapterWidget createHtmlWidgetTx(HtmlText layout)
    {
        AdapterWidget widget = this.createHtmlWidget();
        widget.setHtml(layout);
        return widget;
    }

    protected void showErrorDialog(String title, String message)
    {
        // Title and message are translated with translateSimple. Dismissing the dialog finishes
        // the screen through popOrFinish.
        Dialogs.showLegacyTitledDialog(Localizer.translateSimple(title)
                , Localizer.translateSimple(message)
                , "px.mw.core.message_util.generic_dialog"
                ,  new Runnable()
                {
                    @Override
                    public void run()
                    {
                        popOrFinish();
                    }
                });
    }

    protected void showMessageDialog(String title, String message)
    {
        // Unlike showErrorDialog, this shows the text untranslated, but still finishes the screen
        // on dismissal.
        Dialogs.showLegacyTitledDialog(title
                , message
                , "px.mw.core.message_util.generic_dialog"
                ,  new Runnable()
                {
                    @Override
                    public void run()
                    {
                        popOrFinish();
                    }
                });
    }

    public MultiValueMap<String, Object> getScreenVariables(String uid)
    {
        // Created on first request and stored, so later calls with the same uid get the same map.
        MultiValueMap<String, Object> variables = this.screenVariables.get(uid);
        if (variables == null)
        {
            variables = new MultiValueMap<>();
            this.screenVariables.put(uid, variables);
        }
        return variables;
    }

    /**
     * The banner is built only in the clinical app, on a screen with no parent, and while a
     * foreground patient exists. Otherwise the result is null.
     */
    public ViewItem createDemographicsBanner()
    {
        ViewItem banner = null;
        if (!AppState.isPatientApp())
        {
            if (!hasParentScreen())
            {
                // A banner needs a foreground patient. The bound row starts expanded or collapsed
                // according to getDemographicsBannerStartsExpanded.
                Patient patient = Session.getForegroundPatient();
                if(patient != null)
                {
                    PatientHeaderRow row = new PatientHeaderRow(this, getDemographicsBannerStartsExpanded());
                    row.bindPatient(patient);
                    banner = row;
                }
            }
        }
        return banner;
    }

    public PrunitChoiceField createOptionsButtonWithHint(String layout, String patientSection, String activity, boolean key)
    {
        // The first argument is translated with translateSimple and becomes the hint. The other
        // arguments pass through unchanged.
        return createOptionsButton(Localizer.translateSimple(layout), patientSection, activity, key);
    }

    public PrunitChoiceField createOptionsButtonNoHint(String patientSection, String activity)
    {
        // Passes patientSection as the hint, activity as the content, a null activity name and
        // false.
        return createOptionsButtonWithHint(patientSection, activity, null, false);
    }

    public PrunitChoiceField createOptionsButton(String hint, String patientSectionContent, String activityName, boolean activityCode)
    {
        // Builds the field for this screen with the given arguments.
        return new PrunitChoiceField(this, hint, patientSectionContent, activityName, activityCode);
    }

    public boolean canRefresh() { return true; }
    public boolean isHorizontallyScrollable() { return false; }
    /**
     * Searches depth first for the first visible ErrorField with a non-blank error and passes it
     * to addWidget. Hidden subtrees are skipped. Inside a ScreenContainer, the tab whose layout
     * held the error is shown with setCurrentScreenIndex.
     */
    protected boolean handleInvalidWidget(ViewItem widget)
    {
        if (widget == null)
        {
            return false;
        }
        else if (!widget.getVisible())
        {
            return false;
        }
        else if ((widget instanceof ErrorField) && !StringUtils.isBlank(((ErrorField)widget).getError()))
        {
            // The error field is passed to scrollToWidget, which hands it to the platform.
            scrollToWidget(widget);
            return true;
        }
        else if (widget instanceof ActionContainer)
        {
            ArrayList<ViewItem> children = ((ActionContainer)widget).getChildren();
            for (int i=0; i<children.size(); i++)
            {
                if (handleInvalidWidget(children.get(i)))
                {
                    return true;
                }
            }
        }
        // This check is separate from the else-if chain. A ScreenContainer that is also an
        // ActionContainer has its children searched first and its tabs after.
        if (widget instanceof ScreenContainer)
        {
            ScreenContainer sc = (ScreenContainer)widget;
            for (int i=0; i<sc.getScreenCount(); i++)
            {
                // Tabs are searched in index order, and the first tab holding an error becomes the
                // current tab.
                if (handleInvalidWidget(sc.getScreen(i).layout))
                {
                    sc.setCurrentScreenIndex(i);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isStaticTree(ViewItem widget)
    {
        // Lists, tab containers, enabled charts, browsers and item list views make a tree dynamic.
        // A disabled chart still counts as static.
        if (widget instanceof ListView2)
        {
            return false;
        }
        else if (widget instanceof ScreenContainer)
        {
            return false;
        }
        else if (widget instanceof ChartView && widget.getPxEnabled())
        {
            return false;
        }
        else if (widget instanceof BrowserScreen)
        {
            return false;
        }
        else if (widget instanceof ItemListView)
        {
            return false;
        }
        else if (widget instanceof ActionContainer)
        {
            // A container is static only if every child is. A null widget matches no case and
            // counts as static.
            ArrayList<ViewItem> children = ((ActionContainer)widget).getChildren();
            for (int i=0; i<children.size(); i++)
            {
                if (!isStaticTree(children.get(i)))
                {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isSimpleTree(ViewItem widget)
    {
        // Like isStaticTree, except that charts and ItemListView count as simple.
        if (widget instanceof ScreenContainer)
        {
            return false;
        }
        else if (widget instanceof ListView2)
        {
            return false;
        }
        else if (widget instanceof BrowserScreen)
        {
            return false;
        }
        else if (widget instanceof ActionContainer)
        {
            ArrayList<ViewItem> children = ((ActionContainer)widget).getChildren();


            // Stops at the first child that is not simple.
            for (int i=0; i<children.size(); i++)
            {
                if (!isSimpleTree(children.get(i))) { return false; }
            }
        }
        return true;
    }

}
