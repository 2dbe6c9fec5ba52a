package app.clinical;

public class FluidObservationDialog extends Screen implements FilterChangeListener {
    private long fluidMls = 0;
    private boolean estimated = false;
    private String text = "";
    /**
     * Fluid observation being created/amended
     */
    private PendingSpecialty observation = null;
    /**
     * Callback for the fluid observation being applied
     */
    private Consumer<PendingSpecialty> callback = null;

    LabelledView estimateCheckbox = null;
    LongEditApi fluidMlsField = null;

    /**
     * @param observation Model representing the observation being created/amended
     */
    public FluidObservationDialog(PendingSpecialty observation, Consumer<PendingSpecialty> callback) {
        setTitleFormatted("Record Fluid Observation");
        this.observation = observation;
        this.callback = callback;

        // The fluid amount is held in the observation's timestamp and the estimate flag in its
        // dirty flag. applyAndClose writes both back to the same places.
        fluidMls = observation.getTimestamp();
        if (this.fluidMls == 0) {
            // 0 means no amount recorded. Long.MAX_VALUE marks the amount as empty while editing,
            // and applyAndClose turns it back into 0.
            fluidMls = Long.MAX_VALUE;
        }
        estimated = observation.isDirty();
        text = observation.getText();
    }

    public static void show(PendingSpecialty pending, Consumer<PendingSpecialty> callback) {
        ScreenRouter.openScreen(new FluidObservationDialog(pending, callback));
    }

    /**
     * Prepares the observation and calls back
     */
    private void applyAndClose() {

        // Set the fields based on what the user has entered
        if (getFluidMlsAbs() == Long.MAX_VALUE) {
            observation.setTimestamp(0);
        } else {
            observation.setTimestamp(fluidMls);
        }
        observation.setDirty(estimated);
        observation.setText(text);

        // Callback
        if (callback != null) {
            callback.accept(observation);
        }
        popOrFinish();
    }

    /**
     * Refreshes the screen state when the fluid amount changes.
     *
     * @param dci Data controller for the property (normally)
     */
    @Override
    public void onFilterChanged(DataConnectComponent dci) {
        if (dci == fluidMlsField) {
            refreshState();
        } else {
            Logger.logWarning("Unexpected dci: " + dci);
        }
    }

    @Override
    public void hideFabButton() {
        super.hideFabButton();
        // The listener is added here and removed in showFabButton, so the two must stay paired.
        fluidMlsField.addDataListener(this);
        refreshState();
    }

    @Override
    public void showFabButton() {
        super.showFabButton();
        fluidMlsField.removeDataListener(this);
    }

    public boolean getEstimated() {
        return estimated;
    }

    public long getFluidMls() {
        return fluidMls;
    }

    public long getFluidMlsAbs() {
        // Uses the absolute value so that amounts stored as negatives display as positive. The
        // empty marker Long.MAX_VALUE stays unchanged.
        return Math.abs(fluidMls);
    }

    public String getText() {
        return text;
    }

    @Override
    protected boolean isValid() {
        return super.isValid();
    }

    /**
     * Refreshes the state of the editable fields. To be called after setting values on the object. This refreshes this
     * screen (by disabling/enabling fields) and then refreshes the component after.
     */
    public void refreshState() {
        boolean isFluidMlsValid = getFluidMlsAbs() != Long.MAX_VALUE;
        // Estimate can only be ticked while an amount is entered, and clearing the amount also
        // clears the flag.
        estimateCheckbox.setPxEnabled(isFluidMlsValid);
        if (!isFluidMlsValid) {

            // Clear down if settings should not be applied
            estimated = false;
        }
        estimateCheckbox.loadChoiceFromSource();
    }

    @Override
    public boolean handleUnknownAction(String actionCommand) {
        if (actionCommand.equals("Presets")) {
            SmartList<KeyValueItem<FluidVolume, String>> presets = KeyValueItem.fromItems(FluidBalanceEntry.getPresetsForPrunitChoice(observation.getSpecialty()));
            if (SmartList.isEmpty(presets)) {
                Dialogs.showLocalized("No presets have been configured.");
            } else {
                AppFacade.getController().pickFromList("Presets", presets, new Consumer<FluidVolume>() {
                    @Override
                    public void accept(FluidVolume value) {
                        if (value != null) {
                            setFluidMlsAbs(value.getVolume());
                            // A chosen preset sets both the amount, using the sign rule in
                            // setFluidMlsAbs, and the estimate flag from isPrimary.
                            estimated = value.isPrimary();
                            refreshPlatform();
                            refreshState();
                        }
                    }
                });
            }
        } else if (actionCommand.equals("Ok")) {
            // Apply the observation - title bar button pressed
            if (isValid()) {
                applyAndClose();
            }
        } else {
            // Commands other than Presets and Ok fall through to the base handler.
            return super.onButtonPressed(actionCommand);
        }

        return true;
    }

    public void setEstimated(boolean estimated) {
        this.estimated = estimated;
    }

    public void setFluidMls(long fluidMls) {
        this.fluidMls = fluidMls;
    }

    /**
     * Sets the fluid mls so it is shown as the given absolute value
     */
    public void setFluidMlsAbs(long fluidMlsAbs) {
        // Code 328 stores the amount as a negative value
        if (LongUtil.parseLongOrDefault(observation.getSpecialty().getType(), -1) == 328L) {
            // For example, with code '328' a value of 250 is stored as -250. A code that is not a
            // number parses to -1 and keeps the value positive.
            setFluidMls(-fluidMlsAbs);
        } else {
            setFluidMls(fluidMlsAbs);
        }
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    protected ViewItem createLayout() {
        LayoutContainer panel = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        StyledText header = createTextLines(observation.getSpecialtyName(), 0);
        header.setStyle(StyledText.TextStyle.HEADING);
        panel.addChild(header);

        LayoutContainer row = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        panel.addChild(row);
        row.setStretchColumn(1);

        // Exact amount of fluid
        fluidMlsField = createIntegerInputTx("Fluid (ml)");
        fluidMlsField.setMinimum(0);
        fluidMlsField.setMaximum(999999L);
        fluidMlsField.setSourceProperty("FluidMlsAbs");
        row.addChild(fluidMlsField);

        // Estimation checkbox
        estimateCheckbox = createFormattedLabel("Estimate");
        estimateCheckbox.setSourceProperty("Estimated");
        row.addChild(estimateCheckbox);

        // Notes
        TextInputField notes = createToggleTx(true, "Notes");
        notes.setMaximumLength(500);
        notes.setSourceProperty("Text");
        panel.addChild(notes);

        TextDisplayable presets = createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Presets");
        panel.addChild(presets);

        setFloatingActionButtonTx("Ok");
        return panel;

    }
}
