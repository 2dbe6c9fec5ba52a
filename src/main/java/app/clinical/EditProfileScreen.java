/*
 * Lets the user view and change the background patient's profile one field at a time, then save it
 * to the server. loadProfile copies the patient's values into this screen's fields, and
 * createLayout builds one editor and one edit button for each field. handleUnknownAction routes
 * button actions: an edit key opens that field through startEditingField, and the field's button
 * then fires "Save", which runs isValid and then saveProfile. saveProfile sends an
 * AmendPatientDetailsRequest, either straight away in the background or through VerificationScreen
 * when contact details changed; on success it updates and saves the patient, then resets and
 * reloads the fields. Picking a new photo also calls saveProfile at once.
 */
package app.clinical;

import java.util.ArrayList;

public class EditProfileScreen extends Screen
{

  /**
   * Working copies of the profile, filled by loadProfile; each has a get/set pair whose name
   * matches a source property given in createLayout. saveProfile sends these values, not the
   * patient's own.
   */
  private String username       = null;
  private PersonName2        name             = null;
  private DateTime          dateOfBirth      = null;
  private AddressDetails    address          = null;
  private String phoneNumber = null;
  private String email = null;
  
  private IconWidget photoButton = null;
  private TextInputField usernameField = null;
  private PersonNameEntry nameField = null;
  private AddressForm addressField = null;
  private DatePicker2 dateOfBirthField = null;
  private TextInputField phoneField = null;
  private TextInputField emailField = null;
  private TextInputField nhsNumberField = null;
  private TextInputField passportField = null;
  
  /**
   * Rows returned by addEditableField so that hideFabButton can hide the identifier rows;
   * passportRow stays null unless createLayout made the passport field.
   */
  private LayoutContainer nhsNumberRow = null;
  private LayoutContainer passportRow = null;
  
  
  
  /**
   * Both maps are keyed by "Edit" plus the field key, for example "EditEmail"; the same string is
   * the edit button's action, so handleUnknownAction finds the editor with containsKey.
   */
  private MultiValueMap<String, ViewItem> fieldEditors = new MultiValueMap<>();
  private MultiValueMap<String, IconWidget> fieldButtons = new MultiValueMap<>();
  /**
   * Key of the field being edited, or empty when none is; hideFabButton reopens editing for it
   * when it is set.
   */
  private String editingField = "";

  /**
   * Bytes of a newly picked photo; null means no new photo, so saveProfile sends a file size of -1
   * and an empty picture name.
   */
  private byte[] pictureBytes = null;
  
  /**
   * Identifier values, empty by default; after a successful save they are written back to the
   * patient only when the patient is not multi-unit.
   */
  private String nhsNumber = "";
  private String passportNumber = "";
  
  public EditProfileScreen()
  {
    setTitleFormatted("Edit Profile");
    loadProfile();
  }
  
  public static void show()
  {
    EditProfileScreen screen = new EditProfileScreen();
    ScreenRouter.openScreen(screen);
  }
  
  private void loadProfile()
  {
    // Name and date of birth are copied (copyEntity, DateTime.copyOf) rather than shared with the
    // patient object; this method runs again after every successful save so the screen shows the
    // saved values.
    Patient patient = Session.getBackgroundPatient();

    this.username = AppState.getUsername();
    this.name = (PersonName2)patient.getPersonName().copyEntity();
    this.dateOfBirth = DateTime.copyOf(patient.getBirthDate());
    this.address = patient.getAddressDetails();
    this.phoneNumber = patient.getCoreValue();
    this.email = patient.getEmail();
    this.nhsNumber = patient.getHospitalNumberForDisplay();
    this.passportNumber = patient.getHospitalNumberForMatching();
  }
  
  private void resetFieldStates()
  {
    // Returns every row to its idle state, undoing startEditingField: each button fires its own
    // edit key again and shows the edit icon, every editor is read-only, the photo button works
    // again and no field is marked as editing.
    ArrayList<String> editKeys = fieldEditors.keyList();
    for (int index = 0; index < editKeys.size(); index++)
    {
      String key = editKeys.get(index);

      ViewItem editor = fieldEditors.get(key);
      IconWidget button = fieldButtons.get(key);

      button.setOnAction(key, this);
      button.setImage("profile_edit");
      button.setPxEnabled(true);
      editor.setPxEnabled(false);
    }
    
    this.photoButton.setPxEnabled(true);

    this.editingField = "";
  }
  
