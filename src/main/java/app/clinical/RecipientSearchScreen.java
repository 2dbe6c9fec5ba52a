/*
 * Drives a screen that finds or registers a vaccination recipient and then checks them in,
 * confirms them or sends them on to vaccination, depending on an integer mode (1 check in, 2
 * confirm, 3 identify). Details come from scanning an ID document or QR code, from a pre-enrolment
 * code, or from typed fields bound by source property to the getters and setters, all of which
 * read and write the shared patient field. Searches combine a server query with optional local
 * database matches, and handleSearchResult then picks one recipient, offers a chooser or falls
 * back to manual entry. updateView must run after any change to patient, manualEntry or
 * connectivity, since it decides which rows, fields and floating action button are shown.
 */
package app.clinical;

import java.util.ArrayList;

import app.clinical.TextDisplayable.Emphasis;
import app.clinical.DatePicker2.PickerMode;
import app.clinical.IconWidget.IconColour;
import app.clinical.IconWidget.IconSize;
import app.clinical.LayoutContainer.Alignment;
import app.clinical.LayoutContainer.Orientation;
import app.clinical.StyledText.TextStyle;

public class RecipientSearchScreen extends Screen implements ConnectivityListener {
	/**
	 * Stays -1 until the constructor stores the mode; values other than 1, 2 or 3 only log
	 * warnings in the mode switches.
	 */
	private int mode = -1;
	private String enrolmentCode = "";
	private VaccinationPending patient = null;
	/**
	 * Snapshot of patient taken when a search starts, so "Register new recipient" can restore the
	 * typed details after a found recipient replaced them; null hides that button.
	 */
	private VaccinationPending previousPatient = null;
	/**
	 * When true, updateView shows the full form even though the recipient has no patient id.
	 */
	private boolean manualEntry = false;
	/* Views */
	private TextInputField enrolmentCodeField = null;
	private LayoutContainer offlineRow = null;
	private RowWrapper detailsSection = null;
	private LayoutContainer detailsRow = null;
	private LayoutContainer idRow = null;
	private TextInputField identifierField = null;
	private AddressWidget addressField = null;
	private TextInputField emailField = null;
	private TextInputField telephoneField = null;
	private StyledText nameLabel = null, dobLabel = null, idLabel = null, genderLabel = null;
	private TextDisplayable registerNewButton = null;
	private TextInputField nameField = null;

	public RecipientSearchScreen(int mode, VaccinationPending patient) {
		if (mode == 1)
			setTitleFormatted("Check In");
		else if (mode == 2)
			setTitleFormatted("Confirm Recipient");
		else if (mode == 3) {
			setTitleFormatted("Identify Recipient");
			// Only identify mode is marked as a root screen.
			setRootScreen(true);
		} else {
			setTitleFormatted("Identify Recipient");
			Logger.logWarning("Unhandled mode " + mode);
		}

		this.mode = mode;

		// Sanity check
		if (patient == null)
			patient = VaccinationPending.create();
		// A null patient is replaced by an empty one, so later calls on patient need no null
		// checks.
		this.patient = patient;
	}	
	
	/**
	 * Checks in from the local appointment cache when a slot for today exists, and otherwise asks
	 * the server; offline devices are stopped before either.
	 */
	private void checkIn() {
		/* Check the device is online */
		if (!AppState.getKeyStore().isOnline()) {
			Dialogs.showLegacyShort("You are offline so cannot check this person in.");
			return;
		}

		AppointmentEvent currentSlot = null;
		String uniqueId = patient.getPatientUniqueId();
		// A blank unique id skips the cache lookup, so such patients always go to the server.
		if (!StringUtils.isBlank(uniqueId))
			currentSlot = findCheckedInPatient(uniqueId);

		if (currentSlot == null)
			checkInOnServer(uniqueId);
		else {
			// A slot with status 0 is checked in on a copy of the cached entity, saved with
			// SaveEntityJob and shown on CheckedInScreen; any other status triggers a confirmation
			// dialog, and only a yes leads to a second server check-in.
			if (currentSlot.getStatus() == 0) {
				AppointmentEvent newSlot = (AppointmentEvent) currentSlot.copyEntity();
				newSlot.checkIn();
				SaveEntityJob.save(newSlot);

				resetSearch();
				CheckedInScreen.checkIn(newSlot);
			} else {
				String time = currentSlot.getStart().toDisplayString();
				Dialogs.showLegacyYesNoAction(new Startable() {
					@Override
					public void onStart() {
						checkInOnServer(uniqueId);
					}

					@Override
					public void onStop() {}
				}, "This person was checked in at {0}, are you sure you want to check them in again?", SmartList.singleton(time));
			}
		}
	}
	
