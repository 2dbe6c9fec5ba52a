package app.clinical;

/**
 * The rows of SortedItemPicker: one card per organisation, titled with its name. Pressing a row
 * picks it.
 */
class SortedItemAdapter extends ListAdapter<CardPanel, Organisation> {
    private String emptyText = "";
    private String noOrganisationName = "";

    /**
     * @param onSelected the picker's callback, which it runs itself in selectItem
     * @param emptyText shown when there are no organisations
     * @param noOrganisationName the name given to a null organisation
     */
    public SortedItemAdapter(SortedItemPicker screen, Consumer<Organisation> onSelected, String emptyText, String noOrganisationName) {
        super(screen);
        this.emptyText = emptyText;
        this.noOrganisationName = noOrganisationName;
    }

    @Override
    public CardPanel createLayout(Screen screen, int itemType) {
        return new CardPanel(screen, true, true, false);
    }

    @Override
    public void bindItem(CardPanel card, Organisation item) {
        card.setTitleText(Organisation.getNameOr(item, noOrganisationName));
    }

    /**
     * The picker runs the callback and closes.
     */
    @Override
    public void onPrimaryAction(Organisation item) {
        ((SortedItemPicker) getScreen()).selectItem(item);
    }

    @Override
    public String getGhostText() {
        return emptyText;
    }
}
