/*
 * Edits the ward view's filter and display preferences: location, consultant speciality, lead
 * consultant, sort mode, primary display and the scheduled observations to show. The constructor
 * loads stored values into the fields, createLayout binds each widget to those fields by source
 * property name, and saveSettings writes them back on the Save action or when canRefresh is
 * called. Most values go to UserPrefs under fixed keys, while the scheduled observation list goes
 * to a separate preference item that AppState finds or creates.
 */
package app.clinical;

/**
 * Provides configuration for the location view.
 */
public class WardViewSettings extends Screen
{
    private Location location = null;
    private PrunitChoice consultantSpeciality = null;
    /**
     * These defaults last only until loadSettings in the constructor, which assigns every field
     * again.
     */
    private String sortMode = "BedNumber";
    private String primaryDisplay = "PatientFullName";
    private StaffRole leadConsultant = null;
    private SmartList<String> selectedScheduledObs = new SmartList<>();

    public WardViewSettings()
    {
        setTitleFormatted("Location Settings");
        loadSettings();
    }

    /**
     * Shows a configure location dialog.
     */
    public static void show()
    {
        ScreenRouter.openScreen(new WardViewSettings());
    }

    private void saveSettings()
    {
        UserPrefs prefs = UserPrefs.loadPrefs();

        // A missing location is stored as an empty string through setOrClear, while a missing
        // speciality has its key removed outright.
        prefs.setOrClear("Locationuid", location != null ? location.getUniqueId() : "");

        if (consultantSpeciality != null)
        {
            prefs.setValue("SpecialtyUid", consultantSpeciality.getUniqueId());
        }
        else
        {
            prefs.removeValue("SpecialtyUid");
        }

        prefs.setValue("SortType", sortMode);
        prefs.setValue("PrimaryDisplay", primaryDisplay);

        // The scheduled obs list is kept in the preference item with id 40, found or created
        // through AppState; its string value is set to empty before the item is saved.
        Preference2 preferences = AppState.findOrCreateItem(40L);
        preferences.setStringList(selectedScheduledObs);
        preferences.setString("");
        AppState.saveItem(preferences);

        // The lead consultant is stored as a reference under its own key, which loadSettings reads
        // back with getRecord.
        prefs.setReference("LeadConsultantId", leadConsultant);
    }

    private void loadSettings()
    {
        UserPrefs prefs = UserPrefs.loadPrefs();

        // Which location must this ward view filter on?
        String locationUniqueId = prefs.getValue("Locationuid");
        location = Location.findByUniqueId(locationUniqueId);

        // Filter by speciality
        String consultantSpecialityId = prefs.getValue("SpecialtyUid");
        consultantSpeciality = PrunitChoice.getChoiceByUniqueId(consultantSpecialityId);

        // What sort mode is set
        sortMode = prefs.getValue("SortType");

        // A missing sort type falls back to BedNumber, matching the field default; primary display
        // gets the same kind of fallback through getValueOrDefault.
        if (sortMode == null)
        {
            sortMode = "BedNumber";
        }

        primaryDisplay = prefs.getValueOrDefault("PrimaryDisplay", "PatientFullName");

        // The list is loaded from ObservationUtil.getSchedulableIds.
        selectedScheduledObs = new SmartList<>(ObservationUtil.getSchedulableIds());

        // Reads the lead consultant as a record of kind 13; the cast depends on that kind giving a
        // StaffRole.
        leadConsultant = (StaffRole) prefs.getRecord("LeadConsultantId", 13);
    }

    @Override
    public boolean canRefresh()
    {
        // Saves before allowing the refresh, so pending edits are stored first.
        saveSettings();
        return true;
    }

    public PrunitChoice getConsultantSpeciality()
    {
        return consultantSpeciality;
    }

    public StaffRole getLeadConsultant()
    {
        return leadConsultant;
    }

    public Location getLocation()
    {
        return location;
    }

    public String getPrimaryDisplay()
    {
        return primaryDisplay;
    }

