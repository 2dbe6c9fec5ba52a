/*
 * Collects identity, name, birth date, gender and contact details for a new registration, and
 * writes them into the parent signup screen's patient. Each field is bound by source property name
 * to a getter/setter pair on this class. The data listeners added in hideFabButton, and removed in
 * showFabButton, react to field changes. Changing the ID type updates the ID hint, entering a
 * national ID may fill in the birth date, and choosing gender U shows the custom gender field.
 * Next runs isValid, then applyToPatient, then closes the screen.
 */
package app.clinical;

/**
 * Collects the identity, name, birth date, gender and contact details of a new account
 */
public final class CreateAccountScreen2 extends Screen implements FilterChangeListener {

    /**
     * -2 selects a national ID and 22 a passport. The initial -1 means no type was chosen, which
     * applyToPatient logs as unexpected and stores no ID.
     */
    private long idType_ = -1L;
    private String id_ = "";
    private String name_ = "";
    private DateTime dob_ = DateTime.nullDate();
    private String gender_ = "";
    private String customGender_ = "";
    private String mobile_ = "";
    private String email_ = "";

    private FormField idTypeField_ = null;
    private TextInputField idField_ = null;
    private TextInputField nameField_ = null;
    private DatePicker2 dobField_= null;
    private FormField genderField_ = null;
    private TextInputField customGenderField_ = null;
    private TextInputField mobileField_ = null;
    private TextInputField emailField_ = null;

    /**
     * Built during construction, so it exists before createLayout hands it to the ID type field.
     */
    private PairList<Long> idTypeOptions_ = buildIdTypeOptions();

    public CreateAccountScreen2() {
        this.setTitleFormatted("Create Account");
    }

    /**
     * The national ID entry is always present, and the passport entry only when
     * AccessRules.showPatientIdLabel is true. With a single entry, createLayout hides the type
     * field.
     */
    private PairList<Long> buildIdTypeOptions() {

        PairList<Long> options = new PairList<Long>();
        options.addLong(-2L, AccessRules.patientIdLabel());
        if (AccessRules.showPatientIdLabel() == true) {
            options.addLongLabel(22L, "Passport Number");
        }

        return options;
    }

    private PersonName buildPatientName() {

        return PersonName.parse(name_);
    }

    private void applyToPatient() {

        // The parent screen must be a SignupScreen; any other parent fails the cast.
        Patient patient = ((SignupScreen) this.getParentScreen()).getPatient();

        patient.setPatientName(PersonName2.fromParts(buildPatientName()));
        patient.setDateOfBirth(dob_);
        patient.setGender(gender_);
        // Custom gender is stored only when the gender code is U.
        if (gender_.equals("U")) {
            patient.setCustomGender(customGender_);
        }
        if (idType_ == -2L) {
            patient.setNationalId(id_);
        }
        else if (idType_ == 22L) {
            patient.setPassportNumber(id_);
        }
        else {
            Logger.logWarning("Unexpected idType [" + idType_ + "]");
        }
        patient.setEmail(email_);
        patient.setMobile(mobile_);
        // Marking the patient as a new registration and dirty flags the changes for saving.
        patient.setNewRegistration(true);
        patient.setDirty(true);
    }

    private void checkIdLookup() {

        // The birth date lookup runs only in online or MyKad mode, and only for national IDs.
        if (AccessRules.isOnlineOrMyKadMode() == false) {
            return;
        }

        if (idType_ == -2L) {
            DateTime dob = SignUpUtil.dobFromCitizenId(id_);
            // A valid birth date derived from the ID replaces the entered one. The picker then
            // reloads from its source so it shows the new value.
            if (dob != null && dob.isValid()) {
                dob_ = dob;
                dobField_.loadChoiceFromSource();
            }
        }
    }

    public void onFilterChanged(DataConnectComponent component) {

        if (component == idTypeField_) {
            // The ID field's hint becomes the label of the chosen ID type.
            String hint = idTypeOptions_.labelFor(idType_);
            idField_.setHintText(hint);
        } else if (component == idField_) {
            checkIdLookup();
        } else if (component == genderField_) {
            if (customGenderField_ != null) {
                boolean isCustom = StringUtils.areEqual(gender_, "U");
                customGenderField_.setVisible(isCustom);
            }
        } else {
            SourcePropertyBinder.logUnrecognised(component);
        }
    }

    public void hideFabButton() {

        super.hideFabButton();

        // Listeners are added here and removed in showFabButton; keep the two paired so a field
        // never holds this screen twice.
        idTypeField_.addDataListener(this);
        idField_.addDataListener(this);
        genderField_.addDataListener(this);
    }

    public boolean onButtonPressed(String action) {

        // Next leaves the screen open when validation fails, but returns true either way so the
        // action is not passed on.
        if (action.equals("Next") == true) {
            if (isValid() == true) {
                applyToPatient();
                popOrFinish();
            }
            return true;
        }
        return super.onButtonPressed(action);
    }