	/**
	 * Scans the cached appointments in order and returns the first slot for this patient that
	 * starts today and is still editable, or null when none matches.
	 */
	private AppointmentEvent findCheckedInPatient(String uniqueId) {
		ArrayList<AppointmentEvent> slots = StorableCache.getMjItems();
		for (int i = 0; i < slots.size(); i++) {
			AppointmentEvent slot = slots.get(i);
			boolean matches = uniqueId.equals(slot.getPatientUniqueId());
			boolean checkedInToday = slot.getStart().isToday();
			boolean notCheckedOut = slot.isEditable();
			if (matches && checkedInToday && notCheckedOut)
				return slot;
		}

		return null;
	}
	
	/**
	 * The blank entry -1 means no ID type is chosen; the validators treat -1 as no ID, -2 as
	 * national ID and 29 as an eleven-digit check-digit number.
	 */
	private PairList<Long> idTypeOptions() {
		PairList<Long> pl = new PairList<>();
		pl.addLongLabel(-1, "");
		pl.addLongLabel(-2, "National ID");
		pl.addLongLabel(22, "Passport Number");
		pl.addLongLabel(29, "Vacc Programme ID");

		return pl;
	}

	private void offerManualEntry() {
		Dialogs.showLegacyYesNoAction(new Startable() {
			@Override
			public void onStart() {
				manualEntry = true;
				updateView();
			}

			@Override
			public void onStop() {}
		}, "The provided details do not match to an existing record on SystmOne. Do you want to enter demographic details manually?", null);
	}

	private void showRecipientChoices(SmartList<Patient> patients, boolean local) {
		// A null entry is appended so the chooser can hand null to selectRecipient, which then
		// turns on manual entry.
		patients.add(null);

		SelectPatientScreen.show(patients, local, new Consumer<Patient>() {
			@Override
			public void accept(Patient selected) {
				selectRecipient(selected);
			}
		});
	}

	private void handleSearchResult(ServerResponse sr, SmartList<Patient> localPatients) {
		SmartList<Patient> patients;
		boolean local;

		// A successful reply merges the server's matches with the local ones; a failure either
		// drops to manual entry or, while pending, uses the local matches alone.
		if (sr.isOk()) {
			PatientSearchReply reply = (PatientSearchReply)sr.getPayload();
			String error = reply.getValidationError();
			// A server-side validation error ends the search with a message and ignores any local
			// matches.
			if (!StringUtils.isBlank(error)) {
				Dialogs.showLongMessage(error);
				return;
			}

			patients = reply.getPatients();
			patients.addAll(localPatients);
			local = false;
		} else {
			if (!sr.isPending()) {
				Dialogs.showLegacyShort("There was an error searching for recipient details on SystmOne. Please enter additional demographic details which will be used to find or register the recipient.");
				
				/* On failure fall back to manual entry of the recipient's details */
				manualEntry = true;
				updateView();
				return;
			}

			patients = new SmartList<Patient>(localPatients);
			local = true;
		}

		// Example: no matches offers manual entry, exactly one is selected without asking, and two
		// or more open the chooser.
		if (patients.size() == 0)
			offerManualEntry();
		else if (patients.size() == 1)
			selectRecipient(patients.first());
		else
			showRecipientChoices(patients, local);
	}

	/**
	 * Every public opener goes through the access-rights check before the screen is built.
	 */
	private static void openScreen(int mode, VaccinationPending patient) {
		if (!checkAccessRights(mode))
			return;

		ScreenRouter.openScreen(new RecipientSearchScreen(mode, patient));
	}
	
	public static void openCheckIn() {
		openScreen(1, null);
	}

