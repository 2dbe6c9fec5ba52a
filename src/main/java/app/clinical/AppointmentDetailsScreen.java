/*
 * Shows one appointment and lets the user book, cancel, add a calendar reminder or join a video
 * consultation. The appointment is either an existing AppointmentEvent opened through
 * openAppointment or a free Slot opened through openBookingSlot. createLayout builds the view via
 * addContent, which first resolves the staff member and the organisation or branch context that
 * later reminders use. UI commands arrive as action strings in handleUnknownAction, which hands
 * them to booking or cancelling. Both send a request through ApiClient and, on success, update the
 * background patient's stored list and save it through DatabaseService. Free bookings go straight
 * to the server, while paid ones pass through PurchaseSummaryScreen first.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Timer;

public class AppointmentDetailsScreen extends Screen {

    /**
     * Bound to the "Remind me" toggle through the AddReminder property; when true, a successful
     * booking also schedules a reminder.
     */
    private boolean addReminder = false;
    /**
     * Starts empty and goes as-is into the BookAppointmentRequest when the user leaves the reason
     * field blank.
     */
    private String reasonForBooking = "";
    /**
     * Set only by openAppointment and null in booking mode, where bookingSlot is used instead.
     */
    private AppointmentEvent appointment = null;
    /**
     * Set only by openBookingSlot; getAppointmentTitle and getStaffMember read it whenever
     * appointment is null.
     */
    private Slot bookingSlot = null;
    /**
     * Pre-filled from the slot's unit when booking; otherwise resolveStaff looks it up on first
     * layout. saveAppointment also adds it to the patient.
     */
    private Organisation organisation = null;
    /**
     * Set only by openBookingSlot; addReasonField reads its settings, so it must be non-null in
     * booking mode.
     */
    private Organisation practice = null;
    /**
     * Chooses between the booking and viewing layouts in createLayout and picks the org message
     * key in addContent.
     */
    private boolean booking = false;
    /**
     * Either the organisation or its resolved branch; it supplies the contact details, the org
     * settings and the reminder's reference address.
     */
    private Identified screenContext = null;
    private LabelledView reminderButton = null;
    private TextDisplayable videoButton = null;
    private Timer timer = null;
    /**
     * Set when performBooking finishes so that getRunnableToRunAfterFinishScreen can show the
     * success toast.
     */
    private boolean booked = false;

    public AppointmentDetailsScreen() {
        setTitleFormatted("Appointment Details");
    }

    /**
     * Takes the charge from the slot's clinic session. A charge that is not positive, such as
     * zero, books straight away through performBooking. A positive charge opens
     * PurchaseSummaryScreen with the request and books only in its callback. Both paths book for
     * the session's background patient.
     */
    private void bookAppointment() {
        Patient backgroundPatient = Session.getBackgroundPatient();
        final Patient patientToUse = backgroundPatient;
        ClinicSession clinicSession = bookingSlot.getEvent();
        final BookAppointmentRequest request = new BookAppointmentRequest(patientToUse, practice, clinicSession, bookingSlot, reasonForBooking);
        Money totalCharge = clinicSession.getTotalCharge();
        if (!totalCharge.isPositive()) {
            performBooking(patientToUse, request);
            return;
        }
        String appointmentString = Localizer.translateSimple("Appointment");
        PurchaseSummaryScreen.launch(totalCharge, appointmentString, organisation, request, new Consumer<PaymentRecord>() {
            @Override
            public void accept(PaymentRecord pr) {
                // A null record means no payment result came back, so nothing is booked.
                if (pr == null) {
                    return;
                }
                // The record handed back is treated as the request that was passed to launch, so
                // it is cast back to read its slot and any error.
                final BookAppointmentRequest request = (BookAppointmentRequest) pr;
                // Saves locally only when the request reports no error and carries a slot.
                if (!request.showErrorIfAny() && request.getSlot() != null) {
                    final AppointmentEvent appointmentEvent = saveAppointment(patientToUse, request);
                    if (addReminder) {
                        sendReminder(appointmentEvent, screenContext, new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean result) {
                            }
                        });
                        return;
                    }
                }
            }
        });
    }

    /**
     * Passes requestBooking to BackgroundTasks as the work to run. The result consumer ignores
     * null, which requestBooking returns for any server or request error.
     */
    private void performBooking(final Patient patientToUse, final BookAppointmentRequest request) {
        BackgroundTasks.execute(new Provider<AppointmentEvent>() {
            @Override
            public AppointmentEvent get() {
                return requestBooking(patientToUse, request);
            }
        }, new Consumer<AppointmentEvent>() {
            @Override
            public void accept(AppointmentEvent appointmentEvent) {
                if (appointmentEvent != null) {
                    // onDone marks the screen booked and pops it whatever success value it gets,
                    // so the screen closes even when reminder scheduling reports false.
                    Consumer<Boolean> onDone = new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean success) {
                            booked = true;
                            ScreenRouter.popScreen();
                        }
                    };
                    if (addReminder) {
                        sendReminder(appointmentEvent, screenContext, onDone);
                    } else {
                        onDone.accept(Boolean.TRUE);
                    }
                }
            }
        }, "Booking appointment");
    }

    /**
     * There are three outcomes. A failed server response shows the offline dialog and yields null.
     * A request that reports its own error also yields null. Only a clean response saves the
     * appointment to the patient and returns it.
     */
    private AppointmentEvent requestBooking(Patient patient, BookAppointmentRequest request) {
        ServerResponse updateSaveResult = ApiClient.send(request);
        boolean result = ServerResponse.isSuccessful(updateSaveResult);
        if (!result) {
            Dialogs.showLegacyLocalizedKeyed("There was an error booking the appointment. Please make sure you are online and try again.");
            return null;
        } else if (request.showErrorIfAny()) {
            return null;
        } else {
            return saveAppointment(patient, request);
        }
    }

    /**
     * removeAppointment runs as the background work and returns a plain boolean, so the consumer
     * never receives null. On true, a confirmation dialog is shown whose Runnable pops the screen.
     */
    private void cancelAppointment() {
        BackgroundTasks.execute(new Provider<Boolean>() {
            @Override
            public Boolean get() {
                return Boolean.valueOf(removeAppointment(appointment));
            }
        }, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean success) {
                if (success.booleanValue()) {
                    Dialogs.showLegacyRunnableDialog(Localizer.translateSimple("Appointment cancelled successfully."), "px.mw.core.message_util.generic_dialog", new Runnable() {
                        @Override
                        public void run() {
                            ScreenRouter.popScreen();
                        }
                    });
                }
            }
        }, "Cancelling appointment");
    }

    /**
     * A null response counts as status 1, so only a response with status 0 goes on to the save
     * check. Even then the request can report a failed save; its own error text is then shown and
     * false returned. On success the appointment is removed from the patient's getDrugList and the
     * patient is saved, the reverse of saveAppointment.
     */
    private boolean removeAppointment(AppointmentEvent currentAppointment) {
        Patient patient = Session.getBackgroundPatient();
        CancelAppointmentRequest cancelRequest = new CancelAppointmentRequest(patient, currentAppointment);
        ServerResponse updateResult = ApiClient.send(cancelRequest);
        int status = updateResult != null ? updateResult.getStatus() : 1;
        if (status == 0) {
            boolean saveSuccessful = cancelRequest.isSaveSuccessful();
            if (!saveSuccessful) {
                String errorMsg = cancelRequest.getErrorMessage();
                Dialogs.showLegacyDefault(errorMsg);
                return false;
            }
            patient.getDrugList().remove(currentAppointment);
            DatabaseService.getInstance().saveStorable(patient);
            return true;
        }
        Dialogs.showLegacyLocalizedKeyed("There was an error cancelling the appointment. Please make sure you are online and try again.");
        return false;
    }

    /**
     * Needs appointment or bookingSlot to be set, and each factory method sets one of them. With a
     * slot, the range is formatted from the slot's start and end.
     */
    private String getAppointmentTitle() {
        if (appointment != null) {
            return appointment.getTimeRangeText();
        }
        return AppointmentEvent.formatTimeRange(bookingSlot.getStart(), bookingSlot.getEnd());
    }

    /**
     * Unlike the title, this falls back to an empty string when neither source is set.
     */
    private String getAppointmentSubtitle() {
        if (appointment != null) {
            return appointment.getSlotTypeName();
        } else if (bookingSlot != null) {
            return bookingSlot.getSlotTypeName();
        } else {
            return "";
        }
    }

    /**
     * Adds the request's slot event to the patient's getDrugList, the same list removeAppointment
     * removes from. It then records the role and this screen's organisation on the patient and
     * saves it. The event is returned so that callers can schedule a reminder for it.
     */
    private AppointmentEvent saveAppointment(Patient patientToUse, BookAppointmentRequest bookRequest) {
        ArrayList appointments = patientToUse.getDrugList();
        AppointmentEvent apptEvent = bookRequest.getSlot();
        appointments.add(apptEvent);
        patientToUse.addRole(bookRequest.getRole());
        patientToUse.addOrganisation(this.organisation);
        DatabaseService.getInstance().saveStorable(patientToUse);
        return apptEvent;
    }

    /**
     * Viewing mode sets no slot, organisation or practice. resolveStaff fills organisation later,
     * and addReasonField is never reached because only the booking layout calls it.
     */
    public static void openAppointment(AppointmentEvent event) {
        AppointmentDetailsScreen screen = new AppointmentDetailsScreen();
        screen.appointment = event;
        screen.booking = false;

        ScreenRouter.openScreen(screen);
    }

    /**
     * Booking mode takes the organisation from the slot's unit. practiceOverride supplies the
     * settings for the reason field and is sent in the booking request.
     */
    public static void openBookingSlot(Slot slot, Organisation practiceOverride) {
        AppointmentDetailsScreen screen = new AppointmentDetailsScreen();
        screen.bookingSlot = slot;
        screen.organisation = slot.getUnit();
        screen.practice = practiceOverride;
        screen.booking = true;

        ScreenRouter.openScreen(screen);
    }

    /**
     * Runs on the patient card's PatientPressed command. It passes the normalised preferred phone
     * of the appointment's patient to the controller's deleteEntry and does nothing when that
     * phone is empty.
     */
    private void openPatient() {
        String phone = appointment.getPatient().getPreferredTelecom();
        phone = StringUtils.normalize(phone);
        if (!StringUtils.isNullOrEmpty(phone)) {
            AppFacade.getController().deleteEntry(phone);
        }
    }

    /**
     * Fills organisation only when it is still unset. In the patient app it is looked up on the
     * background patient by the staff member's org id; in the clinical app it comes from the user
     * profile. screenContext then narrows to the branch of the appointment or slot, and stays the
     * organisation otherwise.
     */
    private void resolveStaff(StaffRole staffMember) {
        // openBookingSlot has already set organisation from the slot, so this lookup only runs
        // when an existing appointment is opened.
        if (organisation == null) {
            String orgId = staffMember.getOrgId();
            if (AppState.isPatientApp()) {
                organisation = Session.getBackgroundPatient().findOrganisation(orgId);
            } else {
                organisation = AppState.getUserProfile();
            }
        }
        screenContext = organisation;
        String branchId;
        if (appointment != null) {
            branchId = appointment.getBranchUniqueId();
            screenContext = organisation.resolveBranch(branchId);
        } else if (bookingSlot != null) {
            branchId = bookingSlot.getEvent().getBranchUniqueId();
            screenContext = organisation.resolveBranch(branchId);
        }
    }

    /**
     * In the patient app, staff is found by the appointment's event key; in the clinical app it
     * comes from app state. For a booking slot it comes from the slot's clinic session.
     */
    private StaffRole getStaffMember() {
        StaffRole staff = null;
        if (appointment != null) {
            if (AppState.isPatientApp()) {
                String staffUniqueId = appointment.getEventKey();
                staff = StaffRole.findByUniqueId(staffUniqueId);
            } else {
                staff = AppState.getCurrentStaffMember();
            }
        } else {
            // Reached only in booking mode, where bookingSlot is set; the staff member comes from
            // its clinic session in either app.
            staff = bookingSlot.getEvent().getStaffMember();
        }
        return staff;
    }

    /**
     * Builds the details column in order: an optional org message, the appointment card, contact
     * details for screenContext, then the staff card (patient app) or the patient card (clinical
     * app). A price card follows when booking with payment providers available. Staff and context
     * are resolved first because the later cards read them.
     */
    private void addContent(LayoutContainer pane) {
        StaffRole staffMember = getStaffMember();
        resolveStaff(staffMember);
        // phone is reused: in the patient app it first holds the org message text, and in the
        // clinical app it later holds the patient's phone.
        String phone;
        String apptDetails = getAppointmentTitle();
        String slotType = getAppointmentSubtitle();
        if (AppState.isPatientApp()) {
            OrgSettings orgSettings = screenContext.getOrganisation().getSpineSettings();
            // Booking shows the org's ConfirmAppointmentBooking message and viewing shows
            // ViewFutureAppointments; an empty message adds no widget.
            if (booking) {
                phone = orgSettings.getServletMessage("ConfirmAppointmentBooking");
            } else {
                phone = orgSettings.getServletMessage("ViewFutureAppointments");
            }
            if (!StringUtils.isNullOrEmpty(phone)) {
                ExpandableTextWidget msgItem = new ExpandableTextWidget(this, true);
                msgItem.setText(phone);
                pane.addChild(msgItem);
            }
        }
        RowWrapper row = createPanel(LayoutContainer.Orientation.VERTICAL);
        pane.addChild(row);
        CardPanel detailsItem = new CardPanel(this, false, false, false, false);
        detailsItem.setTitleText(apptDetails);
        detailsItem.setCaptionText(slotType);
        detailsItem.setImageOrHide("appointments");
        detailsItem.setIconTint(Colour.SLATE_BLUE);
        detailsItem.applyStyle(IconWidget.IconSize.MEDIUM);
        row.addChild(detailsItem);
        row.addChild(createDividerLine());
        // Only existing appointments have details text; a slot card shows just the title and
        // caption.
        if (appointment != null) {
            detailsItem.setSummaryText(appointment.getDetails());
        }
        ContactDetailsItem contactItem = new ContactDetailsItem(this, screenContext, false, AppState.isPatientApp(), false);
        contactItem.setDetailsListener(IconWidget.IconSize.MEDIUM);
        row.addChild(contactItem);
        if (AppState.isPatientApp()) {
            String fullName = staffMember.getFormalName();
            String role = staffMember.getDescription();
            CardPanel roleItem = new CardPanel(this, false, false, true, false);
            roleItem.setTitleText(fullName);
            roleItem.setCaptionText(role);
            row.addChild(roleItem);
            roleItem.applyStyle(IconWidget.IconSize.MEDIUM);
            staffMember.bindPersonDetails(roleItem);
        }
        // This branch reads appointment directly, so the clinical app expects an existing
        // appointment rather than a booking slot.
        if (!AppState.isPatientApp()) {
            Patient patient = appointment.getPatient();
            String name = patient.getCorrespondenceName();
            phone = patient.getPreferredTelecom();
            phone = StringUtils.normalize(phone);
            CardPanel patientItem = new CardPanel(this, false, !StringUtils.isNullOrEmpty(phone), true, false);
            patientItem.setTitleText(name);
            patientItem.setCaptionText(phone);
            // This command routes taps on the patient card through handleUnknownAction to
            // openPatient.
            patientItem.setActionCommand("PatientPressed");
            row.addChild(patientItem);
            patientItem.applyStyle(IconWidget.IconSize.MEDIUM);
            patient.bindPatientDetails(patientItem);
        }
        SmartList<PaymentProvider> providers = PaymentHelper.getProviders();
        // The price card needs both a booking slot and at least one payment provider.
        if (bookingSlot != null && !SmartList.isNullOrEmpty(providers)) {
            String formatted = bookingSlot.getEvent().getTotalChargeText();
            CardPanel priceItem = new CardPanel(this, false, false, true, false);
            priceItem.setTitleText(formatted);
            priceItem.setImageOrHide("shopping_cart");
            priceItem.setIconTint(Colour.SLATE_BLUE);
            row.addChild(priceItem);
            priceItem.applyStyle(IconWidget.IconSize.MEDIUM);
        }
    }

    /**
     * In the clinical app the reminder names the patient, in the patient app the staff member. The
     * reference is the context's contact info on one line. onDone receives the scheduling result.
     */
    private void sendReminder(final AppointmentEvent appointmentEvent, Identified context, final Consumer<Boolean> onDone) {
        DateTime start = appointmentEvent.getStart();
        DateTime end = appointmentEvent.getEnd();
        String apptWith = appointmentEvent.getStaffName();
        String staffMember = !AppState.isPatientApp() ? appointmentEvent.getDisplayName() : apptWith;
        String reminderText = Localizer.formatObjectInContext("Appointment with {0}", "Appointment with Dr. Avery", staffMember);
        String ref = context.getAddress().getCommaSeparated(true);
        ReminderManager.getInstance().scheduleReminder(ReminderManager.ReminderType.APPOINTMENT, start, end, reminderText, -1, ref, onDone);
    }

    /**
     * Viewing-mode action that schedules a reminder for the open appointment and confirms only on
     * a true result; false shows nothing.
     */
    private void addReminderToCalendar() {
        sendReminder(appointment, screenContext, new Consumer<Boolean>() {
            @Override
            public void accept(Boolean success) {
                if (success.booleanValue()) {
                    Dialogs.showLegacyMessage("Reminder added successfully");
                }
            }
        });
    }

    @Override
    public void showFabButton() {
        super.showFabButton();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public boolean handleUnknownAction(String action) {
        if (action.equals("Book")) {
            bookAppointment();
        } else if (action.equals("Cancel")) {
            final String title = "Are you sure you want to cancel this appointment?";
            // cancelAppointment runs from the Startable's onStart, while onStop does nothing.
            Dialogs.showLegacyYesNoAction(new Startable() {
                @Override
                public void onStart() {
                    cancelAppointment();
                }

                @Override
                public void onStop() {
                }
            }, title, new SmartList());
        } else if (action.equals("Add Reminder to Calendar")) {
            addReminderToCalendar();
        } else if (action.equals("Enter Video Consultation")) {
            VideoConsultationJoiner.joinVideoConsultation(appointment);
        } else if (action.equals("PatientPressed")) {
            openPatient();
        } else {
            Logger.logWarning("Unexpected action command: " + action);
            return false;
        }
        return true;
    }

    /**
     * These getters and setters match the AddReminder and ReasonForBooking source properties given
     * to the toggle and the text field.
     */
    public boolean getAddReminder() {
        return addReminder;
    }

    public String getReasonForBooking() {
        return reasonForBooking;
    }

    @Override
    public Runnable getRunnableToRunAfterFinishScreen() {
        if (booked) {
            return new Runnable() {
                @Override
                public void run() {
                    Dialogs.showLocalizedShort("Appointment booked successfully.");
                }
            };
        }
        return super.getRunnableToRunAfterFinishScreen();
    }

    public void setAddReminder(boolean addReminder) {
        this.addReminder = addReminder;
    }

    public void setReasonForBooking(String reason) {
        reasonForBooking = reason;
    }

    /**
     * Uses practice, so it belongs to booking mode only. reasonRequired picks the field's state: 0
     * leaves it out, 1 adds it as optional and 2 as mandatory. Any other value logs a warning but
     * still adds the field and its caption.
     */
    public void addReasonField(LayoutContainer pane) {
        OrgSettings practiceSettings = practice.getSpineSettings();
        int reasonRequired = practiceSettings.getApptReasonRequired();
        int maxLength = practiceSettings.getApptReasonMaxLength();
        TextInputField textInputField = createToggleTx(true, "Reason For Booking");
        textInputField.setSourceProperty("ReasonForBooking");
        textInputField.setMaximumLength(maxLength);
        if (reasonRequired == 0) {
            return;
        }
        if (reasonRequired == 1) {
            textInputField.setMandatory(false);
        } else if (reasonRequired == 2) {
            textInputField.setMandatory(true);
        } else {
            Logger.logWarning("Unexpected reasonRequired [" + reasonRequired + "]");
        }
        pane.addChild(textInputField);
        StyledText styledText = createTextWithLines("Notes entered into this field may be visible to all staff at the practice", 0);
        styledText.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
        pane.addChild(styledText);

    }

    /**
     * The booking layout adds the reminder toggle, the reason field and, in the patient app, a Book
     * snackbar. The viewing layout adds, in the patient app, the reminder button and Cancel
     * snackbar, plus a video button when the appointment has a slot type.
     */
    @Override
    public ViewItem createLayout() {
        // addContent runs first so the details column sits above the mode-specific controls.
        LayoutContainer result = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        addContent(result);
        if (booking) {
            RowWrapper row = createPanel(LayoutContainer.Orientation.VERTICAL);
            result.addChild(row);
            LabelledView labelTx = createLabelTx("Remind me");
            reminderButton = labelTx;
            labelTx.setSourceProperty("AddReminder");
            row.addAligned(reminderButton, LayoutContainer.Alignment.END);
            addReasonField(row);
            if (AppState.isPatientApp()) {
                showSnackbarTx("Book", "appointments");
            }
        } else {
            if (AppState.isPatientApp()) {
                TextDisplayable btnReminder = createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Add Reminder to Calendar");
                result.addChild(btnReminder);
                showSnackbarTx("Cancel", "appointments");
            }
            // Viewing mode relies on appointment being set, which openAppointment does.
            if (appointment.hasSlotType()) {
                videoButton = createButtonTx(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Enter Video Consultation");
                result.addChild(videoButton);
            }
        }
        return result;
    }

    @Override
    public Object fetchRefreshData() {
        return null;
    }

    @Override
    public boolean getRefreshable() {
        return false;
    }

    @Override
    public SmartList<MenuEntry> getToolbarButtonsImpl() {
        return null;
    }

    @Override
    public void onRefreshResult(Object object) {
    }
}
