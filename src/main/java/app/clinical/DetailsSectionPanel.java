package app.clinical;

/**
 * Shows the details of a section on a panel.
 */
public class DetailsSectionPanel extends AbstractCompoundWidget {
    /**
     * createLayout assigns both fields, and the setters below rely on it having run.
     */
    private RowWrapper sectionPanel = null;
    private CardPanel detailsPanel = null;

    public DetailsSectionPanel(Screen p) {
        super(p);
        initLayout();
    }


    @Override
    protected ActionContainer createLayout(Screen p) {
        sectionPanel = p.createPanel(LayoutContainer.Orientation.VERTICAL);
        sectionPanel.setPadding(Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL);

        detailsPanel = new CardPanel(p, false, false, false, false);
        detailsPanel.applyStyle(IconWidget.IconSize.MEDIUM);
        // The card is the first child; items from addItem are stacked below it.
        sectionPanel.addChild(detailsPanel);

        return sectionPanel;
    }

    /**
     * Adds an item to the section.
     * @param item an item to add
     */
    public void addItem(ViewItem item) {
        sectionPanel.addChild(item);
    }

    /**
     * Title and subtitle go to the card's overline and title text; the footer is the card's image
     * (its callers give an image name).
     */
    public void setDetailsTitle(String title) {
        detailsPanel.setOverlineText(title);
    }

    public void setDetailsSubtitle(String subtitle) {
        detailsPanel.setTitleText(subtitle);
    }

    public void setDetailsFooter(String imageName) {
        detailsPanel.setImage(imageName);
    }
}