	public static void openIdentify() {
		openScreen(3, null);
	}

	public static void openIdentifyFor(VaccinationPending patient) {
		openScreen(3, patient);
	}

	public static void openConfirm(VaccinationPending patient) {
		openScreen(2, patient);
	}

	/**
	 * Carries the current patient's certificate over when replacing it with the chosen recipient's
	 * details; null switches to manual entry instead.
	 */
	private void selectRecipient(Patient recipient) {
		if (recipient != null) {
			VaccinationCertificate certificate = (this.patient != null) ? this.patient.getCertificate() : null;
			this.patient = VaccinationPending.createFromDetails(recipient);
			this.patient.setCertificate(certificate);
		} else
			manualEntry = true;

		updateView();
		refreshPlatform();
	}
	
	/**
	 * Blank input, non-digit input and values beyond the long range are rejected on the field.
	 * Parsing drops leading zeros, so "00123" becomes 123.
	 */
	private void retrieveByEnrolmentCode() {
		/* The enrolment code is empty */
		if (StringUtils.isBlank(enrolmentCode)) {
			enrolmentCodeField.setErrorText("You must enter a code");
			return;
		}

		/* Otherwise, its valid */
		enrolmentCodeField.setErrorText("");
		// Parsing and re-formatting normalises the code before it is sent.
		final String code;
		try {
			code = StringUtils.fromLong(Long.parseLong(enrolmentCode));
		} catch (NumberFormatException e) {
			enrolmentCodeField.setErrorText("This is not a valid code");
			return;
		}
		// resetSearch runs before the lookup starts, clearing the current recipient, the entered
		// code and the field's visibility.
		resetSearch();
		// The lookup runs as a background task; the consumer selects the returned patient, redraws
		// and saves the patient through Session.savePatient.
		BackgroundTasks.execute(new Provider<ConsultationLinkState>() {
			@Override
			public ConsultationLinkState get() {
				return Session.retrieveWithOptions(code, null, true);
			}
		}, new Consumer<ConsultationLinkState>() {

			@Override
			public void accept(ConsultationLinkState state) {
				// The not-found error is set only when no patient came back and the state reports
				// no issues of its own.
				Patient patient = state.showErrorsAndGetPatient();
				if (patient != null) {
					selectRecipient(patient);
					RecipientSearchScreen.this.patient.setEnrolmentCode(enrolmentCode);
					updateView();
					refreshPlatform();
					Session.savePatient(patient, false);
				} else if (!state.hasIssues())
						enrolmentCodeField.setErrorText("Failed to find recipient");
			}
		}, "Retrieve patient from covid test screen");
	}
	
	/**
	 * Clears errors, manual entry, the code and the recipient, then redraws. enrolmentCodeField is
	 * null in confirm mode (2) because createLayout skips it there.
	 */
	private void resetSearch() {
		identifierField.setErrorText(null);
		manualEntry = false;
		enrolmentCode = "";
		if (enrolmentCodeField != null)
			enrolmentCodeField.setVisible(false);
		patient = VaccinationPending.create();
		updateView();
		refreshPlatform();
	}

	private void scanQrCode() {
		AppFacade.getController().sendSingle(BarcodeFormat2.QR, new Consumer<String>() {
			@Override
			public void accept(String data) {
				// In the bespoke environment a failed scan (null data) is replaced by a fixed
				// sample payload, so the flow can still be exercised.
				if ((data == null) && AppState.isEnvironment("bespoke")) {
					Logger.log("Faking barcode - it failed, probably running in emulator");
					data = "{\"Forenames\":\"Jane\",\"Surname\":\"Doe\",\"NationalID\":\"9000002648\",\"DateOfBirth\":\"01 Nov 2000\",\"Address\":\"1 Example Road, Exampletown EX1 1AA\"}";
				}

				if (data != null) {
					try {
						// On a parse failure patient keeps its previous value, the empty one set
						// by resetSearch before the scan, and only a message is shown.
						patient = VaccinationPending.createFromBarcode(data);
					} catch (Throwable t) {
						Dialogs.showLegacyShort("Unable to read barcode");
						Logger.log("Exception parsing barcode: " + t);
					}

					refreshPlatform();

					// A parsed payload without a patient id triggers a search when online;
					// otherwise the view just shows what was read.
					if (!patient.hasPatientId() && ApiClient.isOnlineAndReady())
						searchRecipient();
					else
						updateView();
				}
			}
		});
	}