  /*
   * Attempts to save the profile including any profile picture. This is where the
   * common save profile functionality lives.
   */
  private void saveProfile()
  {
    /*
     * If the user has chosen a photo attempt to encode it before saving.
     * If encoding fails then give the user a chance to re-select the image.
     */
    long filesize = -1;
    // Final so that the result callback below can use it; it holds the file name of the saved
    // photo, or is empty when no photo was picked.
    final String encodedPicture;
    if (pictureBytes != null)
    {
      encodedPicture = encodePicture(pictureBytes);
      filesize = pictureBytes.length;
      
      // A blank file name from savePatientPhoto stops the save before any request is built, and
      // pictureBytes stays set.
      if (encodedPicture == null)
      {
        Dialogs.showLegacyLocalizedKeyed("There was an error saving your profile picture. Please use a different image and try again.");
        return;
      }
    }
    else
      encodedPicture = "";

    // The request carries the screen's working values; filesize is the photo's byte count, for
    // example 20480 for a 20 KB image, or -1 with no photo.
    final AmendPatientDetailsRequest request =
        new AmendPatientDetailsRequest(
            filesize,
            this.username,
            this.name,
            this.dateOfBirth,
            this.address,
            this.phoneNumber,
            this.email);

    final TextInputState state = new TextInputState();
    // hasContactChanges also records the changed email or mobile in state, and that decides which
    // verification code requestProvider attaches.
    final boolean verificationRequired = hasContactChanges(state, request);

    ValueHolder<ServerResponse> requestProvider = new ValueHolder<ServerResponse>()
    {
      @Override
      public ServerResponse get()
      {
        // getValue returns the code that VerificationScreen stored with setValue. On the direct
        // path state was given no value, so no code is attached; if both email and mobile were
        // recorded, the same code goes into both.
        String code = getValue();
        if (state.hasText())
          request.setEmailCode(code);
        if (state.hasNotes())
          request.setPhoneCode(code);
        return ApiClient.send(request);
      }
    };
    LabelledOption<ServerResponse> callable = new LabelledOption<ServerResponse>()
    {
      
      @Override
      public void accept(ServerResponse t)
      {
        // Success needs both a successful server response and an empty error message on the
        // request; each failure branch shows a dialog and disables this callback.
        if (ServerResponse.isSuccessful(t))
        {
          final String errorMessage = request.getErrorMessage();
          if (StringUtils.isEmpty(errorMessage))
          {
            // promoteBackgroundPatient supplies the patient that receives the server result and
            // the identifier changes below.
            Patient patient = Session.promoteBackgroundPatient();

            // Update the profile avatar if we need to
            String blobReference = request.getBlobReference();
            // When the request returns a blob reference, the saved photo's file name is stored
            // under that reference and a SaveBinaryDataTask is queued for the patient's id.
            if (!StringUtils.isEmpty(blobReference))
            {
              String patientId = patient.getUniqueId();
              CachedData cachedData = (CachedData)DatabaseService.getInstance().createStorable(
                  50, encodedPicture);

              DatabaseService.getInstance().updateStorable(cachedData, blobReference);
              JobQueue.getInstance().addJob(new SaveBinaryDataTask(patientId, cachedData));
            }

            request.applyResult(patient);
  
            // Identifiers are written only for patients that are not multi-unit, which matches the
            // rows hideFabButton shows; each identifier that differs is set and marks the patient
            // dirty.
            if (!patient.isMultiUnitPatient())
            {
              if (!StringUtils.areEqual(patient.getHospitalNumberForDisplay(), EditProfileScreen.this.nhsNumber))
              {
                patient.setIdentifier(EditProfileScreen.this.nhsNumber, (short) 28);
                patient.setDirty(true);
              }
              
              if(!StringUtils.areEqual(patient.getHospitalNumberForMatching(), EditProfileScreen.this.passportNumber))
              {
                patient.setIdentifier(EditProfileScreen.this.passportNumber, (short) 22);
                patient.setDirty(true);
              }
            }

            // We'll need this later on
            final String infoMessage = request.getInfoMessage();

            // Save if the patient isn't dirty
            boolean patientWasDirty = patient.getDirty();
            if (!patientWasDirty)
            {
              DatabaseService.getInstance().saveStorable(patient);
            }

            // The enabled flag set here and in the failure branches is what VerificationScreen
            // checks through onResult.isEnabled after it calls accept.
            setEnabled(true);

            /*
             * Save the background patient and then refresh in a runnable.
             */
            Session.savePatientThen(patient, patientWasDirty, new Runnable()
            {
              @Override
              public void run()
              {
                // Runs once savePatientThen has saved the patient: it shows any info message from
                // the server, ends editing, reloads the working values from the patient and
                // refreshes the view.
                if (!StringUtils.isEmpty(infoMessage))
                {
                  Dialogs.showLegacyDefaultKeyed(infoMessage);
                }

                resetFieldStates();
                loadProfile();
                refreshPlatform();
              }
            });
          }
          else
          {
            Dialogs.showLegacyDefault(errorMessage);
            setEnabled(false);
          }
        }
        else
        {
          Dialogs.showLegacyLocalizedKeyed("There was an error saving your profile. Please check you are online and try again.");
          setEnabled(false);
        }
      }
    };

    // Nothing is sent before this call; when verification is needed, the request is sent only
    // after the user enters a code.
    saveWithVerification(state, verificationRequired, requestProvider, callable);
  }
  
