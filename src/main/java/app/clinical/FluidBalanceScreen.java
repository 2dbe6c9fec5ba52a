package app.clinical;

import app.clinical.StyledText.TextStyle;
import app.clinical.LayoutContainer.Orientation;
import app.clinical.TextDisplayable.Emphasis;
import java.util.ArrayList;

/**
 * The fluid balance entry screen.
 */
public class FluidBalanceScreen extends Screen implements FilterChangeListener {

  /**
   * True by default. The FAB then reads "Done" and saving opens the observation scheduler instead
   * of leaving.
   */
  private boolean scheduleNextObsAfterSave = true;
  /**
   * Holds one pending specialty per list choice, across all sections.
   */
  private MultiValueMap<PrunitChoice, PendingSpecialty> obsByItem = new MultiValueMap<PrunitChoice, PendingSpecialty>();
  private ScheduledObsAction scheduledAction = null;
  private LabelledView scheduleButton = null;
  private CompositeReadingEntry weightField = null;

  /**
   * Create a fluid balance screen.
   * @param action An action (if any) to schedule the next observation.
   */
  public FluidBalanceScreen(ScheduledObsAction action) {
    this.scheduledAction = action;
    this.setTitleFormatted("Record Fluids");
  }

  private void addObsSection(LayoutContainer container, long listId) {
    // Get the options in the list.
    SmartList<PrunitChoice> choices = PrunitChoice.queryChoices(Long.toString(listId), true);

    // Are there any options?
    if (SmartList.isNullOrEmpty(choices)) {
      StyledText label = this.createBodyLabelTx("No configured list options have been set up");
      label.setStyle(TextStyle.BODY_GREY);
      container.addChild(label);
    }
    else {
      // Add an entry panel for each item.
      for (int i = 0; i < choices.size(); ++i) {
        // Get the item and specialty.
        PrunitChoice item = choices.get(i);
        // An existing specialty is reused, so rebuilding the layout keeps values already entered
        // instead of resetting them.
        PendingSpecialty specialty = this.obsByItem.get(item);
        if (specialty == null) {
          specialty = new PendingSpecialty(item);
          this.obsByItem.put(item, specialty);
        }

        // Create the entry widget.
        FluidBalanceEntryPanel itemEntryPanel = new FluidBalanceEntryPanel(this);
        itemEntryPanel.showEntry(specialty);
        container.addChild(itemEntryPanel);
      }
    }
  }

  private void saveRecord() {
    // Get the active session.
    Patient session = Session.getActivePatient();
    Event event = session.getCurrentEventOrCreate();
    ArrayList<FluidBalanceEntry> entries = session.getFluidBalanceEntries();

    // Add the fluid balance entries.
    ArrayList<PendingSpecialty> specialities = this.obsByItem.valueList();
    for (int i = 0; i < specialities.size(); ++i) {
      PendingSpecialty specialty = specialities.get(i);
      // Untouched items add no entries. Only specialties with changes are saved.
      if (specialty.hasChanges()) {
        FluidBalanceEntry entry = FluidBalanceEntry.createFromChoice(specialty.getSpecialty(), event);
        entries.add(entry);
        entry.setQuantityMillilitres(specialty.getTimestamp());
        entry.setEstimated(specialty.isDirty());

        // Is there an 'other' item description?
        String otherText = specialty.getText();
        // A note is attached only when the item has free text.
        if (!StringUtils.isNullOrEmpty(otherText)) {
          ConsultationNote.create(otherText, entry, event);
        }
      }
    }

    // Did we have a weight reading?
    if (this.weightField != null && this.weightField.hasReading()) {
      this.weightField.saveChildren(session, event);
    }

    // The scheduler opens only with the flag true and an action supplied; the constructor also
    // accepts null, and the screen then leaves.
    if (this.scheduleNextObsAfterSave && this.scheduledAction != null) {
      // Open the observation scheduler screen for this patient.
      PxIdentifier screenId = this.scheduledAction.getActionToPerform();
      DateTime scheduledDate = DateTime.createDefault();
      scheduledDate.adjustBy((int)this.scheduledAction.getTableId());
      long taskListId = this.scheduledAction.getTableId();
      String regimeId = "";
      String executedText = this.scheduledAction.getActionDescription();
      Screen nextScreen = new ScheduleObsScreen(screenId, scheduledDate, taskListId, regimeId, executedText, null, null, this.scheduledAction);
      ScreenRouter.showScreen(nextScreen);
    }
    else {
      // Leave.
      this.popOrFinish();
    }
  }

  @Override
  public void onFilterChanged(DataConnectComponent sender) {
    if (sender == this.scheduleButton) {
      // Change the FAB button text.
      this.updateFabButton();
    }
    else {
      SourcePropertyBinder.logUnrecognised(sender);
    }
  }

  @Override
  public void hideFabButton() {
    super.hideFabButton();
    this.scheduleButton.addDataListener(this);
  }

