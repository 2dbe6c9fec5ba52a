/*
 * Lets the user edit a task's recipient, status and deadline, and sends them as an escalation only
 * when something changed. The constructor copies the three values from the TaskUpdateScreen and
 * keeps a second copy as the loaded state. The form fields bind to this screen's getters and
 * setters by property name. "Change Recipient" and "Save" arrive through handleUnknownAction, and
 * canRefresh asks before discarding unsaved edits. pickRecipient can also be called on its own to
 * offer recipient kinds through a command queue.
 */
package app.clinical;

public class TaskDetailsScreen extends Screen {
    private TextInputField recipientField = null;
    private FormField statusField = null;
    private DatePicker2 deadlineField = null;

    private TaskUpdateScreen task = null;
    private ClinicalTask taskRecord = null;

    // Current state
    private LabelledCode recipient = null;
    private DateTime dtDeadline = null;
    private String status = null;

    // State when we loaded
    private LabelledCode originalRecipient = null;
    private DateTime originalDtDeadline = null;
    private String originalStatus = null;

    public TaskDetailsScreen(TaskUpdateScreen task) {
        super();
        setTitleFormatted("Task Details");
        this.task = task;
        taskRecord = task.getTask();
        recipient = task.getRecipient();
        dtDeadline = task.getDtDeadline();
        status = task.getStatus();

        originalRecipient = recipient;
        originalDtDeadline = dtDeadline;
        originalStatus = status;
    }

    private void changeRecipient() {
        Consumer<LabelledCode> listener = new Consumer<LabelledCode>() {
            @Override
            public void accept(LabelledCode staff) {
                // The picked recipient replaces the current one at once. It is pushed back to the
                // task only in saveChanges.
                recipient = staff;
                refreshPlatform();
            }
        };
        pickRecipient(taskRecord,recipientField, listener);
    }


    private boolean hasChanges() {
        // Each value is compared with its loaded copy, so editing a value and then changing it
        // back counts as no change.
        if (!StringUtils.areEqual(recipient, originalRecipient)) return true;
        if (!StringUtils.areEqual(dtDeadline, originalDtDeadline)) return true;
        if (!StringUtils.areEqual(status, originalStatus)) return true;
        return false;
    }

    public static void open(TaskUpdateScreen task) {
        TaskDetailsScreen screen = new TaskDetailsScreen(task);
        ScreenRouter.openScreen(screen);
    }

    private void saveChanges() {
        // The task is updated even when nothing changed. Only the escalation send depends on
        // hasChanges, which compares against the original copies and so is not affected by these
        // setters.
        task.setRecipient(recipient);
        task.setDtDeadline(dtDeadline);
        task.setStatus(status);
        if (hasChanges()) {
            // The deadline flag is worked out separately so the escalation knows whether the
            // deadline itself moved, not just whether some field did.
            boolean deadlineChanged = !StringUtils.areEqual(dtDeadline,originalDtDeadline);
            EscalationScreen5.sendEscalation(taskRecord,recipient,status,deadlineChanged,dtDeadline);
        }
        popOrFinish();
    }


    private static void showRecipientList(Consumer<LabelledCode> listener, SmartList<? extends LabelledCode> recipients) {
        SmartList<LabelledCode> copy = new SmartList<>(recipients);
        // The choices are sorted by LabelledCode.SORT_EXTRACTOR and shown under a translated
        // title. The listener receives the picked item.
        copy.sortBy(LabelledCode.SORT_EXTRACTOR);

        SmartList<KeyValueItem<LabelledCode, String>> values = KeyValueItem.fromItems(copy);
        String keyName = Localizer.translateSimple("Select a Recipient");
        AppFacade.getController().pickFromList(keyName,values,listener);
    }


