/*
 * Card for one expandable note row: a divider sits above a horizontal row holding a primary-tinted
 * icon, a title and caption stacked vertically, and two accent-tinted icons. createLayout builds
 * these widgets and keeps them in the fields. updateCard later fills them from the row's note,
 * using the foreground patient to render the note's name and display text, so it needs
 * createLayout to have run first.
 */
package app.clinical;

public class ActionCard extends AbstractCompoundWidget {

    private IconWidget iconImage = null;
    private StyledText titleLabel = null;
    private StyledText subtitleLabel = null;
    private IconWidget titleIconImage = null;
    private IconWidget statusImage = null;

    public ActionCard(Screen screen) {
        super(screen);

        initLayout();
    }

    @Override
    protected ActionContainer createLayout(Screen screen) {
        LayoutContainer container = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        container.setTopGap(Spacing.MEDIUM_SMALL);
        container.addChild(screen.createDividerLine());

        LayoutContainer topRow = screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        topRow.setItemGap(Spacing.SMALL);
        topRow.setStretchColumn(2);

        iconImage = screen.createIconButtonTint(IconWidget.IconSize.MEDIUM, IconWidget.IconColour.PRIMARY);
        topRow.addAligned(iconImage, LayoutContainer.Alignment.CENTRED);

        LayoutContainer labelPanel = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        labelPanel.setItemGap(Spacing.NONE);

        titleLabel = screen.createTextWithLines(0);
        titleLabel.setStyle(StyledText.TextStyle.TITLE_SMALL);
        labelPanel.addChild(titleLabel);

        subtitleLabel = screen.createTextWithLines(0);
        subtitleLabel.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
        labelPanel.addChild(subtitleLabel);

        topRow.addAligned(labelPanel, LayoutContainer.Alignment.CENTRED);

        titleIconImage = screen.createIconButtonTint(IconWidget.IconSize.MEDIUM, IconWidget.IconColour.ACCENT);
        topRow.addAligned(titleIconImage, LayoutContainer.Alignment.CENTRED);

        statusImage = screen.createIconButtonTint(IconWidget.IconSize.MEDIUM, IconWidget.IconColour.ACCENT);
        topRow.addAligned(statusImage, LayoutContainer.Alignment.CENTRED);

        container.addChild(topRow);

        return container;
    }

    public void updateCard(ExpandableNoteRow actionRow) {
        NoteContent note = actionRow.getItem();
        Patient patient = Session.getForegroundPatient();

        // The note's icon is resolved through RecordImages to an image path, whereas the title
        // icon below is passed to setImage exactly as the note returns it.
        String outcomeIcon = RecordImages.getImagePath(note.getIcon());
        iconImage.setImage(outcomeIcon);

        String name = HtmlRenderer.toPlainText(note.getNameFor(patient));
        titleLabel.setTextOrHide(name);

        String display = HtmlRenderer.toPlainText(note.getDisplayText(patient));
        subtitleLabel.setTextOrHide(display);

        String titleIcon = note.getTitleIcon();

        // A null title icon leaves the previous image in place, and a blank one is still set. The
        // next step hides the widget in both cases, so the icon only shows for a non-blank value.
        if (titleIcon != null) {
            titleIconImage.setImage(titleIcon);
        }

        titleIconImage.setVisible(!StringUtils.isNullOrBlank(titleIcon));

        String status = actionRow.getStyleClass();
        statusImage.setImage(status);

        // Shown only when the row has child rows and actionRow reports no title icon. For example,
        // a row with rows and a title icon, or a row with no rows, hides it.
        boolean statusVisible = actionRow.hasRows() && !actionRow.hasTitleIcon();
        statusImage.setVisible(statusVisible);
    }
}