  /**
   * Returns the file name that CachedData.savePatientPhoto gives for the bytes, turning a blank
   * name into null so that saveProfile can detect the failure.
   */
  private String encodePicture(byte[] data)
  {
    String pictureFilename = CachedData.savePatientPhoto(data);
    if (!StringUtils.isBlank(pictureFilename))
    {
      return pictureFilename;
    }
    return null;
  }
  
  /**
   * Both picker methods pass pictureCallback, which saves as soon as a picture comes back.
   */
  private void selectPictureFromGallery()
  {
    AppFacade.getController().showSelectionDialog(
        pictureCallback(),
        SelectedFile.SelectSource.SELECT_IMAGE,
        550,
        false);
  }
  
  private boolean hasContactChanges(TextInputState state, AmendPatientDetailsRequest request)
  {
    // Request version 1 never asks for verification and leaves state empty.
    if(AmendPatientDetailsRequest.getVersionNumber() == 1)
      return false;
    
    Patient patient = Session.getBackgroundPatient();
    String originalEmail = patient.getEmail();

    boolean emailChanged = false;
    // An email counts as changed only when it is non-empty, AccessRules.hasRecordedReadings is
    // true and it differs from the patient's stored email; clearing the email therefore never
    // needs a code.
    if (!StringUtils.isEmpty(this.email)
        && AccessRules.hasRecordedReadings()
        && !this.email.equals(originalEmail))
    {

      state.setText(email);
      emailChanged = true;
    }

    String originalMobile = patient.getCoreValue();
    boolean mobileChanged = false;
    // The mobile number follows the same rule, but under AccessRules.hasRecordedUnits, and it is
    // stored in the state's notes rather than its text.
    if (!StringUtils.isEmpty(this.phoneNumber)
        && AccessRules.hasRecordedUnits()
        && !this.phoneNumber.equals(originalMobile))
    {
      state.setNotes(phoneNumber);
      mobileChanged = true;
    }

    // Changing both is only logged: the method still returns true and both values stay in state.
    if (emailChanged && mobileChanged)
    {
      Logger.logWarning("User has changed their email address and mobile number at the same "
                        + "time and we need to verify both! This isn't supported (and "
                        + "should be impossible).");
    }

    return emailChanged || mobileChanged;
  }
  
