/*
 * Builds a read-only summary of a purchase (description, price to two decimals, organisation). For
 * a non-zero price it adds one clickable row per payment provider the organisation allows. show
 * and launch set the purchase fields before opening the screen, so createLayout can rely on them;
 * show passes no callback. A provider row or the confirm button routes through handleUnknownAction
 * to sendPayment, which hands the payment record, chosen provider and callback to PaymentHelper.
 */
package app.clinical;

/**
 * Shows the summary information of a purchase in detail, primarily about any cost. Actually sending payments is
 * managed by {@link PaymentHelper}
 */
public class PurchaseSummaryScreen extends Screen {

    /**
     * Passed through to PaymentHelper with the payment; null when the screen is opened through
     * show.
     */
    private Consumer<PaymentRecord> callback;
    private Money purchaseInfo = Money.zero();
    private String description = "";
    private Organisation organisation = null;
    private PaymentRecord paymentMessage = null;

    public PurchaseSummaryScreen() {
        setTitleFormatted("Purchase summary");
    }

    /**
     * Lays out an icon centred beside a vertical block with the title above the description; used
     * for each of the three summary rows.
     */
    private LayoutContainer buildRow(String iconResource, String title, String description) {
        LayoutContainer root = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);

        IconWidget quantityIcon = createImageButton(iconResource, IconWidget.IconSize.MEDIUM, IconWidget.IconColour.PRIMARY);
        root.addAligned(quantityIcon, LayoutContainer.Alignment.CENTRED);

        LayoutContainer textArea = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        StyledText title1 = createBodyLabel(title);
        textArea.addChild(title1);

        StyledText description1 = createTextLines(description, 0);
        textArea.addChild(description1);

        root.addChild(textArea);

        return root;
    }

    private AbstractCompoundWidget buildPaymentRow(PaymentProvider paymentMessage) {
        RowWrapper p = createPanel(LayoutContainer.Orientation.HORIZONTAL);
        p.setStretchColumn(2);

        String logoImage = paymentMessage.getLogo();

        IconWidget iconWidget = createIconWidget(IconWidget.IconSize.MEDIUM, logoImage);
        p.addAligned(iconWidget, LayoutContainer.Alignment.CENTRED);

        String payWith = paymentMessage.getName();
        String text = Localizer.formatObject("Pay with {0}", payWith);
        StyledText paymentTitle = createBodyLabel(text);
        p.addAligned(paymentTitle, LayoutContainer.Alignment.CENTRED);

        // The action command carries the provider id as a suffix, such as PaymentChosen3 for
        // provider 3, and handleUnknownAction parses it back.
        p.setActionCommand("PaymentChosen" + paymentMessage.getPaymentProviderId());

        p.makeClickable();

        return p;
    }

    /**
     * Filters an existing list down to the providers that this organisation allows
     */
    private SmartList<PaymentProvider> filterProviders(SmartList<PaymentProvider> providers) {
        // Keeps the input order and only reads the passed list.
        SmartList<PaymentProvider> filtered = new SmartList<PaymentProvider>();

        for (int i = 0; i < providers.size(); i++) {
            PaymentProvider provider = providers.get(i);
            if (provider.enabledForOrganisation(organisation)) {
                filtered.add(provider);
            }
        }

        return filtered;
    }

    public static void show(Money purchaseInfo, String description,
                            Organisation organisation, PaymentRecord paymentMessage) {
        launch(purchaseInfo, description, organisation, paymentMessage, null);
    }

    public static void launch(Money purchaseInfo, String description,
                              Organisation organisation, PaymentRecord paymentMessage,
                              Consumer<PaymentRecord> callback) {
        // Fields are assigned before the screen is opened, so createLayout sees them populated.
        PurchaseSummaryScreen screen = new PurchaseSummaryScreen();
        screen.purchaseInfo = purchaseInfo;
        screen.description = description;
        screen.organisation = organisation;
        screen.paymentMessage = paymentMessage;
        screen.callback = callback;

        ScreenRouter.openScreen(screen);
    }

    private void sendPayment(PaymentProvider provider) {
        // A null payment record is reported through PaymentHelper, and nothing is sent.
        if (paymentMessage == null) {
            reportError("No payment message to send. This shouldn't happen");
            return;
        }

        PaymentHelper.sendPayment(paymentMessage, provider, callback);
    }

    private void reportError(String msg) {
        PaymentHelper.logAndShowError(msg);
    }

    @Override
    public boolean handleUnknownAction(String actionCommand) {
        if (actionCommand.startsWith("PaymentChosen")) {
            // like PaymentChosen3
            String idWithSuffix = StringUtils.extractDigits(actionCommand);
            long paymentServiceId = StringUtils.parseLong(idWithSuffix);
            PaymentProvider provider = PaymentHelper.findProvider(paymentServiceId);
            if (provider == null) {
                reportError("Could not find payment provider for ID " + paymentServiceId);
                return true;
            }

            // The chosen provider id is written into the payment record before it is sent.
            paymentMessage.setPaymentProviderId(paymentServiceId);

            sendPayment(provider);

            return true;
        } else if (actionCommand.equals("Confirm purchase")) {
            // The confirm button appears only for a zero price, so the payment is sent with no
            // provider.
            sendPayment(null);
            return true;
        } else {
            // Unrecognised commands are logged and returned as unhandled.
            Logger.logWarning("Unexpected actionCommand [" + actionCommand + "]");
        }

        return false;
    }

    @Override
    public ViewItem createLayout() {
        LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        panel.setHasDivider(false);

        LayoutContainer summaryPanel = createPanel(LayoutContainer.Orientation.VERTICAL);
        summaryPanel.setHasDivider(true);
        panel.addChild(summaryPanel);

        // Details of what we're buying
        String iconResource = "shopping_cart";
        String title = Localizer.translateSimple("Purchase");
        String description = this.description;
        LayoutContainer row = buildRow(iconResource, title, description);

        summaryPanel.addChild(row);

        iconResource = "patientrecord_wallet";
        title = Localizer.translateSimple("Price");
        description = purchaseInfo.formatDecimals(2);
        row = buildRow(iconResource, title, description);

        summaryPanel.addChild(row);

        // organisation must be set, because its name is read unconditionally here.
        String organisationName = organisation.getName();
        iconResource = "pat_organisations";
        title = Localizer.translateSimple("Organisation");
        description = organisationName;
        row = buildRow(iconResource, title, description);

        summaryPanel.addChild(row);

        // Get payment methods
        SmartList<PaymentProvider> paymentProviders = PaymentHelper.getProviders();

        // A free purchase only needs confirming, otherwise offer the allowed providers
        if (purchaseInfo.isZero()) {
            showSnackbarTx("Confirm purchase", "shopping_cart");
        } else {
            paymentProviders = filterProviders(paymentProviders);
            for (int i = 0; i < paymentProviders.size(); i++) {
                PaymentProvider provider = paymentProviders.get(i);
                panel.addChild(buildPaymentRow(provider));
            }

            // When filtering leaves no provider, a card says that no payment methods are
            // supported, in place of an empty list.
            if (SmartList.isNullOrEmpty(paymentProviders)) {
                RoundedCardView card = createCard();
                card.setContent(createBodyLabelTx("The organisation does not support any payment methods"));
                panel.addChild(card);
            }

        }

        return panel;
    }

}
