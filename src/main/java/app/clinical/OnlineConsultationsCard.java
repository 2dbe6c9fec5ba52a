/*
 * Home-screen card that offers to start an online consultation and is visible only while forms are
 * available. It registers with the patient update listener in init and unregisters in uninit. Each
 * completion callback checks the available forms again and shows or hides the card. Its button
 * raises "Start online consultation", which onButtonPressed maps to the registered action.
 */
package app.clinical;

public final class OnlineConsultationsCard
    extends AbstractCompoundWidget
    implements CompletionCallback {
    public OnlineConsultationsCard(Screen parent) {
        super(parent);
        initLayout();
    }

    private void updateVisibility() {
        // The card is hidden when the form list is null or empty.
        boolean enabled = !SmartList.isNullOrEmptyList(Template.getAvailableForms(true));
        setVisible(enabled);
    }

    @Override
    public boolean onButtonPressed(String event) {
        if (event.equals("Start online consultation")) {
            ActionRegistry.ONLINE_CONSULTATION.performAction();
            return true;
        }
        return false;
    }

    @Override
    protected ActionContainer createLayout(Screen parent) {
        LayoutContainer container =
            HomeScreen.buildHeaderCard(parent, "Online Consultations", "pat_template");

        LayoutContainer rows = parent.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        rows.setItemGap(Spacing.NONE);
        container.addChild(rows);

        String text =
            "Contact your GP or other healthcare organisation through Online Consultations.";
        StyledText info = parent.createTextWithLines(text, 0);
        rows.addAligned(info, LayoutContainer.Alignment.CENTRED);

        LayoutContainer footer =
            parent.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        TextDisplayable button = parent.createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Start online consultation");
        footer.addChild(button);
        rows.addAligned(footer, LayoutContainer.Alignment.END);

        return container;
    }

    @Override
    public void init() {
        super.init();
        // Registering before the first visibility check means later patient updates keep the card
        // in step; uninit removes the registration.
        PatientUpdateListener.getInstance().addListener(this);
        updateVisibility();
    }

    @Override
    public void onCompleted() {
        updateVisibility();
    }

    @Override
    public void uninit() {
        super.uninit();
        PatientUpdateListener.getInstance().removeListener(this);
    }
}