	/**
	 * Uses the same bespoke fallback as scanQrCode. The scanned record replaces patient, and a
	 * search starts only when the client is online and ready; otherwise only refreshPlatform runs.
	 */
	private void scanIdDocument() {
		AppFacade.getController().fetchResults(new Consumer<PersonNameInfo>() {
			@Override
			public void accept(PersonNameInfo result) {
				if ((result == null) && AppState.isEnvironment("bespoke")) {
					Logger.log("Faking id result - it failed, probably running in emulator");
					result = new PersonNameInfo();
					result.setDisplayName("John Doe");
					result.setCode("9164554619");
					result.setPriority(-2);
					result.setYear(1980);
					result.setMonth(1);
					result.setDay(1);
					result.setAddressLine("Waah");
					result.setLabel("M");
				}

				if (result != null) {
					patient = VaccinationPending.createFromRecord(result);
					Logger.log("Scanned document type '" + result.getCategory() + "'");
					refreshPlatform();

					/* Search for the patient */
					if (ApiClient.isOnlineAndReady())
						searchRecipient();
				}
			}
		});
	}

	private void searchRecipient() {
		onResume();
		// Kept so "Register new recipient" can bring back these details after a match replaces
		// them.
		previousPatient = patient;

		/* Get the search details from the patient */
		RegistrationSearchRequest req = new RegistrationSearchRequest();
		long type = patient.getIdType();
		String id = patient.getNationalId();
		DateTime dob = patient.getDateOfBirth();
		String gender = patient.getSex();
		// The free-text name is split into forename and surname for the request and the local
		// search.
		PersonName personName = PersonName.parse(patient.getName());
		String forename = personName.getFirstName();
		String surname = personName.getSurname();
		req.setFirstName(forename);
		req.setSurname(surname);
		req.setNhsNumber(id);
		req.setHospitalNumberType(type);
		req.setDateOfBirth(dob);
		req.setGender(gender);

		SmartList<Patient> localRecipients = new SmartList<Patient>();

		// With the local-save feature flag on, the local database is also searched on forename,
		// surname, id and, if set, the birth date text; otherwise the local list stays empty.
		if (ClientProperties.isFlagSet(FeatureFlag.BRIGID_SAVE_FULL_PATIENT_NOT_PENDING_VACC)) {
			SmartList<String> searchText = SmartList.of(forename, surname, id);
			if (dob.hasValue())
				searchText.add(dob.toDateString());

			RecordFilter query = Patient.createQuery();
			localRecipients = DatabaseService.getInstance().loadEntitiesForNames(0, searchText, query);
		}

		// Copied into a final variable so the anonymous consumer can capture it.
		final SmartList<Patient> results = localRecipients;
		ApiClient.sendAsync(req, new Consumer<ServerResponse>() {
			@Override
			public void accept(ServerResponse sr) {
				handleSearchResult(sr, results);
			}
		}, "Doing patient search");
	}