    public SmartList<String> getSelectedScheduledObs()
    {
        return selectedScheduledObs;
    }

    public String getSortMode()
    {
        return sortMode;
    }

    @Override
    public boolean handleUnknownAction(String action)
    {
        // Only Save is handled; every other action returns false without reaching the base class.
        boolean processed = false;

        if (action.equals("Save"))
        {
            saveSettings();
            processed = true;
        }

        return processed;
    }

    public void setConsultantSpeciality(PrunitChoice speciality)
    {
        consultantSpeciality = speciality;
    }

    public void setLeadConsultant(StaffRole leadConsultant)
    {
        this.leadConsultant = leadConsultant;
    }

    public void setLocation(Location location)
    {
        this.location = location;
    }

    public void setPrimaryDisplay(String primaryDisplay)
    {
        this.primaryDisplay = primaryDisplay;
    }

    public void setSelectedScheduledObs(SmartList<String> selectedScheduledObs)
    {
        this.selectedScheduledObs = selectedScheduledObs;
    }

    public void setSortMode(String sortMode)
    {
        this.sortMode = sortMode;
    }

    @Override
    public boolean getRefreshable()
    {
        return false;
    }

    @Override
    public Object fetchRefreshData()
    {
        return null;
    }

    @Override
    public void onRefreshResult(Object result)
    {
        // Nothing to do
    }

    @Override
    public ViewItem createLayout()
    {
        LayoutContainer content = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        RowWrapper selectionType = content.addChild(
                createTitledPanelTx(LayoutContainer.Orientation.VERTICAL, "Filters"));
        LocationSelector locationField = selectionType.addChild(new LocationSelector(this, false));
        locationField.setSourceProperty("Location");

        // When isAeSite is true, the blank location option carries the all-patients label, so
        // choosing no location reads as showing all patients.
        if (ObservationUtil.isAeSite())
        {
            locationField.setBlankOptionText(ObservationUtil.getAllPatientsLabel());
        }

        selectionType.addChild(
                createOptionsButtonWithHint(
                        "Consultant Speciality", "HospitalConsultantSpecialty", null, false))
                .setSourceProperty("ConsultantSpeciality");

        // Offers staff from the current user's roles as lead consultant choices, bound to
        // getLeadConsultant and setLeadConsultant.
        StaffMemberWidget leadConsultantWidget = new StaffMemberWidget(
                this, Localizer.translateSimple("Lead Consultant"), StaffRole.getCurrentUserRoles(), true);

        leadConsultantWidget.setSourceProperty("LeadConsultant");
        selectionType.addChild(leadConsultantWidget);

        RowWrapper displaySettings = content.addChild(
                createTitledPanelTx(LayoutContainer.Orientation.VERTICAL, "Display Settings"));

        // Sort mode and primary display take their choices from UserPrefs option lists.
        FormField sortModeField = displaySettings.addChild(createSwitchTx("Sort Mode", false));
        sortModeField.setListData(UserPrefs.summaryOptions());
        sortModeField.setSourceProperty("SortMode");

        FormField primaryDisplayField = displaySettings.addChild(
                createSwitchTx("Primary Patient Data Display", false));

        primaryDisplayField.setListData(UserPrefs.fullNameOptions());
        primaryDisplayField.setSourceProperty("PrimaryDisplay");

        StyledText hint = createTextWithLines(
                "This will set which piece of information is more prevalent on the ward view.", 0);

        hint.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
        displaySettings.addChild(hint);

        RowWrapper scheduledObsConfig = content.addChild(
                createTitledPanelTx(LayoutContainer.Orientation.VERTICAL, "Scheduled Obs To Display"));

        // The editor offers scoring group names by unique id and edits the selected id list
        // through the "SelectedScheduledObs" property.
        scheduledObsConfig.addChild(
                new ListEditor<>(this, "", ScoringGroup.getNameByUniqueId()))
                .setSourceProperty("SelectedScheduledObs");

        return content;
    }
}
