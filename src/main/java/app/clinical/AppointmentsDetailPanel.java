/*
 * Compound widget that shows a heading over a block of text built from a list of details. The
 * constructor stores the title and details and derives a link key from the step's unique id. It
 * also derives a shadow key from the outcome and step ids, then calls initLayout. createLayout
 * assigns the text field and content view that init later fills with the heading and the joined
 * descriptions, so init relies on both fields already being set.
 */
package app.clinical;

/**
 * Shows a titled section listing the descriptions of its details.
 */
public class AppointmentsDetailPanel extends AbstractCompoundWidget {
    private String title = null;
    private SmartList<ShiftDetail> descriptions = null;
    private String linkKey = null;
    private boolean collapsed = false;
    private StyledText descriptionField = null;
    private ContentView titleField = null;

    public AppointmentsDetailPanel(Screen p, ScoringGroupOutcome cosignEntity, EscalationStep step, String title, SmartList<ShiftDetail> descriptions, boolean collapsed) {
        super(p);
        this.title = title;
        this.descriptions = descriptions;
        this.linkKey = ClinicalEntity.uniqueIdOrNull(step);
        this.collapsed = collapsed;
        this.setShadowMapKey(buildShadowKey(cosignEntity, step));
        initLayout();
    }

    /**
     * Joins the outcome's and step's unique ids with ";", so each outcome and step pair gets its
     * own key, e.g. "A;B".
     */
    private String buildShadowKey(ScoringGroupOutcome cosignEntity, EscalationStep step) {
        return StringBuilders.concat(ClinicalEntity.uniqueIdOrNull(cosignEntity), ";", ClinicalEntity.uniqueIdOrNull(step));
    }

    private void applyTitle() {
        titleField.setHeading(title);
    }

    /**
     * Joins every detail's description with CRLF and passes the result to setTextOrHide. For
     * example, "Fever" and "Cough" become "Fever\r\nCough".
     */
    private void refreshText() {
        StringBuilder textBuilder = StringBuilders.newBuilder();
        for (int i = 0; i < SmartList.sizeOf(descriptions); i++) {
            ShiftDetail day = descriptions.get(i);
            String desc = day.getDescription();
            StringUtils.appendWithSeparator(textBuilder, desc, "\r\n");
        }

        String description = StringBuilders.toStringAndWipe(textBuilder);
        this.descriptionField.setTextOrHide(description);
    }

    @Override
    protected ContentView createLayout(Screen p) {
        RowWrapper wrapper = p.createPanel(LayoutContainer.Orientation.VERTICAL);
        wrapper.setBackgroundColour(Colour.OFF_WHITE);
        this.descriptionField = p.createTextWithLines(0);
        wrapper.addChild(descriptionField);
        // The content view is created with an empty heading, and applyTitle supplies the real one
        // during init.
        titleField = p.createContentView("", "", wrapper, false);
        return titleField;
    }

    @Override
    public void init() {
        super.init();
        applyTitle();
        refreshText();
    }

    public String getTitle() {
        return title;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public SmartList<ShiftDetail> getDescriptions() {
        return descriptions;
    }

    public String getLinkKey() {
        return linkKey;
    }
}