	private void updateView() {
		// The ID-entry row is shown only while patient has no patient id, and the details row only
		// once it has one.
		boolean recipientNotFound = !patient.hasPatientId();
		idRow.setVisible(recipientNotFound);
		detailsRow.setVisible(!recipientNotFound);
		registerNewButton.setVisible(false);

		if (!recipientNotFound) {
			String name = patient.getName();
			String id = patient.getNationalId();
			String dob = patient.getDateOfBirthText();
			String gender = patient.getSexDisplay();

			/* Append the id type to the id details */
			short type = (short)patient.getIdType();
			// The id type is narrowed to short for PasIdTypes, and the text shown is the id with
			// that type's suffix.
			String detail = PasIdTypes.withPasIdSuffix(type, id);

			/* Set the labels with the recipient details */
			nameLabel.setText(name);
			dobLabel.setTextOrHide(detail);
			idLabel.setTextOrHide(dob);
			genderLabel.setTextOrHide(gender);
			// Register new is offered only when a search snapshot exists, meaning a search
			// replaced the typed details.
			registerNewButton.setVisible(previousPatient != null);
		}

		boolean offline = !AppState.getKeyStore().isOnline();

		/* Offer only the search until a recipient is found or entered manually (offline only if local saving is enabled) */
		boolean noForm = recipientNotFound && !manualEntry;
		// Example: with no recipient, no manual entry and the device online, the contact fields
		// are hidden and the button reads Search. Offline without the local-save flag, the search
		// step is skipped and the full form appears with the mode's button.
		if (noForm && (!offline || ClientProperties.isFlagSet(FeatureFlag.BRIGID_SAVE_FULL_PATIENT_NOT_PENDING_VACC))) {
			addressField.setVisible(false);
			emailField.setVisible(false);
			telephoneField.setVisible(false);
			setFloatingActionButtonTx("Search");
		} else {
			addressField.setVisible(true);
			emailField.setVisible(true);
			telephoneField.setVisible(true);

			if (mode == 1)
				setFloatingActionButtonTx("Check In");
			else if (mode == 2)
				setFloatingActionButtonTx("Vaccinate");
			else if (mode == 3)
				setFloatingActionButtonTx("Vaccinate");
			else
				Logger.logWarning("Unhandled mode " + mode);
		}

		/* If offline show the appropriate hints */
		offlineRow.setVisible(offline);
	}

	/**
	 * Example: a passport type with a filled identifier passes; type -1 with only a name fails
	 * with the combined message, since the birth date and gender are also needed.
	 */
	private boolean validateSearch() {
		/* Does the user have an id */
		boolean hasId = (!StringUtils.isBlank(patient.getNationalId()) && (patient.getIdType() != -1));

		/* Do we have the basic details */
		boolean hasDetails = (!StringUtils.isBlank(patient.getName()) && !DateTime.isEmptyDate(patient.getDateOfBirth()) && !StringUtils.isBlank(patient.getSex()));

		/* If we don't have these the search is invalid */
		if (!hasId && !hasDetails) {
			Dialogs.setErrorLocalized(identifierField, "You must enter either an ID Type and Identifier, or all of the following:\n - a name\n - a date of birth\n - a gender");
			return false;
		}

		/* We must also check that if we have an id, that it checks out */
		if (!validateIdFormat())
			return false;

		/* Otherwise, its valid */
		identifierField.setErrorText(null);
		return true;
	}

	private boolean validateIdFormat() {
		/* Is an id present (may not be the case if we have details instead) and has an identifier type been selected */
		long idType = patient.getIdType();
		String id = patient.getNationalId();
		boolean valid = true;
		// Applies only when both an id and a type are present; any type other than -2 or 29, or a
		// missing id or type, passes.
		if (!StringUtils.isBlank(id) && (idType != -1)) {
			/* If this is a national id check it */
			if (idType == -2)
				valid = AccessRules.isValidIdentifier(id);
			else if (idType == 29)
				valid = CheckDigits.isValidElevenDigit(LongUtil.parseLongOrDefault(patient.getNationalId(), -1));
		}

		/* If its not valid, mark the field invalid */
		if (!valid)
			Dialogs.setErrorLocalized(identifierField, "This is not a valid ID format.");

		return valid;
	}

	/**
	 * The send runs in a background task. Any failure shows a message and returns null, which the
	 * consumer ignores.
	 */
	private void checkInOnServer(final String uniqueKey) {
		BackgroundTasks.execute(new Provider<AppointmentEvent>() {
			@Override
			public AppointmentEvent get() {
				patient.ensureUniqueKey();

				/* Send the ID to the server */
				CheckMassVaccPatientInMessage req = CheckMassVaccPatientInMessage.create(patient);
				ServerResponse sr = ApiClient.send(req);
				if (!ServerResponse.isSuccessful(sr)) {
					Dialogs.showLegacyLocalizedKeyed("There was an error checking in. Please make sure you are online and try again.");
					return null;
				}

				/* Check for any errors */
				if (req.hasError()) {
					req.showError();
					return null;
				}

				/* Return the slot so it can be saved to the database */
				return req.getSlot();
			}
		}, new Consumer<AppointmentEvent>() {
			@Override
			public void accept(AppointmentEvent slot) {
				if (slot == null)
					return;

				// A returned slot is saved locally, then the search is cleared and the checkout
				// screen opened, so the next scan starts from an empty form.
				DatabaseService.getInstance().saveStorable(slot);

				/* Reset the page ready for the next scan operation */
				resetSearch();

				/* Move onto the user check out screen */
				CheckedInScreen.checkOut(slot);
			}
		}, "Checking Mass Vacc Patient In");
	}

