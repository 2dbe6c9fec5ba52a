/*
 * Base widget for a coded entry that holds an event time and free-text notes. It lays out a title
 * above the entry's own view, followed by optional notes buttons. Subclasses supply getValueText
 * and may override findObservation, so that handleObservation can reload the widget and report an
 * externally recorded reading. The notes button is created disabled in buildLayoutWithTitle, and
 * setHidden and addIfMatches later sync it through updateNotesButton.
 */
package app.clinical;

public abstract class ObservationWidget<T extends CodedEntry> extends EntityWidget<T> implements SelectionListener
{
  private DateTime dtEvent = null;
  private String notes = "";
  private IconWidget notesButton = null;

  public ObservationWidget(T item)
  {
    super(item);
  }

  /**
   * The flag disables the underlying widget rather than hiding it: true makes the entry read-only,
   * and the notes button then follows isEditable.
   */
  @Override
  public void setHidden(boolean readOnly)
  {
    getWidget().setPxEnabled(!readOnly);
    updateNotesButton();
    refreshWidget();
  }

  @Override
  public void addIfMatches(EntityWidget item, SmartList<EntityWidget> selection)
  {
    super.addIfMatches(item, selection);
    if (item == this)
    {
      updateNotesButton();
    }
  }

  public DateTime getDtEvent()
  {
    return dtEvent;
  }

  public String getNotes()
  {
    return notes;
  }

  /**
   * The prompt shows the label, a blank line and the current value. The dialog starts from the
   * existing notes, and the entered text is stored with setNotes.
   */
  public void showNotesDialog()
  {
    final String prompt = StringBuilders.concat(getEntity().getLabel(), "\r\n\r\n", Localizer.formatObject("Current value: {0}", getValueText()));
    StringEntryDialog.showEntry(Localizer.translateSimple("Notes"), prompt, "Notes", "", getNotes(), 6000, new Consumer<String>()
    {
      @Override
      public void accept(String value)
      {
        setNotes(value);
      }
    });
  }

  protected final ViewItem buildLayout(Screen s, ViewItem itemForLayout)
  {
    return buildLayoutWithTitle(s, itemForLayout, getEntity().getLabel());
  }

  protected final ViewItem buildLayoutWithTitle(Screen s, ViewItem itemForLayout, String label)
  {
    final LayoutContainer panel = s.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

    final AdapterWidget lblTitle = s.createHtmlWidgetWithHint(label);
    lblTitle.setTextIsSelectable(false);
    panel.addChild(lblTitle);

    final LayoutContainer widgets = s.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
    widgets.setStretchColumn(1);

    widgets.addChild(itemForLayout);

    // The notes button exists only for entries with this flag in the clinical app. It starts
    // disabled and is enabled later by updateNotesButton. The code id in the action command tells
    // the handler which entry it belongs to.
    if (getEntity().allowsNotes() && AppState.isPatientApp() == false)
    {
      final Long ctv3Id = getEntity().getSequenceNumber();
      notesButton = s.createImageButton("template_notes", IconWidget.IconSize.MEDIUM, IconWidget.IconColour.PRIMARY);
      notesButton.setActionCommand("AddNotes_" + ctv3Id);
      notesButton.setPxEnabled(false);
      widgets.addChild(notesButton);
    }

    // A second button, for preset notes, appears only for a Ctv3Notes entry with at least one
    // preset. It is enabled at once and tagged with the same sequence number.
    if (getEntity() instanceof Ctv3Notes)
    {
      Ctv3Notes ctv3Notes = ((Ctv3Notes) getEntity());
      if (!SmartList.isNullOrEmpty(ctv3Notes.getPresets()))
      {
        final Long ctv3Id = getEntity().getSequenceNumber();
        IconWidget addNotesButton = s.createImageButton("template_add_notes", IconWidget.IconSize.MEDIUM, IconWidget.IconColour.PRIMARY);
        addNotesButton.setActionCommand("ViewPresetNotes_" + ctv3Id);
        widgets.addChild(addNotesButton);
      }
    }
    panel.addChild(widgets);
    return panel;
  }

  protected abstract String getValueText();

  protected boolean isMandatory()
  {
    return getEntity().isMandatory();
  }

  protected VitalObservation findObservation(final SmartList<VitalObservation> allObs)
  {
    // Default implementation does nothing
    return null;
  }

  /**
   * Does nothing when no observation is found. Otherwise the widget reloads before the message is
   * shown, and an unset performed time switches to the wording without a date.
   */
  public final void handleObservation(final SmartList<VitalObservation> allObs)
  {

    final VitalObservation o = findObservation(allObs);
    if (o != null)
    {
      refreshWidget();

      final DateTime dt = o.getDateTime();
      if (DateTime.isUnset(dt))
      {
        //Log a warning and inform the user
        Logger.logWarning("Found VitalObservation with no DtPerformed. " + o.toRecord(false).getPathOf());
        showMessage(Localizer.formatObject("An observation with value {0} was recorded via an external device", getValueText()));
      }
      else
      {
        showMessage(Localizer.formatTwoObjects("An observation with value {0} was recorded on {1} via an external device", getValueText(), dt));
      }
    }
  }

  protected void refreshWidget()
  {
    Screen.reloadWidgets(getWidget());
  }

  /**
   * Subclasses override this to show the message; this version only logs the call as invalid.
   */
  protected void showMessage(String localizedString)
  {
    Logger.logInvalidMethod();
  }

  public void setDtEvent(DateTime dtEvent)
  {
    this.dtEvent = dtEvent;
  }

  public void setNotes(String notes)
  {
    this.notes = notes;
  }

  /**
   * Does nothing when buildLayoutWithTitle created no notes button, as in the patient app.
   */
  public void updateNotesButton()
  {
    if (notesButton != null)
    {
      notesButton.setPxEnabled(isEditable());
    }
  }
}