    public void showFabButton() {

        idTypeField_.removeDataListener(this);
        idField_.removeDataListener(this);
        genderField_.removeDataListener(this);

        super.showFabButton();
    }

    public String getCustomGender() {
        return customGender_;
    }

    public DateTime getDob() {
        return dob_;
    }

    public String getEmail() {
        return email_;
    }

    public String getGender() {
        return gender_;
    }

    public String getId() {
        return id_;
    }

    public long getIdType() {
        return idType_;
    }

    public String getMobile() {
        return mobile_;
    }

    public String getName() {
        return name_;
    }

    @Override
    protected boolean isValid() {

        // Every check still runs after a failure, so each bad field gets its own error text in one
        // pass.
        boolean result = super.isValid();

        if (StringUtils.isEmpty(id_) == false) {
            boolean isPassport = (idType_ == 22L);
            // The normalised ID is checked against the entered birth date, using passport rules
            // when the type is 22.
            String idErrorText = SignUpUtil.validateIdentifier(StringUtils.normalise(id_), dob_, isPassport);
            if (StringUtils.isEmpty(idErrorText) == false) {
                idField_.setErrorText(idErrorText);
                result = false;
            }
        }

        PersonName parsedName = buildPatientName();
        String nameErrorText = parsedName.validate(AccessRules.isOnlineDemo());
        if (StringUtils.isEmpty(nameErrorText) == false) {
            nameField_.setErrorText(nameErrorText);
            result = false;
        }

        FieldValidator emailVal = FieldValidator.create(email_, emailField_);
        FieldValidator mobileVal = FieldValidator.create(mobile_, mobileField_);

        // validateContact is on the left of && so it still runs, and marks its fields, when result
        // is already false.
        result = SignUpUtil.validateContact(emailVal, mobileVal) && result;

        return result;
    }

    public void setCustomGender(String customGender) {
        customGender_ = customGender;
    }
    
    public void setDob(DateTime dob) {
        dob_ = dob;
    }

    public void setEmail(String email) {
        email_ = email;
    }

    public void setGender(String gender) {
        gender_ = gender;
    }

    public void setId(String id) {
        id_ = id;
    }

    public void setIdType(long idType) {
        idType_ = idType;
    }

    public void setMobile(String mobile) {
        mobile_ = mobile;
    }

    public void setName(String name) {
        name_ = name;
    }

    protected ViewItem createLayout() {

        LayoutContainer result = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        // Dropdown list to select between NHS number and Passport ID
        idTypeField_ = result.addChild(createSwitchTx("ID Type", false));
        idTypeField_.setSourceProperty("IdType");
        idTypeField_.setListData(idTypeOptions_);
        idTypeField_.setMandatory(true);
        // The type selector is shown only when there is more than one ID type to pick.
        idTypeField_.setVisible(idTypeOptions_.size() > 1);

        // Identity field
        idField_ = result.addChild(createToggleTx(false, "NHS Number"));
        idField_.setSourceProperty("Id");
        idField_.setMandatory(true);

        // Name field
        nameField_ = result.addChild(createToggleWithHint(false, Localizer.translateInContext("Name", "Patient name")));
        nameField_.setSourceProperty("Name");
        nameField_.setMandatory(true);

        // Date of birth field
        dobField_ = result.addChild(createDatePickerTx(DatePicker2.PickerMode.DATE, "Date Of Birth"));
        dobField_.setSourceProperty("Dob");
        dobField_.setSelectYearFirst(true);
        dobField_.setMandatory(true);
        
        // Gender field
        genderField_ = result.addChild(createSwitchTx("Gender", false));
        genderField_.setSourceProperty("Gender");
        
        // Build gender list setting first item to empty
        PairList<String> data = new PairList<String>(Patient.genderOptions());
        // A leading entry with a null key and an empty label leaves no gender preselected.
        data.insert(0, null, "");
        genderField_.setListData(data);
        genderField_.setMandatory(true);
        
        // Custom Gender field (only visible when "U" selected)
        customGenderField_ = result.addChild(createToggleTx(false, "Custom Gender"));
        customGenderField_.setSourceProperty("CustomGender");
        customGenderField_.setMandatory(true);
        // Stays hidden until the gender listener sees U; it is mandatory while shown.
        customGenderField_.setVisible(false);

        // Mobile field
        mobileField_ = result.addChild(createToggleTx(false, "Mobile Number"));
        mobileField_.setSourceProperty("Mobile");
        // Accepts an optional leading plus followed by digits, dots and hyphens: "+60-12.345"
        // passes, while a number containing spaces does not.
        mobileField_.setValidRegexp("[\\+]?[0-9.-]*");
        mobileField_.setKeyboard(KeyboardLayout.PHONE_NUMBER);

        // Email field
        emailField_ = result.addChild(createToggleTx(false, "Email Address"));
        emailField_.setSourceProperty("Email");
        emailField_.setKeyboard(KeyboardLayout.EMAIL_ADDRESS);

        setFloatingActionButtonTx("Next");

        return result;
    }

}