    public static void pickRecipient(final ClinicalTask taskRecord, Object callerId, final Consumer<LabelledCode> selected) {
        // A null task, or one in insert mode, allows a Patient recipient and hides Sender. An
        // existing task does the reverse, and there taskRecord is known to be non-null for Sender
        // to read.
        final boolean insert = taskRecord == null || taskRecord.getInsertMode();
        final boolean patientAllowed = insert;

        // Options are enqueued in display order: Staff Member, then User Group and Team only when
        // they have entries, then Patient when allowed, Me, Sender when Patient is not allowed,
        // and finally Unassign.
        CommandQueue2 queue = new CommandQueue2();
        queue.enqueue("Staff Member", new Runnable() {
            @Override
            public void run() {
                SmartList<StaffRole> roles = StaffRole.getCurrentUserRoles();
                showRecipientList(selected, roles);
            }
        });

        // The User Group option needs a preference item of type 4 holding a non-empty list of
        // string values. Those values are resolved against the user's profile.
        Preference2 k = AppState.findItemByType(4L);
        if (k != null) {
            final SmartList<String> myChains = k.getStringListValues();
            if (!SmartList.isEmpty(myChains)) {
                queue.enqueue("User Group", new Runnable() {
                    @Override
                    public void run() {
                        SmartList<UnitLabel> userGroups = UnitLabel.fromUnit(AppState.getUserProfile(),myChains);
                        showRecipientList(selected, userGroups);
                    }
                });
            }
        }

        final SmartList<Team> teams = Team.getAllTeams();
        if (!SmartList.isEmpty(teams)) {
            queue.enqueue("Team", new Runnable() {
                @Override
                public void run() {
                    showRecipientList(selected, teams);
                }
            });
        }

        if (patientAllowed) {
            queue.enqueue("Patient", new Runnable() {
                @Override
                public void run() {
                    Consumer<Patient> callback = new Consumer<Patient>() {
                        @Override
                        public void accept(Patient patient) {
                            // Patients without an Airmid staff id are refused with a message, and
                            // the listener is not called.
                            if (StringUtils.isEmpty(patient.getAirmidStaffId())) {
                                String txt = "You cannot send an Airmid message to this patient as they are not an Airmid user.";
                                Dialogs.showLegacyLocalizedKeyed(txt);
                            } else {
                                selected.accept(patient);
                            }
                        }
                    };
                    PatientSearchScreen screen = new PatientSearchScreen(callback);
                    ScreenRouter.openScreen(screen);
                }
            });
        }

        queue.enqueue("Me", new Runnable() {
            @Override
            public void run() {
                StaffRole currentUser = AppState.getCurrentStaffMember();
                selected.accept(currentUser);
            }
        });

        if (!patientAllowed) {
            queue.enqueue("Sender", new Runnable() {
                @Override
                public void run() {
                    // Sender selects the StaffRole taken from the task's latest update.
                    StaffRole sender = taskRecord.getLatestUpdateTeam();
                    selected.accept(sender);
                }
            });
        }

        queue.enqueue("Unassign", new Runnable() {
            @Override
            public void run() {
                // Unassign is expressed by choosing the user's organisation profile as the
                // recipient.
                Organisation org = AppState.getUserProfile();
                selected.accept(org);
            }
        });


        // Now dispatch the command queue
        queue.dispatch(callerId);

    }


    @Override
    public void hideFabButton() {
        super.hideFabButton();

        // The status choices depend on the task record and are reloaded here each time, along with
        // the recipient field's enabled state.
        SmartList<KeyValueItem<String, String>> values = ClinicalTask.getStatusChoices(taskRecord);

        statusField.setListData(new PairList<>(values));


        boolean enabled = true;
        // A patient recipient stays editable only when the task already has a first update. Any
        // other kind of recipient leaves the field enabled.
        if (recipient instanceof Patient) {
            enabled = taskRecord.getFirstUpdate() != null;
        }
        recipientField.setPxEnabled(enabled);
    }

    @Override
    public boolean canRefresh() {
        // With unsaved edits the refresh is blocked and a yes/no prompt is shown. The prompt's
        // start action leaves the screen through popOrFinish.
        if (hasChanges()) {
            Startable start = new Startable() {
                @Override
                public void onStart() {
                    popOrFinish();
                }

                @Override
                public void onStop() {

                }
            };

            String msg = "Are you sure you want to discard your changes?";
            SmartList<TwoStringHolder> names = new SmartList<>();
            Dialogs.showLegacyYesNoAction(start, msg, names);
            return false;
        }
        return super.canRefresh();
    }

    public DateTime getDtDeadline() {
        return dtDeadline;
    }

    public String getRecipientName() {
        return recipient.getAlternateCode();
    }

    public String getStatus() {
        return status;
    }

    @Override
    public boolean handleUnknownAction(String menuKey) {
        if (menuKey.equals("Change Recipient")) {
            changeRecipient();
            return true;
        }
        if (menuKey.equals("Save")) {
            // Save is consumed even when validation fails, so an invalid form just stays open.
            if (isValid()) {
                saveChanges();
            }
            return true;
        }
        return false;
    }

    public void setDtDeadline(DateTime dtDeadline) {
        this.dtDeadline = dtDeadline;
    }

    /**
     * Ignores its argument; the recipient changes only through changeRecipient.
     */
    public void setRecipientName(String recipientName) {

    }

    public void setStatus(String status) {
        this.status = status;

    }

    @Override
    public ViewItem createLayout() {
        LayoutContainer root = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        recipientField = createToggleTx(false,"Recipient");
        // Each field reads and writes this screen through the named property: RecipientName,
        // Status or DtDeadline.
        recipientField.setSourceProperty("RecipientName");
        recipientField.setSourceObject(this);
        recipientField.setActionCommand("Change Recipient");
        root.addChild(recipientField);

        statusField = createSwitchTx("Status",true);
        statusField.setSourceProperty("Status");
        statusField.setSourceObject(this);
        root.addChild(statusField);

        deadlineField = createDatePickerTx(DatePicker2.PickerMode.DATE_TIME,"Deadline");
        deadlineField.setAllowFuture(true);
        deadlineField.setSourceProperty("DtDeadline");
        deadlineField.setSourceObject(this);
        root.addChild(deadlineField);

        String txt = "These details are saved when you send an update for the task. " +
                "If you want to save changes without adding a textual update, you can change " +
                "the details on this screen and then send a blank update for the task without typing in any text.";
        StyledText st = createTextWithLines(txt, 0);
        st.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
        root.addChild(st);

        String saveMsg = "Save";
        String saveImage = "fab_save";
        // The snackbar text matches the "Save" key handled in handleUnknownAction.
        showSnackbarTx(saveMsg,saveImage);
        return root;
    }

}
