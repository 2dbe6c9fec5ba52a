/*
 * Shows one patient account's membership details and lets the user top it up or renew it. The
 * header lists the organisation, account type and period, and the account section shows the
 * balance. For default-currency accounts whose status is not OK, the account section also adds a
 * Top-up button and a hidden panel with an amount field and a Pay button. handleUnknownAction
 * routes the buttons: Top-up toggles the panel, Pay runs submitTopUp, and Renew pays the linked
 * membership template's price. setAccount must be called before any layout or title method,
 * because they all read the account.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Shows the full details of the membership and account status.
 */
public class AccountTopUpScreen extends MembershipDetailsScreen {

    /**
     * The account being shown. The header, account section, footer, title and backing data all
     * dereference it, so it must be set first.
     */
    private PatientAccount account_ = null;
    /**
     * Amount entered for a top-up, reached through the DepositAmount source property that matches
     * getDepositAmount and setDepositAmount. It stays null until the setter runs.
     */
    private Double depositAmount_ = null;

    /**
     * Created only when addAccountSection offers a top-up, so both panel and field stay null for
     * other accounts.
     */
    private RowWrapper topUpPanel_ = null;
    private NumberField amountField_ = null;

    private void toggleTopUpPanel() {

        boolean currentVisibility = topUpPanel_.getVisible();
        topUpPanel_.setVisible(!currentVisibility);
    }
    
    private void submitTopUp() {

        // A missing amount is reported on the field and stops before any payment starts.
        if (depositAmount_ == null) {
            amountField_.setErrorText(Localizer.translateSimple("You must select a valid amount to top-up the account."));
            return;
        }

        // The Double is turned into text and parsed, so 12.5 becomes Money read from "12.5".
        Money depositAmount = Money.fromString("" + depositAmount_);
        // The panel's own field validation runs first; if any field in the panel fails, nothing is
        // paid.
        if (Screen.isValidTree(topUpPanel_) == false) {
            return;
        }

        // Double.MAX_VALUE and any amount that is zero or negative are rejected with the same
        // message as a missing amount.
        if ((depositAmount_ == Double.MAX_VALUE) || (depositAmount.isPositive() == false)) {
            amountField_.setErrorText(Localizer.translateSimple("You must select a valid amount to top-up the account."));
            return;
        }

        Patient patient = Session.getBackgroundPatient();
        // The deposit request names the patient and this account. It is handed to PaymentHelper
        // with the amount, a localized "Top-up" description and the account's organisation.
        AddDepositRequest depositRequest = AddDepositRequest.create(patient.getUniqueId(), account_.getUniqueId(), depositAmount);

        Organisation org = patient.findOrganisationByUid(account_.getOrg());

        PaymentHelper.makePayment(depositAmount, Localizer.formatObject("Top-up {0}", account_.getAccountDesc()), org, depositRequest);
    }
    
    @Override
    public void hideFabButton() {

        // Each time this runs the top-up panel is closed again; the null check covers accounts for
        // which no panel was built.
        super.hideFabButton();
        
        if (topUpPanel_ != null) {
            topUpPanel_.setVisible(false);
        }
    }

    @Override
    public Object getBackingData() {

        return account_;
    }

    public Double getDepositAmount() {

        return depositAmount_;
    }

    @Override
    public String getHeadingTitle() {

        return account_.getAccountDesc();
    }
    
    @Override
    public PackableList<PricingScheme> getPricingSchemes() {

        Patient patient = Session.getBackgroundPatient();
        // The patient's schemes are grouped per account, and this account's entry is cast to a
        // list of pricing schemes.
        return (PackableList<PricingScheme>) patient.groupSchemesByAccount().get(account_);
    }

