/*
 * Panel showing one organisation that the background patient has online access with, plus a button
 * to remove that access. showOrganisation stores the access record, fills the card from the
 * matching Organisation in the background patient and passes the record to the access panel.
 * Pressing "Remove access" sends a removal request in the background and, on success, clears the
 * record's services and redraws it. removeAccess uses the organisation stored by showOrganisation,
 * so the panel must have been shown first.
 */
package app.clinical;

/**
 * Shows the details of an organisation with online access and lets the user remove that access.
 */
public class OrganisationAccessPanel extends AbstractCompoundWidget {
    private OnlinePatientAccess organisation = null;
    private CardPanel detailsPanel = null;
    private OnlineAccessPanel removeButton = null;

    public OrganisationAccessPanel(Screen p) {
        super(p);
        initLayout();
    }

    /**
     * The provider sends the request. A missing response or non-zero status shows a generic error
     * and yields false. Otherwise it returns the request's own success flag, showing the request's
     * error message when that flag is false.
     */
    private void removeAccess() {
        BackgroundTasks.execute(new Provider<Boolean>() {
            @Override
            public Boolean get() {
                RemoveOnlinePatientAccessRequest ec = new RemoveOnlinePatientAccessRequest(organisation);
                ServerResponse s = ApiClient.send(ec);
                if (s == null || s.getStatus() != 0) {
                    Dialogs.showLegacyLocalizedKeyed("There was an error removing organisation access. Please make sure you are online and try again.");
                    return Boolean.FALSE;
                } else {
                    if (!ec.isSentSuccessfully()) {
                        Dialogs.showLegacyDefault(ec.getErrorMessage());
                    }
                    return ec.isSentSuccessfully();
                }
            }
        }, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean sent) {
                // Runs only on success. The services are cleared locally, then the panel is
                // redrawn with the same access record.
                if (sent) {
                    Dialogs.showLegacyMessage("Organisation access successfully removed.");
                    organisation.clearServices();
                    showOrganisation(organisation);
                }
            }
        }, "Changing access");

    }


    @Override
    public boolean onButtonPressed(String actionCommand) {
        // Matches the label of the button created in createLayout.
        if (actionCommand.equals("Remove access")) {
            removeAccess();
            return true;
        } else {
            Logger.logWarning("Unexpected buttonPressed actionCommand: " + actionCommand);
        }

        return false;
    }

    @Override
    protected ActionContainer createLayout(Screen p) {
        RowWrapper sectionPanel = p.createPanel(LayoutContainer.Orientation.VERTICAL);
        sectionPanel.setShadowMapKey("OrgDetails");
        // details section
        detailsPanel = new CardPanel(p, false, false, false);
        sectionPanel.addChild(detailsPanel);

        // access section
        removeButton = new OnlineAccessPanel(p);
        sectionPanel.addChild(removeButton);

        TextDisplayable removeButton = p.createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Remove access");
        sectionPanel.addChild(removeButton);

        return sectionPanel;
    }

    public void showOrganisation(OnlinePatientAccess organisation) {
        // A null record hides the panel and keeps the previously stored organisation.
        if (organisation == null) {
            setVisible(false);
            return;
        }

        this.organisation = organisation;
        setVisible(true);

        String orgUid = organisation.getOrganisationUid();
        Patient background = Session.getBackgroundPatient();

        // The organisation must exist in the background patient's record. Its name goes on the
        // card title, and its address and phone become caption lines, with blank ones dropped by
        // ofNonBlank.
        Organisation org = background.findOrganisationByUid(orgUid);

        String name = org.getName();
        String streetAddress = org.getAddressText();
        String telephone = org.getTelephoneText();
        detailsPanel.setTitleText(name);
        detailsPanel.setCaptionLines(SmartList.ofNonBlank(streetAddress, telephone));

        org.drawPatientLogo(detailsPanel);

        this.removeButton.applyAccess(organisation);
    }
}