  private void takePhotoWithCamera()
  {
    AppFacade.getController().showSelectionDialog(
        pictureCallback(),
        SelectedFile.SelectSource.TAKE_PHOTO,
        550,
        false);
  }
  
  /**
   * Adds a row with the editor in the stretching first column and its edit button after it,
   * registers both under "Edit" plus key, and leaves the editor disabled until startEditingField
   * runs. The row is returned so that callers can hide it.
   */
  private LayoutContainer addEditableField(final String key, ViewItem field, RowWrapper contentColumn)
  {
    IconWidget editButton = createImageButton("profile_edit", IconWidget.IconSize.MEDIUM, IconWidget.IconColour.PRIMARY);
    String buttonText = "Edit" + key;
    editButton.setOnAction("Edit" + key, this);
    fieldEditors.put(buttonText, field);
    fieldButtons.put(buttonText, editButton);
    
    LayoutContainer row = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
    row.setStretchColumn(1);
    row.addChild(field);
    row.addChild(editButton);
    contentColumn.addChild(row);
    field.setPxEnabled(false);
    return row;
  }
  
  private void showPhotoOptions()
  {
    // Builds a two-item menu anchored on the photo button; the item texts also serve as the action
    // names that handleUnknownAction checks.
    CommandQueue2 queue = new CommandQueue2();
    queue.enqueueWithSummary(this, "Take New Photo", "profile_camera");
    queue.enqueueWithSummary(this, "Select From Gallery", "profile_gallery");
    queue.dispatch(photoButton);
  }
  
  /* 
   * The verification part of this view is handled by a separate screen.
   */
  private void saveWithVerification(final TextInputState state, boolean verificationRequired, final ValueHolder<ServerResponse> requestProvider,
      final LabelledOption<ServerResponse> onResult)
  {
    // With verification, VerificationScreen sends the request once a code is entered and calls
    // onResult itself; without it, the request runs as a background task and its response goes to
    // onResult when the task finishes.
    if (verificationRequired)
    {
      VerificationScreen.show(state, requestProvider, onResult);
    }
    else
    {
      // Submit the change request
      BackgroundTasks.execute(new Provider<ServerResponse>()
      {
        @Override
        public ServerResponse get()
        {
          return requestProvider.get();
        }
      } , new Consumer<ServerResponse>()
      {
        @Override
        public void accept(ServerResponse response)
        {
          // Send the response to the original caller
          onResult.accept(response);
        }
      } , "Saving changes to patient profile");
    }
  }
  
  /**
   * Opens one field for editing: only its editor is enabled, every other edit button and the photo
   * button are disabled, and the active button becomes a save button that fires "Save".
   */
  private void startEditingField(String key)
  {
    editingField = key;
    ViewItem field = fieldEditors.get(editingField);
    field.setPxEnabled(true);
    
    IconWidget activeButton = fieldButtons.get(editingField);
    ArrayList<IconWidget> buttons = fieldButtons.valueList();
    
    for (int index = 0; index < buttons.size(); index++)
    {
      IconWidget button = buttons.get(index);
      if (button != activeButton)
      {
        button.setPxEnabled(false);
      }
    }
    
    photoButton.setPxEnabled(false);
    
    activeButton.setOnAction("Save", this);
    activeButton.setImage("save");
  }

  /**
   * Saves right after a picture is picked, without running isValid; a null or empty result changes
   * nothing, and getSingle takes the one picture returned.
   */
  private Consumer<SmartList<SelectedFile>> pictureCallback()
  {
    return new Consumer<SmartList<SelectedFile>>()
    {
      @Override
      public void accept(SmartList<SelectedFile> pictures)
      {
        if (!SmartList.isNullOrEmpty(pictures))
        {
          SelectedFile selected = pictures.getSingle();
          pictureBytes = selected.getContent();
          photoButton.setImage(pictureBytes);
          saveProfile();
        }
      }
    };
  }

