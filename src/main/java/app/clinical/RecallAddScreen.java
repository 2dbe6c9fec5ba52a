package app.clinical;

/**
 * Screen to add a new Recall.
 */
public class RecallAddScreen
        extends Screen
        implements FilterChangeListener
{
    private String                                      recallTypeId                  = "";
    private DateTime                                    recallDate                    = DateTime.empty();
    private String                                      notes                         = "";
    private FormField                                   recallTypeInput               = null;
    private DatePicker2                                 recallDateInput               = null;
    private TextInputField                              notesInput                    = null;

    /**
     * Create a new RecallAddScreen.
     */
    public RecallAddScreen()
    {
        super();
        setTitleFormatted("Add Recall");
    }

    /**
     * Save the Recall.
     */
    private void saveRecall()
    {
        // The recall, its optional note and the save all use the active patient's event.
        Patient          node     = Session.getActivePatient();
        Event       event    = node.getEvent();
        CallRecall       recall   = CallRecall.createRecall(event, recallTypeId, recallDate);
        node.getCallRecalls().add(recall);
        
        // A consultation note is created only when notes were entered. An empty notes field
        // creates no note.
        if(!StringUtils.isEmpty(notes))
        {
            ConsultationNote.create(notes, recall, event);
        }
        
        // The screen closes only from the save callback, so it stays open until savePatient calls
        // back.
        Session.savePatientThen(node, true, new Runnable() {     
            @Override
            public void run()
            {
                popOrFinish();
            }});
    }
    
    /**
     * Refresh the Recall Date property based on the selected Recall Type and it's Call Recall Subscription.
     */
    private void refreshRecallDate()
    {
        // Clearing the recall type also clears the date, so the date never refers to a type that
        // is no longer chosen.
        if(StringUtils.isBlank(recallTypeId))
        {
            recallDate = DateTime.empty();
        }
        else
        {
            CallRecallTypeSubscription  subscription    = CallRecallTypeSubscription.listAll().get(recallTypeId);
            // Without a subscription, or with an interval of -1, there is no recommended date and
            // the field is left empty for the user to fill in.
            if(subscription == null || subscription.getDefaultPeriod() == -1)
            {
                recallDate   = DateTime.empty();
            }
            else
            {
                DateTime    referenceDate   = DateTime.now();
                recallDate = referenceDate;
                subscription.applyDefaultPeriod(referenceDate);
            }
        }
        
        // The picker is bound to RecallDate, so it must be refreshed to show the value set above.
        recallDateInput.loadChoiceFromSource();
    }
    
    @Override
    public void onFilterChanged( DataConnectComponent updatedComponent )
    {
        if(updatedComponent == recallTypeInput)
        {
            refreshRecallDate();
        }
        else
        {
            Logger.logWarning("Unexpected dci ["+updatedComponent+"]");
        }
    }
    
    @Override
    public void hideFabButton()
    {
        // The change listener is added here and removed in showFabButton. Keep the two paired so
        // updates are not delivered twice or after the screen is left.
        super.hideFabButton();
        
        recallTypeInput.addDataListener(this);
    }

    @Override
    public void showFabButton()
    {
        super.showFabButton();

        recallTypeInput.removeDataListener(this);
    }
    
    /**
     * Return the value of the notes property.
     *
     * @return The value of the notes property. 
     */
    public String getNotes()
    {
        return notes;
    }

    /**
     * Return the value of the recallDate property.
     *
     * @return The value of the recallDate property. 
     */
    public DateTime getRecallDate()
    {
        return recallDate;
    }

    /**
     * Return the value of the recallTypeId property.
     *
     * @return The value of the recallTypeId property. 
     */
    public String getRecallTypeId()
    {
        return recallTypeId;
    }

    @Override
    public boolean handleUnknownAction(String identifier)
    {
        // Save is always reported as handled, even when validation fails, so the action is not
        // passed on to the parent screen.
        if(identifier.equals("Save"))
        {
            if(validateLayout())
            {
                saveRecall();
            }
            
            return true;
        }
        
        return super.handleUnknownAction(identifier);
    }

    /**
     * Set the value of the notes property.
     *
     * @param notes The new value of the notes property. 
     */
    public void setNotes( String notes )
    {
        this.notes = notes;
    }

    /**
     * Set the value of the recallDate property.
     *
     * @param recallDate The new value of the recallDate property. 
     */
    public void setRecallDate( DateTime recallDate )
    {
        this.recallDate = recallDate;
    }

    /**
     * Set the value of the recallTypeId property.
     *
     * @param recallTypeId The new value of the recallTypeId property. 
     */
    public void setRecallTypeId( String recallTypeId )
    {
        this.recallTypeId = recallTypeId;
    }

    /**
     * Create the layout of the Screen.
     *
     * @return The layout of the Screen.
     */
    @Override
    protected ViewItem createLayout()
    {
        LayoutContainer     inputs     = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        
        recallTypeInput = createSwitchTx("Recall Type", true);
        recallTypeInput.setListData(CallRecallType.buildOptions(true));
        // This name must match the getRecallTypeId/setRecallTypeId accessors. The same applies to
        // RecallDate and Notes below.
        recallTypeInput.setSourceProperty("RecallTypeId");
        recallTypeInput.setMandatory(true);
        
        inputs.addChild(recallTypeInput);
        
        recallDateInput = createDatePickerTx(DatePicker2.PickerMode.DATE, "Recall Date");
        recallDateInput.setSourceProperty("RecallDate");
        recallDateInput.setMandatory(true);
        recallDateInput.setAllowFuture(true);
        // Only today or later dates are accepted for a recall.
        recallDateInput.setAllowPast(false);
        
        inputs.addChild(recallDateInput);
        
        notesInput = createToggleTx(true, "Notes");
        notesInput.setSourceProperty("Notes");
        // Notes longer than 6000 characters cannot be entered.
        notesInput.setMaximumLength(6000);
        
        inputs.addChild(notesInput);
        
        showSnackbarTx("Save", "fab_save");
        
        return( inputs );
    }
    
}
