/*
 * Shows the medications about to be requested from one organisation, with per-drug notes widgets
 * and a free-text notes field, and submits when the Complete action fires. createLayout builds the
 * explanation, contact details, one widget per medication and the notes field shaped by the
 * organisation's settings. submitRequest sends the request in the background; its consumer either
 * shows a message or stores the success text, tells the optional listener and pops the screen.
 * getRunnableToRunAfterFinishScreen then shows the stored text once the screen has finished.
 */
package app.clinical;

import java.util.ArrayList;

public class MedicationRequestPage extends Screen {

    
    /**
     * Must be non-null: addNotesField and createLayout read its settings directly.
     */
    private Organisation organisation = null;
    
    /**
     * May be null, as openForSingleItem passes; it is called only on the success path of
     * submitRequest.
     */
    private MedicationRequestBundle requestListener = null;

    // the medications to request 

    private SmartList<PrescriptionRequestWrapper> medications = null;
    
    /** Free text the user can add to describe their request */
    private String customRequestText = "";
    
    /**
     * Empty until a request succeeds; the after-finish runnable is made only when this is not
     * blank.
     */
    private String confirmationMessage = "";


    //::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // constructor

    public MedicationRequestPage( SmartList<PrescriptionRequestWrapper> medications,
            Organisation organisation, MedicationRequestBundle requestListener ) {
        
        this.medications = medications;
        this.organisation = organisation;
 
        this.requestListener = requestListener;
        
        this.setTitleFormatted("New Request");
    }
    
    //::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // private methods

    /**
     * Builds a message to display to the user after a request result
     * has been received. A list is added listing the drugs that 
     * were in error.
     */

    private String buildRequestSummary(PrescriptionRequest request) {
        
        // Starts from the server's user message and appends one drug name per error GUID, each
        // prefixed with StringUtils.SEPARATOR and joined by commas. For example two GUIDs, the
        // second without a template, give message + SEPARATOR + name + ", " + SEPARATOR + "Unknown
        // drug".
        String result = request.getUserMessage();
        ArrayList list = request.getErrorGuids();
        int size = list.size();
        
        for (int count=0 ; count<size ; count++) {
            // With no background patient that GUID adds nothing at all.
            Patient patient = Session.getBackgroundPatient();
            if (patient != null) {
                DrugTemplate drugTemplate = patient.findDrugTemplate((String)list.get(count));
                String name = drugTemplate != null ? drugTemplate.getName() : "Unknown drug";

                if (count > 0) {
                    result += ", ";
                }
                
                result += StringUtils.SEPARATOR + name;
            }
        }
        
        return result;
    }
    
    //::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // public methods
    
    /**
     * Opens the page for the given medications
     */
    
    public static void open(SmartList<PrescriptionRequestWrapper> medications, Organisation organisation,
            MedicationRequestBundle requestListener) {
                            
        MedicationRequestPage screen = new MedicationRequestPage(medications, organisation, 
                requestListener);
            
        ScreenRouter.openScreen(screen);
    }
    
    
    /**
     * Opens a page prompting the user to make a request for
     * a prescription for a single item.
     */
    
    public static void openForSingleItem(Drug drug) {

        // find the owning organisation

        Organisation organisation = drug.getOwningOrganisation();
        
        // open the page

        MedicationRequestPage.open(SmartList.singleton(new PrescriptionRequestWrapper(drug)), organisation, null);
    }
    
    // validates the page and submits the request in the background
    
    private void submitRequest() {
    
        if (!isValid()) {
            return;
        }
        
        // Built from the free text, medication list and organisation as they stand when Complete
        // is pressed.
        final PrescriptionRequest request = new PrescriptionRequest(customRequestText, medications, organisation);
        Provider<String> procedure = new Provider<String>()
        {
            public String get()
            {
                // Only a failed send produces the fixed error text; a successful send returns the
                // summary, which can also be non-blank.
                boolean success = ServerResponse.isSuccessful(ApiClient.send(request));
                if(!success)
                {
                    return Localizer.translateSimple("There was an error submitting the request.");
                }
                else
                {
                    return buildRequestSummary(request);
                }
            }
        };
        Consumer<String> consumer = new Consumer<String>()
        {
            public void accept(String message)
            {
                // A blank message is the only route to success handling: any non-blank text,
                // whether the send error or a summary with a user message or drug names, is shown
                // in a dialog and the page stays open.
                if(StringUtils.isNotBlank(message))
                {
                    Dialogs.showLegacyDefault(message);
                }
                else
                {
                    // Stored before the pop so the after-finish runnable can show it.
                    confirmationMessage = request.getSuccessText();
                    if(requestListener != null)
                    {
                        requestListener.addMedicationEvents(customRequestText, medications, organisation);
                    }
                    ScreenRouter.popScreen();
                }
            }
        };
        BackgroundTasks.execute(procedure, consumer, "Requesting Medication");
    }

    //::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // reflection methods

 
    public String getCustomRequestText() {
        return customRequestText;
    }

    //::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // livecycle methods
    
