package app.clinical;

/**
 * The expandable text widget.
 */
public final class ExpandableTextWidget extends AbstractCompoundWidget {

    private boolean compact = false;
    private int maxLines = 3;
    private boolean expanded = false;
    private LayoutContainer container = null;

    private StyledText textWidget = null;

    /**
     * Creates a new expandable text widget to add to the screen.
     *
     * @param screen  the screen to add the widget to
     * @param compact whether to use the compact panel
     */
    public ExpandableTextWidget(Screen screen, boolean compact) {
        super(screen);
        this.compact = compact;
        initLayout();
    }

    /**
     * Expanded uses a max of 0; collapsed restores maxLines (3 unless changed).
     */
    private void updateMaxLines() {
        if (expanded) {
            textWidget.setMaxLines(0);
        } else {
            textWidget.setMaxLines(maxLines);
        }
    }

    @Override
    public boolean onButtonPressed(String data) {
        // A tap anywhere on the container sends "Expand". Collapsed text longer than 12 lines
        // opens in a full text page instead of expanding; otherwise each tap toggles the state.
        if (data.equals("Expand")) {
            // We check the state of expanded before we've updated it (we wouldn't want to display
            // a full screen text page if we're already expanded)
            if (!expanded && textWidget.getDesiredLineCount() > 12) {
                CharSequence text = textWidget.getText();
                ScreenRouter.openScreen(new TextPage(Localizer.translate("Message"), text));
            } else {
                expanded = !expanded;
                updateMaxLines();
            }
            return true;
        }
        return super.onButtonPressed(data);
    }

    public void setMargins(Spacing start, Spacing top, Spacing end, Spacing bottom) {
        container.setPadding(start, top, end, bottom);
    }

    @Override
    protected ActionContainer createLayout(Screen screen) {
        // Compact uses a plain panel and the default a horizontal panel; both stack their children
        // vertically.
        if (compact) {
            container = screen.createPanel(LayoutContainer.Orientation.VERTICAL);
        } else {
            container = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        }
        container.setActionCommand("Expand");
        textWidget = screen.createTextWithLines(0);
        textWidget.setMaxLines(maxLines);
        container.addChild(textWidget);
        return container;
    }

    /**
     * Sets the text of the widget.
     *
     * @param text the text to set.
     */
    public void setText(String text) {
        textWidget.setText(text);
    }

    /**
     * Sets the text of the widget and toggle the visibility of this widget based on whether the text
     * is null or empty.
     *
     * @param text the text to set.
     */
    public void setTextAndToggleVisibility(String text) {
        // Null or empty text hides the whole widget, not just the text.
        setText(text);
        setVisible(!StringUtils.isNullOrEmpty(text));
    }
}