	/**
	 * Mode 1 needs the register right, 2 the save right and 3 both; any other mode is refused
	 * after a warning. The register check comes first, so a user lacking both sees only the
	 * register message.
	 */
	private static boolean checkAccessRights(int mode) {
		boolean checkRegister, checkSave;
		if (mode == 1) {
			checkRegister = true;
			checkSave = false;
		} else if (mode == 2) {
			checkRegister = false;
			checkSave = true;
		} else if (mode == 3) {
			checkRegister = true;
			checkSave = true;
		} else {
			Logger.logWarning("Unhandled mode " + mode);
			return false;
		}
	
		/* Check the user has the necessary rights */
		if (checkRegister && !AccessRight.canRegisterPatients()) {
			Dialogs.showLegacyShort("You do not have the access right to register patients.");
			return false;
		}
	
		/* If we are identifying check we have the access rights to save them */
		if (checkSave && !AccessRight.canSavePatientRecords()) {
			Dialogs.showLegacyShort("You do not have the access right to save patients.");
			return false;
		}
	
		/* Otherwise, the user is allowed to proceed */
		return true;
	}

	@Override
	public void hideFabButton() {
		// Pairs with showFabButton: this redraws and starts listening for connectivity changes,
		// and showFabButton stops listening, so the connectivity callbacks update the view only
		// between the two calls.
		super.hideFabButton();

		/* Re-initialise the form based on current conditions */
		updateView();

		/* Register for notifications of connectivity state changes */
		AppState.getKeyStore().addListener(this);
	}

	@Override
	public void onShow() {
		// Every showing starts from a cleared search through resetSearch.
		resetSearch();
	}

	@Override
	public boolean onButtonPressed(String buttonIdentifier) {
		// Handled identifiers return true, and unknown ones go to the superclass.
		if (buttonIdentifier.equals("Search")) {
			if (validateSearch())
				searchRecipient();
		} else if (buttonIdentifier.equals("Reset Search"))
			resetSearch();
		else if (buttonIdentifier.equals("Register new recipient")) {
			/* If the user wants to register a new recipient then turn on register new mode, leaving the previous details in there whilst they review */
			manualEntry = true;
			// Restores the typed details captured before the search and clears the snapshot, which
			// hides the button on the next redraw.
			patient = previousPatient;
			previousPatient = null;
			updateView();
			refreshPlatform();
		} else if (buttonIdentifier.equals("Check In")) {
			if (isValid())
				checkIn();
		} else if (buttonIdentifier.equals("Vaccinate")) {
			if (isValid()) {
				// Confirm mode calls updateCurrentRecord on the patient before vaccination.
				if (mode == 2)
					patient.updateCurrentRecord();

				VaccineScreen.open(patient);
			}
		} else if (buttonIdentifier.equals("Scan ID Document")) {
			resetSearch();
			// The scan buttons exist only outside confirm mode, so enrolmentCodeField is non-null
			// here.
			enrolmentCodeField.setVisible(false);
			scanIdDocument();
		} else if (buttonIdentifier.equals("Scan QR Code")) {
			resetSearch();
			enrolmentCodeField.setVisible(false);
			scanQrCode();
		} else if (buttonIdentifier.equals("Enter Pre Enrolment Code")) {
			// Each press toggles the code field between shown and hidden.
			boolean visible = enrolmentCodeField.getVisible();
			enrolmentCodeField.setVisible(!visible);
		} else if (buttonIdentifier.equals("CodeEntered"))
			retrieveByEnrolmentCode();
		else
			return super.onButtonPressed(buttonIdentifier);

		return true;
	}