    @Override
    public Runnable getRunnableToRunAfterFinishScreen() {
    	// Shows the stored success text after the screen finishes; otherwise the base behaviour
    	// applies.
    	if (StringUtils.isNotBlank(confirmationMessage)) {
    		return new Runnable() {
    			@Override
				public void run() {
					Dialogs.showShortOrLong(confirmationMessage);
				}
    		};
    	}
    	
    	return super.getRunnableToRunAfterFinishScreen();
    }


    //::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // toolbar methods
    
    @Override
    public boolean handleUnknownAction(String actionId) {
        
        // Complete is the id given to the snackbar in createLayout.
        if (actionId.equals("Complete")) {
            submitRequest();
            return true;
        }
        
        return false;
    }    
    //::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // page layout methods
    
    
    public void setCustomRequestText(String value) {
        this.customRequestText = value;
    }

    public void addNotesField(LayoutContainer panel) {
 
        DetailsSectionPanel spacer = new DetailsSectionPanel(this);
        
        // These settings decide the title text and, further down, whether the field appears and
        // whether it is mandatory.
        OrgSettings orgSettings = this.organisation.getSpineSettings();
        
        // set up the title
        
        if (orgSettings.isMedReqCustom()) {
            spacer.setDetailsTitle(Localizer.translateSimple(
            "You can use this field to create a custom medication request using free text."));
        } else {
            spacer.setDetailsTitle(Localizer.translateSimple(
            "You can use this field to add notes to your request."));
        }

        spacer.setDetailsFooter("patientrecord_notes");
        
        // make an entry field

        final TextInputField field = 
            this.createToggleTx(true, "Medication request notes");
        
        // The property name matches getCustomRequestText and setCustomRequestText, which hold the
        // text sent in the request.
        field.setSourceProperty("CustomRequestText");
        
        field.setMaximumLength(500);
        
        // 0 leaves the notes field off the page, 1 makes the notes
        // optional and 2 makes them mandatory
        
        int value = orgSettings.getMedReqReasonRequired();

        // Returning here leaves out both the field and its section panel.
        if (value == 0) {
            return;
            
        } else if (value == 1) {
            
            field.setMandatory(false);
            
        } else if (value == 2) {

            field.setMandatory(true);
            
        } else {
            // Any other value is logged and the field is still added, with its mandatory state
            // left at the default.
            Logger.logWarning(
                "Unexpected medicationRequestReasonRequired [" + value + "]");
        }
        
        spacer.addItem(field);
        
        panel.addChild(spacer);
    }

    public ViewItem createLayout() 
    {
        
        LayoutContainer.Orientation vertical = LayoutContainer.Orientation.VERTICAL;
        
        LayoutContainer panel = this.createHorizontalPanel(vertical);
        panel.setPadding(Spacing.SMALL, Spacing.SMALL, Spacing.SMALL, Spacing.SMALL);
        panel.setItemGap(Spacing.MEDIUM_SMALL);
        
        // add an explanation label
        
        StyledText label = createBodyLabelTx(
        "The following medications are about to be requested. You should check " +
        "that these are correct, add notes as required, and press the '" + 
        "Request Medication" + 
        "' button to complete the request. \r\n\r\n" + 
        "Once your request has been submitted, a member of staff at the " +
        "practice will process your request and issue the prescriptions ready " +
        "for collection.");
        
        label.setMaxLines(0);
        label.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
        panel.addChild(label);

        // add the contact details
        
        ContactDetailsItem item = new ContactDetailsItem(this, organisation, true, true);
        item.setDetailsListener(IconWidget.IconSize.MEDIUM);
        panel.addChild(item);
        
        // The card title comes from the organisation's RequestMedicationConfirmation servlet
        // message.
        item.setTitle(organisation.getSpineSettings().getServletMessage("RequestMedicationConfirmation"));

        OrgSettings orgSettings = organisation.getSpineSettings();
        
        // One setting for per-drug notes, handed to every medication widget below.
        int drugNotesRequired = 
            orgSettings.getMedReqDrugNotesRequired(); 
        
        
        // add a panel for each entry in the list, adding a checkbox and 
        // the title of the drug

        for (int count=0 ; count<medications.size() ; count++) {
            
            PrescriptionRequestWrapper request = medications.get(count);
            
            MedicationBase drug = request.getAbstractMedication();
            
            String key = drug.getTypedUniqueId();
                        
            AbstractCompoundWidget widget = new MedicationNotesScreen(this, request, 
                    drugNotesRequired);
            
            // Each widget is keyed by its drug's typed unique id.
            widget.setShadowMapKey(key);
            
            panel.addChild(widget);
        }
        
        // The free-text notes section goes after all medication widgets.
        this.addNotesField(panel);
        
        // add the snackbar to the page

        showSnackbarTx("Complete", "patientrecord_medications");
        
        return panel;
    }
    
    /**
     * The page has no refresh data and no toolbar buttons.
     */
    public Object fetchRefreshData() {
        return null;
    }



    public void onRefreshResult(Object data) {
    }

    public boolean getRefreshable() {
        return false;
    }    
    public SmartList<MenuEntry> getToolbarButtonsImpl() {
        return null;        
    }

}