  /**
   * Shows the picked photo if there is one, otherwise the patient's stored photo; hides the
   * identifier rows for multi-unit patients; and reapplies any editing state left in editingField.
   */
  @Override
  public void hideFabButton()
  {
    super.hideFabButton();

    Patient patient = Session.getBackgroundPatient();

    if (pictureBytes == null)
      patient.loadPhotoInto(photoButton);
    else
      photoButton.setImage(pictureBytes);
    
    // ID rows are hidden for verified patients. passportRow is null when the passport field was
    // not created in createLayout.
    boolean isMultiUnitPatient = patient.isMultiUnitPatient();
    
    nhsNumberRow.setVisible(!isMultiUnitPatient);
    if(passportRow != null)
      passportRow.setVisible(!isMultiUnitPatient);
    
    if(!StringUtils.isEmpty(editingField))
      startEditingField(editingField);
  }

  public AddressDetails getAddress()
  {
    return address;
  }

  public DateTime getDateOfBirth()
  {
    return dateOfBirth;
  }

  public String getEmail()
  {
    return email;
  }

  public PersonName2 getName()
  {
    return name;
  }

  public String getNhsNumber()
  {
    return nhsNumber;
  }

  public String getPassportNumber()
  {
    return passportNumber;
  }

  public String getPhoneNumber()
  {
    return phoneNumber;
  }

  public String getUsername()
  {
    return username;
  }

  /**
   * Runs every check so that all field errors show at once, collecting the result in ok; only the
   * blank-identifier rules return false straight away.
   */
  @Override
  protected boolean isValid()
  {
    boolean ok = true;
    
    Patient patient = Session.getBackgroundPatient();

    ok &= super.isValid();

    ok &= nameField.validate();
    
    if (DateTime.isUnset(this.dateOfBirth))
    {
      this.dateOfBirthField.setErrorText(Localizer.translateSimple("You must enter a date of birth"));
      ok = false;
    }

    if (!StringUtils.isEmpty(this.email))
    {
      String emailMessage = CredentialValidator.validateEmail(this.email);
      if (!StringUtils.isEmpty(emailMessage))
      {
        this.emailField.setErrorText(emailMessage);
        ok = false;
      }
    }

    ok &= SignUpUtil.validatePhone(FieldValidator.create(phoneNumber, phoneField));
    
    // The address is validated only when it differs from the patient's stored one, so an unchanged
    // address never blocks a save.
    AddressDetails originalAddress = patient.getEmailObject();
    if(!this.address.matchesAddress(originalAddress))
      ok &= addressField.validateAddress();
    
    if (!patient.isMultiUnitPatient())
    {
      String validationMessage = SignUpUtil.validateIdNumber(this.nhsNumber, this.dateOfBirth);
      if(!StringUtils.isEmpty(this.nhsNumber)
         && !StringUtils.isEmpty(validationMessage))
      {
        this.nhsNumberField.setErrorText(validationMessage);
        ok = false;
      }

      if(!StringUtils.isEmpty(this.passportNumber)
         && AccessRules.isOnlineOrMyKad()
         && !CitizenIdValidator.isValidOldNric(this.passportNumber))
      {
        this.passportField.setErrorText(Localizer.translateSimple("You must enter a valid passport number."));
        ok = false;
      }
      
      // With the passport field hidden (showPatientIdLabel false), the identifier is required;
      // with it shown, either value is enough, so an empty identifier with passport "A123" passes.
      if (StringUtils.isEmpty(this.nhsNumber))
      {
        if (!AccessRules.showPatientIdLabel())
        {
          String idLabel = AccessRules.patientIdLabel();
          this.nhsNumberField.setErrorText(Localizer.formatObject("The {0} cannot be blank.", idLabel));
          return false;
        }
        else if (StringUtils.isEmpty(this.passportNumber))
        {
          String idLabel = AccessRules.patientIdLabel();
          this.nhsNumberField.setErrorText(Localizer.formatObject("The {0} and passport number cannot both be blank.", idLabel));
          return false;
        }
      }
    }
    
    return ok;
  }
  