  @Override
  public boolean canRefresh() {
    boolean shouldConfirm = false;

    // Any changes to the observations?
    ArrayList<PendingSpecialty> specialities = this.obsByItem.valueList();
    for (int i = 0; i < specialities.size(); ++i) {
      PendingSpecialty specialty = specialities.get(i);
      // The |= keeps any earlier true while every item is still visited.
      shouldConfirm |= specialty.hasChanges();
    }

    // Any changes to the weight?
    if (this.weightField != null && this.weightField.hasReading()) {
      shouldConfirm = true;
    }

    // Do we need to check with the user?
    if (shouldConfirm) {
      // Confirm with the user before discarding changes.
      Startable onConfirm = new Startable() {
        @Override
        public void onStart() {
          // Leave.
          FluidBalanceScreen.this.popOrFinish();
        }

        @Override
        public void onStop() {
        }
      };
      String question = "Going back will discard any unsaved data. Are you sure you want to continue?";
      // Answering yes pops the screen through onConfirm. Returning false below keeps the screen in
      // place while the question is open.
      Dialogs.showYesNoAction(onConfirm, question, null);
    }

    // True only when there is nothing to lose.
    return !shouldConfirm;
  }

  @Override
  public void showFabButton() {
    super.showFabButton();
    this.scheduleButton.removeDataListener(this);
  }

  public boolean getScheduleNextObsAfterSave() {
    return this.scheduleNextObsAfterSave;
  }

  @Override
  protected SmartList<MenuEntry> getToolbarButtonsImpl() {
    SmartList<MenuEntry> buttons = super.getToolbarButtonsImpl();
    buttons.add(MenuEntry.createFromName("", "Event details", MenuEntry.Visibility.OVERFLOW_ONLY, false));
    return buttons;
  }

  /**
   * Updates the FAB button text based on whether we are scheduling next observations.
   */
  public void updateFabButton() {
    // Both "Save" and "Done" route to saveRecord in handleUnknownAction.
    if (!this.scheduleNextObsAfterSave) {
      this.showSnackbarTx("Save", "fab_save");
    }
    else {
      this.setFloatingActionButtonTx("Done");
    }
  }

  @Override
  public boolean handleUnknownAction(String command) {
    if (command.equals("View Chart")) {
      // View the charted results.
      ObservationsScreen.openObservations(new PxIdentifier("", "FluidBalanceEntry"), this.getPatientId(), false, false);
    }
    else if (command.equals("Save") || command.equals("Done")) {
      // Save the entered observations.
      this.saveRecord();
    }
    else if (command.equals("Event details")) {
      // View and edit the current event details.
      EventDetailsScreen.open();
    }
    else {
      // Defer to the default implementation.
      return super.onButtonPressed(command);
    }

    return true;
  }

  public void setScheduleNextObsAfterSave(boolean scheduleNextObsAfterSave) {
    this.scheduleNextObsAfterSave = scheduleNextObsAfterSave;
  }

  @Override
  public ViewItem createLayout() {
    // Build the overall UI layout.
    LayoutContainer container = this.createHorizontalPanel(Orientation.VERTICAL);

    //
    // The view chart button.
    //
    container.addChild(this.createButtonTx(Emphasis.MEDIUM_EMPHASIS, "View Chart"));


    //
    // The schedule next observations toggle.
    //
    this.scheduleButton = this.createFormattedLabel("Schedule next fluid balance observations following this assessment");
    // This name matches the getScheduleNextObsAfterSave/setScheduleNextObsAfterSave pair on this
    // screen.
    this.scheduleButton.setSourceProperty("ScheduleNextObsAfterSave");
    container.addChild(this.scheduleButton);


    //
    // Input fluids.
    //
    container.addChild(this.createBodyLabelTx("Inputs")).setStyle(TextStyle.HEADING);
    // Each section loads its choices by list id. An empty list shows a grey placeholder instead of
    // entry panels.
    this.addObsSection(container, 327);


    //
    // Output fluids.
    //
    container.addChild(this.createBodyLabelTx("Outputs")).setStyle(TextStyle.HEADING);
    this.addObsSection(container, 328);


    //
    // Offered fluids.
    //
    if (FluidBalanceEntry.hasIncomingPresets()) {
      container.addChild(this.createBodyLabelTx("Offered")).setStyle(TextStyle.HEADING);
      this.addObsSection(container, 338);
    }


    //
    // Weight reading.
    //
    ReadCode weightCode = CodeMapping.getMapping("WEIGHT_ON_EXAM");
    // Without a mapped weight code no field is made, and both saving and the discard check skip
    // weight.
    if (!ReadCode.isNullOrMissing(weightCode)) {
      container.addChild(this.createBodyLabelTx("Weight")).setStyle(TextStyle.HEADING);
      this.weightField = new CompositeReadingEntry(this, weightCode);
      container.addChild(this.weightField);
    }

    // Runs after the toggle exists, so the FAB label matches the current flag.
    this.updateFabButton();

    return container;
  }

}
