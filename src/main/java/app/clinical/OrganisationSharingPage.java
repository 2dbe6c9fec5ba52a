/*
 * Shows the settings for one organisation. Without a care episode it offers an opt-in toggle; with
 * one it offers data sharing and content subscription instead. When a toggle changes,
 * onFilterChanged compares the field's new value with the stored state and acts only on a real
 * change. Opt-in and sharing go through a confirmation dialog and then a background server
 * request, while subscription is written straight to a preference. updateView re-reads all three
 * values from stored state after dialogs close, after patient updates and after context changes,
 * which resets any toggle whose change was not saved.
 */
package app.clinical;

public class OrganisationSharingPage extends AbstractCompoundWidget implements Marker, FilterChangeListener,
    CompletionCallback {

    private Organisation organisation = null;

    /**
     * Null selects the opt-in layout; a non-null episode shows the share and subscribe toggles
     * instead.
     */
    private CareEpisode patient = null;

    /**
     * These fields hold the toggle values and can differ from stored state until a change is saved
     * or updateView re-reads it.
     */
    private boolean share = false;

    private boolean subscribe = false;

    private LabelledView shareButton = null;

    private LabelledView subscribeButton = null;

    private boolean optIn = false;

    private LabelledView optInButton = null;

    /**
     * Called only after a successful opt-in change, with the requested value.
     */
    private Consumer<Boolean> optInChangedListener = null;

    public OrganisationSharingPage(Screen p, Organisation org, CareEpisode pat) {
        super(p);
        organisation = org;
        patient = pat;
        initLayout();
    }

    private boolean readOptIn() {
        // Opt-in state is read from the user profile's partner list rather than from the
        // organisation.
        return AppState.getUserProfile().hasPartner(organisation);
    }

    private boolean readShare() {
        if (patient == null) {
            return false;
        } else {
            // Consent is looked up for this episode against the background patient; when a record
            // is found, its setting decides the result.
            SharingConsent sc = SharingConsent.findConsent(Session.getBackgroundPatient(), patient, 16L, true);
            if (sc != null) {
                return SharingConsent.isSharingEnabled(sc.getSetting());
            }
            // No consent record for this episode: sharing is allowed by default.
            return true;
        }
    }

    private boolean readSubscribe() {
        return organisation.isNotInGroup();
    }

    /**
     * Opt-in is refused locally when the organisation has a non-blank consent form that has
     * not been viewed. Everything else goes to the server on a background task. The listener is
     * told only on success, and it receives the requested value.
     */
    private void saveOptIn(final boolean _optIn) {

        String con = organisation.getConsentForm();
        if (_optIn && !StringUtils.isBlank(con) && !organisation.isConsentFormViewed()) {
            Dialogs.showLegacyLocalizedKeyed("You cannot opt-in to this organisation until you have viewed the "
                + "consent form.");
            // Rejection clears the field, and updateView then re-reads the stored value to redraw
            // the toggle.
            setOptIn(false);
            updateView();
            return;
        }

        BackgroundTasks.execute(new Provider<ServerResponse>() {
            @Override
            public ServerResponse get() {
                // The Provider builds and sends the request, and the Consumer below receives its
                // response.
                JoinPartnerGroupRequest j = new JoinPartnerGroupRequest(organisation, _optIn);
                return ApiClient.send(j);
            }
        }, new Consumer<ServerResponse>() {
            @Override
            public void accept(ServerResponse response) {

                String failureReason;
                boolean isSuccess;

                // A transport failure leaves a blank reason, which selects the generic "check you
                // are online" message; a refusal from the server shows the server's own reason.
                if (ServerResponse.isSuccessful(response)) {
                    JoinPartnerGroupRequest j = (JoinPartnerGroupRequest) response.getPayload();
                    isSuccess = j.isSuccess();
                    failureReason = j.getFailureReason();
                } else {
                    isSuccess = false;
                    failureReason = "";
                }

                // The view is refreshed from stored state before any dialog, whether or not the
                // change succeeded.
                updateView();

                if (!isSuccess) {
                    if (StringUtils.isBlank(failureReason)) {
                        Dialogs.showLegacyLocalizedKeyed("There was an error changing your opt-in status for this "
                            + "organisation. Please check you are online and try again.");
                    } else {
                        Dialogs.showLegacyDefault(failureReason);
                    }
                } else {
                    if (optInChangedListener != null) {
                        optInChangedListener.accept(_optIn);
                    }
                }
            }
        }, "PxSPatOrganisationSharingSettings.optIn()");
    }

    private void toggleOptIn() {
        if (optIn == readOptIn()) {
            // The setting has not been changed - we don't have to do anything.
            return;
        }
        // Turning on asks for agreement to the terms, and turning off shows the consequences
        // first; neither dialog saves anything until it is confirmed.
        if (optIn) {
            showOptInDialog();
        } else {
            // It is about to get switched off
            showOptOutDialog();
        }
    }

    private void updateView() {

        // With no organisation, the toggles keep their current visibility and values.
        if (organisation == null) {
            return;
        }

        boolean isEpisodic = patient != null;
        optInButton.setVisible(!isEpisodic);
        shareButton.setVisible(isEpisodic);
        subscribeButton.setVisible(isEpisodic);

        // The fields are refreshed before loadChoiceFromSource, so each toggle redraws from the
        // re-read value and any unsaved change is discarded.
        optIn = readOptIn();
        share = readShare();
        subscribe = readSubscribe();

        optInButton.loadChoiceFromSource();
        shareButton.loadChoiceFromSource();
        subscribeButton.loadChoiceFromSource();
    }

    private void saveShareSetting() {
        // Returns null on success or a translated message; the second callback shows a dialog only
        // for a non-blank message.
        BackgroundTasks.execute(new Provider<String>() {
            @Override
            public String get() {
                ServerResponse resp = ApiClient.send(new ChangePatientAppSharingConsentRequest(patient, share));
                if (!ServerResponse.isSuccessful(resp)) {
                    return Localizer.translateSimple("There was an error uploading the sharing preference. Please go "
                        + "online and try again.");
                }
                // Even after a successful request, a non-blank refresh error produces the same
                // upload error text.
                String err = RecordMessages.getRefreshErrorMessage();
                return StringUtils.isBlank(err) ? null : Localizer.translateSimple("There was an error uploading the " +
                    "sharing preference. Please go online and try again.");
            }
        }, new Consumer<String>() {
            @Override
            public void accept(String errMessage) {
                if (!StringUtils.isBlank(errMessage)) {
                    Dialogs.showLegacyDefault(errMessage);
                }
            }
        }, "PxSPatOrganisationSharingSettings.saveSharingSetting");
    }

    private void confirmShare() {

        // No dialog is shown when the toggle already matches the stored consent.
        if (share == readShare()) {
            return;
        }

        if (share) {
            showConfirmDialog("Enabling sharing will allow staff at this organisation to see data entered into the "
                + "app as part of your patient record. Are you sure you want to continue?");
        } else {
            showConfirmDialog("Disabling sharing will prevent staff at this organisation from seeing data entered "
                + "into the app as part of your patient record. Are you sure you want to continue?");
        }
    }

    private void showConfirmDialog(String msg) {
        // Yes saves the sharing choice; onStop refreshes the view from stored state.
        Dialogs.showLegacyFormattedAction(new Startable() {
            @Override
            public void onStart() {
                saveShareSetting();
            }

            @Override
            public void onStop() {
                updateView();
            }
        }, "", msg, new SmartList<>(), "Yes", "No", -1L);
    }

    private void toggleSubscribe() {
        if (subscribe == readSubscribe()) {
            return;
        }

        // Written directly, with no dialog or server call; the key is the episode organisation's
        // id, not the page's organisation field.
        Preference2.updateStringSet(46L, patient.getOrganisation().getUniqueId(),
            !subscribe);
    }

    /**
     * When the organisation has a consent form, a third button downloads it. saveOptIn still
     * rejects opt-in until the consent form has been viewed.
     */
    private void showOptInDialog() {
        if (!StringUtils.isBlank(organisation.getConsentForm())) {
            Dialogs.showLegacyFormattedEvent(new ButtonHandler() {
                @Override
                public void onStart() {
                    saveOptIn(true);
                }

                @Override
                public void onAction() {
                    // Downloading does not opt in: the user must still press Opt-In, and saveOptIn
                    // then checks isConsentFormViewed.
                    organisation.downloadConsentForm();
                    updateView();
                }

                @Override
                public void onStop() {
                    updateView();
                }
            }, "Opt-In", "By opting-in to this organisation's project you are agreeing to the terms & conditions " +
                "specified in the organisation's consent form.", new SmartList<>(), "Opt-In", "Cancel",
                "View Consent Form", -1L);
        } else {
            Dialogs.showLegacyFormattedAction(new Startable() {
                @Override
                public void onStart() {
                    saveOptIn(true);
                }

                @Override
                public void onStop() {
                    updateView();
                }
            }, "Opt-In", "By opting-in to this organisation's project you are agreeing to the terms & conditions " +
                "specified in the organisation's consent form.", new SmartList<>(), "Opt-In", "Cancel", -1L);
        }

    }

    private void showOptOutDialog() {
        Startable onConfirm = new Startable() {

            @Override
            public void onStart() {
                saveOptIn(false);
            }

            @Override
            public void onStop() {
                updateView();
            }
        };
        String msg = Localizer.formatObject("Opting out from this research organisation means that " +
            " you will no longer:\n" +
            " - receive notifications from the organisation;\n" +
            " - be able to view any clinical content published by the organisation.\n" +
            "\n" +
            "Any future data you enter into {0} will not be shared to the organisation.\n" +
            "If you want to make data you have already entered inaccessible to the organisation, please contact " +
            "them directly.", SessionManager.getVersion()
        );

        Dialogs.showLegacyActionDialog(onConfirm, Localizer.translateSimple("Opt-Out"), msg, Localizer.translateSimple("Opt-Out"), Localizer.translateSimple("Cancel"), -1L);
    }

    @Override
    public void onFilterChanged(DataConnectComponent o) {
        // Identity checks pick the toggle that changed; any other source is logged as
        // unrecognised.
        if (o == shareButton) {
            confirmShare();

        } else if (o == subscribeButton) {
            toggleSubscribe();

        } else if (o == optInButton) {
            toggleOptIn();

        } else {
            SourcePropertyBinder.logUnrecognised(o);
        }
    }

    /**
     * Replaces the context and re-reads everything, so switching between a null and a non-null
     * episode swaps which toggles are visible.
     */
    public void updateContext(Organisation org, CareEpisode pat) {
        organisation = org;
        patient = pat;
        updateView();
    }

    public boolean getOptIn() {
        return optIn;
    }

    public boolean getShare() {
        return share;
    }

    public boolean getSubscribe() {
        return subscribe;
    }

    @Override
    protected ActionContainer createLayout(Screen p) {
        LayoutContainer panel = p.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        // Each property name links a toggle to the matching getter and setter below.
        optInButton = p.createLabelTx("Opt-In");
        optInButton.setSourceProperty("OptIn");
        panel.addChild(optInButton);

        shareButton = p.createLabelTx("Share data to this organisation");
        shareButton.setSourceProperty("Share");
        panel.addChild(shareButton);

        subscribeButton = p.createLabelTx("Subscribe to content from this organisation");
        subscribeButton.setSourceProperty("Subscribe");
        panel.addChild(subscribeButton);

        return panel;
    }

    @Override
    public void init() {
        super.init();
        // The listeners added in init are removed in uninit, so the two methods must be changed
        // together.
        optInButton.addDataListener(this);
        shareButton.addDataListener(this);
        subscribeButton.addDataListener(this);
        // Patient updates arrive through onCompleted, which refreshes the view.
        PatientUpdateListener.getInstance().addListener(this);
        updateView();
    }

    @Override
    public void onCompleted() {
        updateView();
    }

    @Override
    public void uninit() {
        super.uninit();
        optInButton.removeDataListener(this);
        shareButton.removeDataListener(this);
        subscribeButton.removeDataListener(this);
        PatientUpdateListener.getInstance().removeListener(this);
    }

    /**
     * These setters change only the field; nothing is saved until onFilterChanged acts on the
     * change.
     */
    public void setOptIn(boolean _optIn) {
        optIn = _optIn;
    }

    public void setOptInChangedListener(Consumer<Boolean> optInChangedListener) {
        this.optInChangedListener = optInChangedListener;
    }

    public void setShare(boolean _share) {
        share = _share;
    }

    public void setSubscribe(boolean _subscribe) {
        subscribe = _subscribe;
    }
}