  /**
   * Unrecognised actions return false so that the caller can handle them; when isValid fails on
   * "Save", the field stays open and the errors show on the fields.
   */
  @Override
  public boolean handleUnknownAction(final String action)
  {
    boolean handled = true;

    if (action.equals("Save"))
    {
      if (isValid())
      {
        saveProfile();
      }
    }
    else if (action.equals("ChangeProfilePicture"))
    {
      showPhotoOptions();
    }
    else if (action.equals("Take New Photo"))
    {
      takePhotoWithCamera();
    }
    else if (action.equals("Select From Gallery"))
    {
      selectPictureFromGallery();
    }
    else if (fieldEditors.containsKey(action))
    {
      startEditingField(action);
    }
    else
    {
      handled = false;
    }

    return handled;
  }

  public void setAddress(AddressDetails address)
  {
    this.address = address;
  }

  public void setDateOfBirth(DateTime dateOfBirth)
  {
    this.dateOfBirth = dateOfBirth;
  }

  public void setEmail(String email)
  {
    this.email = email;
  }

  public void setName(PersonName2 name)
  {
    this.name = name;
  }

  public void setNhsNumber(String nhsNumber)
  {
    this.nhsNumber = nhsNumber;
  }

  public void setPassportNumber(String passportNumber)
  {
    this.passportNumber = passportNumber;
  }

  public void setPhoneNumber(String phoneNumber)
  {
    this.phoneNumber = phoneNumber;
  }

  public void setUsername(String username)
  {
    this.username = username;
  }

  @Override
  public ViewItem createLayout()
  {
    // Clearing first stops a rebuilt layout from adding the same keys again.
    fieldEditors.clear();
    fieldButtons.clear();
    
    RowWrapper container = createPanel(LayoutContainer.Orientation.VERTICAL);

    photoButton = createImageWithSize(100, "person");
    photoButton.setOnAction("ChangeProfilePicture", this);
    container.addAligned(photoButton, LayoutContainer.Alignment.CENTRED);
    
    // The username has a hidden, read-only field and no edit button.
    usernameField = createToggleTx(false, "Username");
    usernameField.setSourceProperty("Username");
    container.addChild(usernameField);
    usernameField.setVisible(false);
    
    // Each source property name matches a get/set pair on this screen, for example "Name" with
    // getName and setName.
    nameField = new PersonNameEntry(this);
    nameField.setSourceProperty("Name");
    addEditableField("Name", nameField, container);

    dateOfBirthField = createDatePickerTx(DatePicker2.PickerMode.DATE, "Date of Birth");
    dateOfBirthField.setSourceProperty("DateOfBirth");
    dateOfBirthField.setSelectYearFirst(true);
    addEditableField("DateOfBirth", dateOfBirthField, container);

    addressField = new AddressForm(this);
    addressField.setSourceProperty("Address");
    addEditableField("Address", addressField, container);

    phoneField = createToggleTx(false, "Mobile Number");
    phoneField.setSourceProperty("PhoneNumber");
    phoneField.setMaximumLength(100);
    addEditableField("PhoneNumber", phoneField, container);

    emailField = createToggleTx(false, "Email Address");
    emailField.setSourceProperty("Email");
    addEditableField("Email", emailField, container);

    nhsNumberField = createToggleWithHint(false, AccessRules.patientIdLabel());
    nhsNumberField.setSourceProperty("NhsNumber");
    nhsNumberField.setPxEnabled(true);
    nhsNumberRow = addEditableField("NhsNumber", nhsNumberField, container);

    // The passport row exists only when AccessRules.showPatientIdLabel is true; otherwise
    // passportField and passportRow stay null.
    if(AccessRules.showPatientIdLabel())
    {
      passportField = createToggleTx(false, "Passport number");
      passportField.setSourceProperty("PassportNumber");
      passportField.setPxEnabled(true);
      passportRow = addEditableField("PassportNumber", passportField, container);
    }

    return container;
  }

  @Override
  public Object fetchRefreshData()
  {
    return null;
  }

  @Override
  public boolean getRefreshable()
  {
    return false;
  }

  @Override
  public SmartList<MenuEntry> getToolbarButtonsImpl()
  {
    return null;
  }

  @Override
  public boolean isStaticTree(ViewItem child)
  {
    return true;
  }

  @Override
  public void onRefreshResult(Object responseData)
  {
  }


}