	@Override
	public void showFabButton() {
		super.showFabButton();

		/* Stop listening for connectivity state changes */
		AppState.getKeyStore().removeListener(this);
	}

	/**
	 * These accessors carry the source property names set in createLayout and read or write
	 * through patient, so replacing patient changes what they return.
	 */
	public AddressDetails getAddress() {
		return patient.getAddress();
	}
	
	public DateTime getDob() {
		return patient.getDateOfBirth();
	}
	
	public String getEmailAddress() {
		return patient.getEmail();
	}

	public String getEnrolmentCode() {
		return enrolmentCode;
	}

	public String getGender() {
		return patient.getSex();
	}

	public String getId() {
		return patient.getNationalId();
	}
	
	public long getIdType() {
		return patient.getIdType();
	}
	
	public String getName() {
		return patient.getName();
	}
	
	public String getTelephone() {
		return patient.getPhone();
	}

	@Override
	public void goneOffline() {
		// Each connectivity change re-runs updateView, so the offline row and the search-or-form
		// choice follow the device's state.
		updateView();
	}

	@Override
	public void goneOnline() {
		updateView();
	}

	@Override
	public void gonePermanentlyOffline() {
		updateView();
	}

	@Override
	protected boolean isValid() {
		// For a recipient without a patient id, a name problem marks the name field but lets
		// checking continue, while a failed ID format returns false at once.
		boolean valid = super.isValid();
		
		/* Ensure the manually entered name and id are legitimate */
		if (!patient.hasPatientId()) {
			/* Check the name first */
			String name = getName();
			String problem = PersonName.parse(name).validate(AccessRules.isOnlineDemo());
			if (!StringUtils.isBlank(problem)) {
				nameField.setErrorText(problem);
				valid = false;
			}

			/* Validate the id */
			if (!validateIdFormat())
				return false;
		}

		return valid;
	}
	
	/**
	 * Each setter writes into the current patient object rather than into a field of the screen.
	 */
	public void setAddress(AddressDetails address) {
		patient.setAddress(address);
	}
	
	public void setDob(DateTime dob) {
		patient.setDateOfBirth(dob);
	}

	public void setEmailAddress(String emailAddress) {
		patient.setEmail(emailAddress);
	}

	public void setEnrolmentCode(String enrolmentCode) {
		this.enrolmentCode = enrolmentCode;
	}
	
	public void setGender(String gender) {
		patient.setSex(gender);
	}

	public void setId(String id) {
		patient.setNationalId(id);
	}
	
	public void setIdType(long idType) {
		patient.setIdType(idType);
	}

	public void setName(String name) {
		patient.setName(name);
	}
	
	public void setTelephone(String telephone) {
		patient.setPhone(telephone);
	}