    @Override
    public void addAccountSection(LayoutContainer panel) {

        RowWrapper accountSection = createPanel(LayoutContainer.Orientation.VERTICAL);

        RowWrapper balanceRow = createPanel(LayoutContainer.Orientation.HORIZONTAL);
        balanceRow.setStretchColumn(2);
        
        IconWidget accountIcon = createImageButton("patientrecord_wallet", IconWidget.IconSize.SMALL, IconWidget.IconColour.PRIMARY);
        balanceRow.addAligned(accountIcon, LayoutContainer.Alignment.CENTRED);

        StyledText balance = createBodyLabel(Localizer.formatObject("Balance {0}", account_.getBalanceDesc()));
        balanceRow.addAligned(balance, LayoutContainer.Alignment.CENTRED);
        
        accountSection.addChild(balanceRow);

        // The top-up button and panel are offered only for default-currency accounts whose status
        // is not OK.
        if (account_.isDefaultCurrency() && !account_.isStatusOk()) {

            TextDisplayable.Emphasis emphasis = TextDisplayable.Emphasis.MEDIUM_EMPHASIS;
            TextDisplayable topUp = createButtonTx(emphasis, "Top-up");
            balanceRow.addAligned(topUp, LayoutContainer.Alignment.CENTRED);

            topUpPanel_ = createPanel(LayoutContainer.Orientation.HORIZONTAL);
            topUpPanel_.setStretchColumn(1);

            amountField_ = createNumberInputTx("Top-up amount");
            // The field allows zero or above with two decimal places; submitTopUp still rejects
            // zero.
            amountField_.setMinimum(0);
            amountField_.setDecimalPlaces(2);
            // Binds the field to getDepositAmount and setDepositAmount, which submitTopUp then
            // reads.
            amountField_.setSourceProperty("DepositAmount");
            topUpPanel_.addChild(amountField_);

            TextDisplayable payButton = createButtonTx(emphasis,"Pay");
            topUpPanel_.addAligned(payButton, LayoutContainer.Alignment.CENTRED);

            accountSection.addChild(topUpPanel_);
        }

        panel.addChild(accountSection);
    }

    @Override
    public void addFooterSection(LayoutContainer panel) {

        boolean accountOk = account_.isStatusOk();
        String linkedMembershipUniqueId = account_.getMembershipUid();
        boolean hasLinkedActiveMembership = false;
        if (StringUtils.isEmpty(linkedMembershipUniqueId) == false) {

            // check whether the linked membership template is still active
            MembershipTemplate template = MembershipTemplate.findByUid(linkedMembershipUniqueId);
            if (template != null) {
                if (DateTime.isFuture(template.getEndDate()) == true) {
                    template.getStartDate();
                    hasLinkedActiveMembership = true;
                }
            }
        }

        boolean isPaymentPending = (accountOk == false) && (hasLinkedActiveMembership == true);
        if (isPaymentPending == true) {
            // look for another account for the same membership created at the same time
            Patient patient = Session.getBackgroundPatient();
            ArrayList accounts = patient.getSharedJournals();
            for (int i = 0; i < accounts.size(); i++) {

                PatientAccount nextAccount = (PatientAccount) accounts.get(i);
                String nextMembershipId = nextAccount.getMembershipUid();
                boolean isPaid = nextAccount.getAuditInfo().getDate().isSameAs(account_.getAuditInfo().getDate());
                boolean hasLinkedMembership = (  (StringUtils.isEmpty(nextMembershipId) == false)
                                              && (nextMembershipId.equals(linkedMembershipUniqueId))  );
                if ((hasLinkedMembership == true) && (isPaid == true)) {
                    break;
                }
            }
        }

        // The shopping-cart row is added only when the account status is OK.
        if (accountOk == true) {
            RowWrapper shoppingCartRow = createPanel(LayoutContainer.Orientation.HORIZONTAL);
            panel.addChild(shoppingCartRow);
            shoppingCartRow.setStretchColumn(2);

            IconWidget paymentIcon = createImageButton("shopping_cart", IconWidget.IconSize.SMALL, IconWidget.IconColour.PRIMARY);
            shoppingCartRow.addAligned(paymentIcon, LayoutContainer.Alignment.CENTRED);

            if (accountOk == true) {
                StyledText approval = createBodyLabelTx("Pending payment confirmation");
                shoppingCartRow.addAligned(approval, LayoutContainer.Alignment.CENTRED);
            }
        }
    }
    
