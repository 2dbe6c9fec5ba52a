/*
 * List adapter for organisation search results. Each row is an OutcomeDetailPanel filled from one
 * organisation, and a primary action passes that organisation to the listener given at
 * construction. While the list is empty it shows a hint telling the user to search.
 */
package app.clinical;

class OrganisationSearchList extends ListAdapter<OutcomeDetailPanel, Organisation> {
    private Consumer<Organisation> selectionListener = null;

    @Override
    public OutcomeDetailPanel createLayout(Screen screen, int type) {
        return new OutcomeDetailPanel(screen);
    }

    @Override
    public String getItemText(Organisation item) {
        // Text is "OrganisationSelected - " followed by getOdsId().
        return "OrganisationSelected - " + item.getOdsId();
    }

    @Override
    public void bindItem(OutcomeDetailPanel row, Organisation item) {
        row.setTitleAndText(item);
    }

    @Override
    public void onPrimaryAction(Organisation item) {
        selectionListener.accept(item);
    }

    public OrganisationSearchList(Screen botParent, Consumer<Organisation> selectionListener) {
        super(botParent);
        this.selectionListener = selectionListener;
    }

    @Override
    public String getGhostText() {
        return Localizer.translateSimple("Enter some text and click search to view the organisations.");
    }
}