	@Override
	protected ViewItem createLayout() {
		LayoutContainer content = createHorizontalPanel(Orientation.VERTICAL);

		/* Create the scanning functionality unless confirming a recipient */
		if (mode != 2) {
			// Confirm mode (2) gets no scan buttons and no enrolment code field.
			RowWrapper scanPanel = content.addChild(createPanel(Orientation.VERTICAL));

			SmartList<ViewItem> children = new SmartList<>();
			children.add(ImageTextButtonItem.createLocalized(this, "Scan ID Document", "profile_idnumber", this));
			children.add(ImageTextButtonItem.createLocalized(this, "Scan QR Code", "qrcode", this));

			ItemGridLayout iconGrid = new ItemGridLayout(this, children, 100, true, false);
			scanPanel.addChild(iconGrid);
	
			/* Create a field for entering the enrolment code */
			enrolmentCodeField = scanPanel.addChild(createToggleTx(false, "Code"));
			enrolmentCodeField.setSourceProperty("EnrolmentCode");
			enrolmentCodeField.setKeyboard(KeyboardLayout.NUMBERS);
			// Pressing Go on the keyboard sends "CodeEntered", which onButtonPressed turns into
			// the code lookup.
			enrolmentCodeField.setEnterKeyCommand("CodeEntered", ImeAction.GO);
			enrolmentCodeField.setVisible(false);
		}

		/* Shown while the device is offline */
		offlineRow = content.addChild(createHorizontalPanel(Orientation.HORIZONTAL));
		offlineRow.setPadding(Spacing.TINY, Spacing.NONE, Spacing.TINY, Spacing.NONE);
		offlineRow.addAligned(createImageButton("offline_cloud", IconSize.MEDIUM, IconColour.PRIMARY), Alignment.CENTRED);
		offlineRow.addAligned(createTextWithLines("You are currently offline.", 0), Alignment.CENTRED);
		offlineRow.setVisible(false);

		/* Create the page structure */
		detailsSection = content.addChild(createPanel(Orientation.VERTICAL));

		/* Details header */
		StyledText heading = createBodyLabelTx("Recipient Details");
		detailsSection.addAligned(heading, Alignment.CENTRED).setStyle(TextStyle.HEADING);

		/* Recipient Details Section */
		detailsRow = detailsSection.addChild(createHorizontalPanel(Orientation.VERTICAL));
		detailsRow.setItemGap(Spacing.SMALL);

		nameLabel = detailsRow.addChild(createBodyText());
		nameLabel.setStyle(TextStyle.HEADING);

		dobLabel = detailsRow.addChild(createBodyText());
		idLabel = detailsRow.addChild(createBodyText());
		genderLabel = detailsRow.addChild(createBodyText());

		/* Recipient ID fields (shown while the recipient has no patient id) */
		idRow = detailsSection.addChild(createHorizontalPanel(Orientation.VERTICAL));

		FormField idTypeField = idRow.addChild(createSwitchTx("ID Type", false));
		idTypeField.setSourceProperty("IdType");
		idTypeField.setListData(idTypeOptions());

		identifierField = idRow.addChild(createToggleTx(false, "Identifier"));
		identifierField.setSourceProperty("Id");
		// The identifier accepts only ASCII letters and digits.
		identifierField.setValidRegexp("[a-zA-Z0-9]*");

		nameField = idRow.addChild(createToggleTx(false, "Recipient Name"));
		nameField.setSourceProperty("Name");
		nameField.setMandatory(true);

		DatePicker2 dobField = idRow.addChild(createDatePickerTx(PickerMode.DATE, "Date Of Birth"));
		dobField.setSourceProperty("Dob");
		dobField.setSelectYearFirst(true);
		dobField.setMandatory(true);

		FormField gender = idRow.addChild(createSwitchTx("Gender", false));
		gender.setSourceProperty("Gender");

		SmartList<KeyValueItem<String, String>> typeValues = GenderCodes.getGenderOptions();
		PairList<String> typeOptions = new PairList<String>(typeValues);
		// A blank option with a null key goes first, so no gender is preselected.
		typeOptions.insert(0, null, "");
		gender.setListData(typeOptions);
		gender.setMandatory(true);

		/* Recipient address */
		addressField = detailsSection.addChild(new AddressWidget(this, "Address"));
		addressField.setSourceProperty("Address");
		// Address, email and telephone start hidden; updateView decides when they appear.
		addressField.setVisible(false);

		/* Email address */
		emailField = detailsSection.addChild(createToggleTx(false, "Email Address"));
		emailField.setSourceProperty("EmailAddress");
		emailField.setKeyboard(KeyboardLayout.EMAIL_ADDRESS);
		emailField.setVisible(false);

		/* Telephone number */
		telephoneField = detailsSection.addChild(createToggleTx(false, "Telephone"));
		telephoneField.setSourceProperty("Telephone");
		telephoneField.setKeyboard(KeyboardLayout.PHONE_NUMBER);
		telephoneField.setVisible(false);

		/* Add the register new / reset search buttons */
		LayoutContainer row = detailsSection.addAligned(createHorizontalPanel(Orientation.HORIZONTAL), Alignment.START);

		TextDisplayable resetButton = createButtonTx(Emphasis.LOW_EMPHASIS, "Reset Search");
		row.addChild(resetButton);

		registerNewButton = createButtonTx(Emphasis.LOW_EMPHASIS, "Register new recipient");
		row.addChild(registerNewButton);

		/* Add the fab button */
		setFloatingActionButtonTx("Search");

		/* Return the content */
		return content;
	}
}