    @Override
    public void addHeaderSection(LayoutContainer panel) {

        RowWrapper infoSection = createPanel(LayoutContainer.Orientation.VERTICAL);
        
        // the organisation name
        String creator = Session.getBackgroundPatient().findOrganisationByUid(account_.getOrg()).getName();
        infoSection.addChild(createBodyLabel(creator));

        String accountType;
        // An account with no patient group uid is labelled personal; any other is labelled a group
        // account.
        if (StringUtils.isEmpty(account_.getPatientGroupUid()) == true) {
            accountType = Localizer.translateSimple("Personal account");
        } else {
            accountType = Localizer.translateSimple("Group account");
        }
        infoSection.addChild(createBodyLabel(accountType));

        String createdDesc = account_.getAuditUserName();
        String endMessage = account_.getEndedText();

        String periodDesc;
        // The end text is shown only when it is non-empty and the account status is not OK;
        // otherwise only the start is given.
        if ((StringUtils.isEmpty(endMessage) == false) && (account_.isStatusOk() == false)) {
            periodDesc = Localizer.formatTwoObjects("Starts {0}, ends {1}", createdDesc, endMessage);
        } else {
            periodDesc = Localizer.formatObject("Starts {0}", createdDesc);
        }
        infoSection.addChild(createBodyLabel(periodDesc));

        panel.addChild(infoSection);
    }

    @Override
    public boolean handleUnknownAction(String action) {

        // Top-up, Renew and Pay return true, even when Renew finds no template or no membership
        // uid. Any other action returns false so the caller can handle it.
        if (action.equals("Top-up") == true) {
            toggleTopUpPanel();
        } else if (action.equals("Renew") == true) {
            String membershipUid = account_.getMembershipUid();
            if (StringUtils.isEmpty(membershipUid) == false) {
                MembershipTemplate template = MembershipTemplate.findByUid(membershipUid);
                if (template == null) {
                    return true;
                }
                // Renewal charges the template's price to the template's organisation, passing a
                // new-account request built from this account and patient.
                Money price = template.getPrice();
                String description = Localizer.formatObject("Renew {0}", template.getName());
                String orgUid = template.getOrgUid();
                Patient patient = Session.getBackgroundPatient();
                PaymentHelper.makePayment(price, description, patient.findOrganisationByUid(orgUid), NewAccount.createFromReply(account_, patient.getUniqueId()));
            }
        } else {
            if (action.equals("Pay") == false) {
                return false;
            }
            submitTopUp();
        }
        return true;
    }

    @Override
    public String getSchemeNote(PricingScheme scheme) {

        long duration = scheme.getDuration();
        long startAt = scheme.getStartOffset();
        DateTime startDate = scheme.getStart();
        DateTime endDate = scheme.getEnd();

        // Only when the scheme has a duration or start offset is the period rebuilt from the
        // account's creation date; otherwise the scheme's own start and end are used.
        if (PricingUtil.hasAnyValue(duration, startAt) == true) {
            startDate = DateTime.copyOf(account_.getAuditInfo().getDate());
            // Durations are in milliseconds and 86400000 is one day, so 216000000 (2.5 days)
            // truncates to 2 days.
            long days = duration / 86400000L;
            startDate.addDays(days);

            // A duration of Long.MIN_VALUE leaves the period open-ended, with a null end date.
            if (duration != Long.MIN_VALUE) {
                endDate = DateTime.copyOf(startDate);
                endDate.addDays(days);
            } else {
                endDate = DateTime.nullDate();
            }
        }
        
        return describePeriod(startDate, endDate);
    }
    
    public void setAccount(PatientAccount account) {
        account_ = account;
    }

    public void setDepositAmount(Double amount) {

        depositAmount_ = amount;
    }

}
