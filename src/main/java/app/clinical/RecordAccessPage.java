/*
 * Displays one of two fixed HTML explanations about access to health records, chosen by the flag
 * given to open. The page keeps no refresh data, shows no toolbar buttons and handles no actions.
 * createLayout wraps the chosen markup in a single hinted HTML widget inside a vertical panel, so
 * the whole screen is that text.
 */
package app.clinical;

public class RecordAccessPage extends Screen {


    //::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // private variables

    
    private boolean showSummaryCareRecord = false;
    
    
    //::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // constructor

    public RecordAccessPage(boolean type) {
        
        // True selects the Summary Care Record text, false the history text; the field is private
        // and only createLayout reads it.
        this.showSummaryCareRecord = type;
        
        this.setTitleFormatted("Record Access");
    }
    
    //::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // public methods
    
    /**
     * Opens the page, showing the Summary Care Record text if the flag is set
     */
    
    public static void open(boolean type) {
                            
        // The same boolean goes straight to the constructor, which is the only way the text is
        // chosen.
        RecordAccessPage screen = new RecordAccessPage(type);
            
        ScreenRouter.openScreen(screen);
    }

    //::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // livecycle methods

    public Object fetchRefreshData() {
        // There is nothing to reload: no refresh data, an empty result handler, and getRefreshable
        // returns false.
        return null;
    }

    public void onRefreshResult(Object data) {
    }

    public boolean getRefreshable() {
        return false;
    }

    //::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // toolbar methods
    
    @Override
    public boolean handleUnknownAction(String actionId) {
                
        // Returns false for every id, so this page handles no action itself.
        return false;
    }
    
    
    //::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
    // page layout methods
    
    public String getHistoryRecordHtmlString() {
        
        // Made by one concatenation of constant strings, so every call returns the same text; it
        // does not go through Localizer as other on-screen strings do.
        String result = "";
        
        // explanation text for the History section
       result += 
        "<HTML>" + 
            
            "<p>" + 
            "Airmid is capable of linking to the health records that are held for you " + 
            "by different NHS organisations. The availability of this information depends " + 
            "on how the organisations that care for you manage your record." + 
            "</p>" + 
            "<p></p>" + 
            "<h3>" + 
            "Information entered by you" + 
            "</h3>" + 
            "<p>" + 
            "The History section of the app displays the health record that you have built up " + 
            "using the Airmid app. You can add to your record using the + button." + 
            "</p>" + 
            "<p></p>" + 
            "<h3>" + 
            "Information entered by organisations using the SystmOne software" + 
            "</h3>" + 
            "<p>" + 
            "As well as information you have entered into the app yourself, " + 
            "the History section may also display some or all of your health record that is " + 
            "held by organisations that have provided care for you in the past. " +  
            "Whether or not this information shows depends on whether the organisations use " + 
            "SystmOne software. SystmOne is a software platform used by many NHS organisations. " + 
            "It is developed by Examplesoft, who are also the creators of this app." + 
            "</p>" + 
            "<p></p>" + 
            "<p>" + 
            "If an organisation uses SystmOne they will appear in the Organisations section " + 
            "of the app. From here, tap the name of the organisation to view the Online Service Access section. " +  
            "There is an option here called Full Clinical Record. " + 
            "If you do not already have access to your health record you will see an option to Request Access. " +  
            "Tapping Request Access will send a message to the organisation asking them to enable " + 
            "your access to the health record they hold for you. " + 
            "If you have access to your health record from this organisation already you " + 
            "will see an option to Remove Access." + 
            "</p>" + 
            "<p></p>" + 
            "<p>" + 
            "When you have access to your health record from one or more organisations, " + 
            "the health record information they hold for you will display in the History " + 
            "section of the app, alongside any information you have entered yourself." + 
            "</p>" + 
            "<p></p>" + 
            "<p>" + 
            "Organisations have a few different options to determine what information is available to you in " + 
            "this section of the app, so your level of access may differ depending on the organisation:" + 
            "</p>" + 
            "<p></p>" + 
            "<p>" + 
            "Coded Record Access - this level of access allows you to see information in your health " + 
            "record that has been recorded by the organisation using a clinical coding terminology such " + 
            "as Read or Snomed. These coding terminologies allow data to be recorded with a structure " + 
            "that can be more easily analysed and transmitted by clinical software solutions. If this level of access is " + 
            "given, the descriptions of the codes that are on your record will be shown." + 
            "</p>" + 
            "<p></p>" + 
            "<p>" + 
            "Full Record Access - this level of access allows you to see all information in your health " + 
            "record recorded using a clinical coding terminology and information that is recorded as text " + 
            "by clinicians e.g. consultation notes." + 
            "</p>" + 
            "<p></p>" + 
            "<p>" + 
            "" + 
            "Note that an organisation may only give you access to information they recorded in your " + 
            "health record after a specific date." + 
            "</p>" + 
            "</HTML>";

        

        // The text covers data the user entered, records from organisations using a particular
        // clinical system and how to request or remove access there, the coded and full access
        // levels, and that access may start from a set date.
        return result;
    }


