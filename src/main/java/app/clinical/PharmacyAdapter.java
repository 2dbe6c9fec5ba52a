/*
 * Binds pharmacies to card rows showing an icon, name and address, and hands the chosen pharmacy
 * back to its screen.
 */
package app.clinical;

class PharmacyAdapter extends ListAdapter<CardPanel, Pharmacy> {

    public PharmacyAdapter(Screen screen) {
        super(screen, new SmartList<Pharmacy>());
    }

    @Override
    public String getGhostText() {
        return "";
    }

    @Override
    public CardPanel createLayout(Screen context, int type) {
        return new CardPanel(context, true, false, false);
    }

    @Override
    public String getItemText(Pharmacy item) {
        return StringBuilders.concat("ChangePharmacy:",
                ChangePharmacyScreen.getOrganisationCode(item));
    }

    @Override
    public void bindItem(CardPanel layout, Pharmacy item) {
        layout.setImage("pharmacy");
        layout.setTitleText(item.getDisplayName());

        String address = item.getAddressText();

        // The distance line is appended after a line break only when the pharmacy has a non-empty
        // distance.
        if (!StringUtils.isEmpty(item.getDistance())) {
            address = StringBuilders
                    .concat(address, "\r\n", item.getDistanceText());
        }

        layout.setCaptionText(address);
    }

    /**
     * The owning screen must be a ChangePharmacyScreen, because the selected item is passed to its
     * updatePharmacy.
     */
    @Override
    public void onPrimaryAction(Pharmacy item) {
        ((ChangePharmacyScreen) getScreen()).updatePharmacy(item);
    }
}