    public String getSummaryCareRecordHtmlString() {
        
        // Same pattern as the history text: fixed markup with h3 and paragraph tags and empty
        // paragraphs used as spacing.
        String result = "";
        
        // explanation text for the Summary Care Record
       result += 
        "<HTML>" + 
            
            "<h3>" + 
            "Information entered by GPs within the NHS in England" + 
            "</h3>" + 
            "<p>" + 
            "" + 
            "</p>" + 
            "<p>" + 
            "The Summary Care Record contains key health information that has been uploaded by your " + 
            "GP to a national database run by NHS England. All GPs in England upload Summary Care Records " + 
            "regardless of the software system they use, and this is done so that other healthcare " + 
            "professionals, for example hospital staff, can access important information about you " + 
            "such as medication and allergies." + 
            "</p>" + 
            "<p></p>" + 
            "<p>" + 
            "Criteria for accessing your Summary Care Record:" + 
            "</p>" + 
            "<p></p>" + 
            "<p>" + 
            "The Summary Care Record is managed by the NHS in England, so you must be registered " + 
            "with a GP within the NHS in England." + 
            "</p>" + 
            "<p>" + 
            "A small minority of users may be registered with a GP within the NHS in England which " + 
            "has not uploaded a Summary Care Record for them. If you believe you should have a " + 
            "Summary Care Record but cannot see it, please contact your GP." + 
            "</p>" + 
            "<p>" + 
            "You may have previously dissented to having your Summary Care Record uploaded by your " +  
            "GP. If you wish to now consent to your Summary Care Record being uploaded, please " + 
            "contact your GP." +  
            "</p>" + 
            "<p>" + 
            "Your GP practice must use the SystmOne software platform. If they appear on your list " + 
            "of Organisations this means they use SystmOne software.*" + 
            "</p>" + 
            "<p>" + 
            "Your GP practice must have enabled your access to the Summary Care Record. To ask for " + 
            "access to be enabled please contact your GP.*" + 
            "</p>" + 
            "<p></p>" + 
            "<p>" + 
            "If you believe any of the information shown in your Summary Care Record is incorrect, " + 
            "please contact your GP." + 
            "</p>" + 
            "<p></p>" + 
            "<p>" + 
            "*These criteria will not be required to access the Summary Care Record " + 
            "in future versions of the app. Examplesoft are working to make the Summary Care Record " + 
            "available to all patients registered with a GP within the NHS in England " + 
            "regardless of the software used by the GP, and without the need for the GP " + 
            "to enable individual access." + 
            "</p>" + 
            "</HTML>";
        
        // The text lists the conditions for seeing the record and who to contact; two of them are
        // marked with an asterisk and described in the text itself as temporary.
        return result;
    }
    
    @Override
    public ViewItem createLayout() {
        
        LayoutContainer.Orientation vertical = LayoutContainer.Orientation.VERTICAL;
        LayoutContainer panel = this.createHorizontalPanel(vertical);
        
        // The history text is built on every layout even when the flag picks the summary text, in
        // which case it goes unused.
        String htmlString = this.getHistoryRecordHtmlString();
        
        // Only one of the two strings reaches the widget, so the page never shows both.
        ViewItem textPanel = this.createHtmlWidgetWithHint(
            showSummaryCareRecord ? this.getSummaryCareRecordHtmlString() : htmlString);
        
        panel.addChild(textPanel);
        
        return panel;
    }
 
    /**
     * No toolbar buttons for this page.
     */
    public SmartList<MenuEntry> getToolbarButtonsImpl() {
        return null;        
    }

}
