/*
 * Shows a clinical task's message history with a compose row, and sends new updates carrying the
 * screen's chosen recipient, deadline and status. createLayout builds a header from the subclass,
 * then the message list, then either an archived notice or the edit row. User actions arrive as
 * strings in handleUnknownAction and flow through sendUpdate, which may ask for confirmation, then
 * through saveUpdate and saveTask into ClinicalTask.saveUpdate. The task reference is re-resolved
 * against the database cache or the displayed patient at construction, on each foreground pass and
 * before saving, and database change notifications replace it when a matching task arrives.
 */
package app.clinical;

public abstract class TaskUpdateScreen extends Screen implements StorableListener
{
    /**
     * The list, adapter, field and attach button are created in createLayout and buildEditView;
     * summaryLabel stays null unless the edit view adds the summary row.
     */
    private ListView2 listView = null;
    private MessageListAdapter listAdapter = null;
    private TextInputField updateField = null;
    private IconWidget attachButton = null;
    private StyledText summaryLabel = null;

    /**
     * Recipient, deadline and status are the details the next update is sent with, and callers
     * change them through the public setters.
     */
    private ClinicalTask task = null;
    private LabelledCode recipient = null;
    private DateTime dtDeadline = null;
    private String status = null;

    /**
     * Baseline for the concurrent-edit check in sendUpdate: only updates recorded after this date
     * are compared.
     */
    private DateTime zeroDate = DateTime.zero();
    /**
     * Null when no files are pending; the file pickers set it and a successful save clears it.
     */
    private SmartList<StoredRecord> attachments = null;
    /**
     * Draft message text that the Send action passes to sendUpdate.
     */
    private String updateText = "";


    public TaskUpdateScreen(ClinicalTask task, LabelledCode recipient, DateTime dtDeadline, String status)
    {
        // The given task is swapped for a cached or patient-held copy when one exists.
        this.task = resolveTask(task);
        this.recipient = recipient;
        this.dtDeadline = dtDeadline;
        this.status = status;
    }


    /**
     * Each of these three ID helpers returns an empty string when the recipient is not of its
     * type, so saveTask can pass all three and only the matching one carries an ID.
     */
    public static String groupIdOf(LabelledCode recipient)
    {
        if (recipient instanceof UnitLabel)
        {
            UnitLabel details = (UnitLabel)recipient;
            return details.getValue();
        }

        return "";
    }


    public static String staffIdOf(LabelledCode recipient)
    {
        if (recipient instanceof StaffRole)
        {
            StaffRole role = (StaffRole)recipient;
            String staffId = role.getUniqueId();

            // A staff role without an ID falls through to the empty string.
            if (staffId != null)
            {
                return staffId;
            }
        }
        else if (recipient instanceof Patient)
        {
            Patient patient = (Patient)recipient;
            return patient.getStaffId();
        }

        return "";
    }


    public static String teamIdOf(LabelledCode recipient)
    {
        if (recipient instanceof Team)
        {
            Team team = (Team)recipient;
            return team.getUniqueId();
        }

        return "";
    }


    private String recipientLabelFor(LabelledCode recipient)
    {
        // For an existing task on a screen that allows it, this fixed label replaces the recipient
        // type whatever the recipient is; tasks in insert mode always use the type.
        if (!task.getInsertMode() && returnToLastRecipientAllowed())
        {
            return "Return to last recipient";
        }
        else
        {
            return recipientTypeOf(recipient);
        }
    }


    /**
     * Null or any other type maps to Unassigned; for example, refreshSummary calls this with null
     * to name a missing recipient.
     */
    public static String recipientTypeOf(LabelledCode recipient)
    {
        if (recipient instanceof StaffRole || recipient instanceof Patient)
        {
            return "Staff member";
        }
        else if (recipient instanceof Team)
        {
            return "Team";
        }
        else if (recipient instanceof UnitLabel)
        {
            return "User group";
        }
        else
        {
            return "Unassigned";
        }
    }


    /**
     * Lookup order is the database cache, then the displayed patient's tasks by ID, then the task
     * as given, so a non-null input always yields a non-null result.
     */
    public static ClinicalTask resolveTask(ClinicalTask task)
    {
        ClinicalTask freshTask = DatabaseService.getInstance().findCached(task);

        if (freshTask != null)
        {
            return freshTask;
        }

        String taskId = task.getUniqueId();
        Patient displayedPatient = Session.getDisplayedPatient();

        if (displayedPatient != null)
        {
            freshTask = displayedPatient.findTask(taskId);
        }

        if (freshTask != null)
        {
            return freshTask;
        }

        return task;
    }


    private void showAttachmentOptions()
    {
        // The summary strings enqueued here come back as actions to handleUnknownAction, which
        // maps each one to a picker.
        CommandQueue2 commands = new CommandQueue2();

        commands.enqueueWithSummary(this, "Take New Photo", "profile_camera");
        commands.enqueueWithSummary(this, "Select From Gallery", "profile_gallery");
        commands.enqueueWithSummary(this, "Select From Files", "file_from_documents");

        commands.dispatch(attachButton);
    }


    private void refreshTaskViews()
    {
        listAdapter.reloadRows();
        listView.clearItems();
    }


    private void resetUpdate(boolean clearField)
    {
        // The stored draft is cleared only on request, but the input widget and the pending
        // attachments are reset every time.
        if (clearField)
        {
            updateText = "";
        }

        updateField.clearText();
        attachments = null;
    }


    /**
     * In the clinical app, an update recorded after the zero date by someone other than staff is
     * compared with this screen's recipient, deadline and status. Any difference asks the user
     * before saving.
     */
    private void sendUpdate(final String summary)
    {
        TaskUpdate currentUpdate = task.getCurrentUpdate();

        // With no current update there is nothing to compare, so the send goes straight to
        // saveUpdate.
        if (currentUpdate != null)
        {
            if (!AppState.isPatientApp())
            {
                DateTime recorded = currentUpdate.getRecorded();
                // Updates made by staff, or recorded on or before the zero date, skip the
                // comparison.
                boolean mustCheck = !currentUpdate.isCreatedByStaff() && recorded.isAfter(zeroDate);

                if (mustCheck)
                {
                    LabelledCode recipient = currentUpdate.getRecipientTarget();
                    DateTime deadline = currentUpdate.getDeadline();
                    String status = currentUpdate.getTaskStatus();

                    // Null-safe comparisons let a recipient or status that is missing on both
                    // sides count as equal.
                    boolean samePeople = ObjectUtils.areEqualNullSafe(recipient, this.recipient);
                    boolean sameDates = DateTime.isSame(deadline, dtDeadline);
                    boolean sameStatus = ObjectUtils.areEqualNullSafe(status, this.status);

                    if (samePeople && sameDates && sameStatus)
                    {
                        saveUpdate(summary);
                        return;
                    }

                    // Choosing Send in the dialog runs onStart, which saves with the same summary;
                    // onStop does nothing.
                    Startable startable = new Startable()
                    {
                        @Override
                        public void onStart()
                        {
                            saveUpdate(summary);
                        }


                        @Override
                        public void onStop()
                        {
                        }
                    };

                    String body = "Another user has updated the task details" +
                                  " since you came to this screen. You should go back" +
                                  " and check that the task details you are about to send" +
                                  " are still correct.\n\nDo you still want to send the update?";

                    SmartList<Object> buttons = new SmartList<Object>();

                    Dialogs.showLegacyFormattedAction(startable,
                                                          "",
                                                          body,
                                                          buttons,
                                                          "Send",
                                                          "Don't Send",
                                                          -1);
                    // Returning here hands the save to the dialog, so the saveUpdate call at the
                    // end is not reached.
                    return;
                }
            }
            else if (!currentUpdate.isCreatedByStaff())
            {
                // Offline: take the details from the latest update.
                recipient = currentUpdate.getRecipientTarget();
                // In the patient app, an update not created by staff overwrites the screen's
                // recipient, deadline and status before saving, with no prompt.
                dtDeadline = currentUpdate.getDeadline();
                status = currentUpdate.getTaskStatus();
            }
        }

        saveUpdate(summary);
    }


    private boolean saveTask(String summary, String status)
    {
        // All recipient-derived values are read from the screen's recipient before the task is
        // changed.
        Patient patient = task.getPatient();
        Organisation recipientCode = recipientUserOf(recipient);
        String recipientType = recipientLabelFor(recipient);
        String groupId = groupIdOf(recipient);
        String teamId = teamIdOf(recipient);
        String staffId = staffIdOf(recipient);

        // Update the task fields to match
        task.setRecipient(recipient);

        // A patient recipient also points the task at that patient and uses the display name as
        // the patient ID.
        if (recipient instanceof Patient)
        {
            task.setTaskType(332);
            task.setPatientUniqueId(recipient.getDisplayName());
            task.setPatient((Patient)recipient);
        }

        // A zero deadline date is sent as no deadline, though the date itself is still passed
        // along.
        boolean hasDeadline = !DateTime.isZero(dtDeadline);
        DateTime deadline = dtDeadline;

        return ClinicalTask.saveUpdate(task,
                                       hasDeadline,
                                       deadline,
                                       patient,
                                       status,
                                       summary,
                                       attachments,
                                       recipientType,
                                       groupId,
                                       teamId,
                                       staffId,
                                       recipientCode);
    }


    private void saveUpdate(String summary)
    {
        // Clinical-app sends pass updateRequired as true, so the blank-message check can only stop
        // a patient-app send.
        boolean canSend = validateUpdate(summary, !AppState.isPatientApp());

        if (!canSend)
        {
            return;
        }

        // Hold the job queue while the task is saved
        JobQueue jobQueue = JobQueue.getInstance();
        jobQueue.signalAll();

        if (!task.getInsertMode())
        {
            // Existing tasks are re-resolved right before saving so the write goes to the latest
            // copy; a task in insert mode is saved as it is.
            task = resolveTask(task);
        }

        boolean success;

        // resume sits in finally so the queue restarts even if saveTask throws.
        try
        {
            success = saveTask(summary, status);
        }
        finally
        {
            jobQueue.resume();
        }

        // A failed save leaves the draft, the attachments and the views as they were.
        if (!success)
        {
            return;
        }

        // An attachment-only send passes an empty summary, so the stored draft text survives the
        // reset even though the input widget is cleared.
        boolean clearField = !StringUtils.isBlank(summary);
        task.saveUpdateCount();

        resetUpdate(clearField);
        refreshTaskViews();
    }


    private void pickDocuments()
    {
        Consumer<SmartList<SelectedFile>> onSelected = new Consumer<SmartList<SelectedFile>>()
        {
            @Override
            public void accept(SmartList<SelectedFile> selectedFiles)
            {
                // An empty selection sends nothing.
                if (SmartList.isEmpty(selectedFiles))
                {
                    return;
                }

                if (!validateAttachments(selectedFiles))
                {
                    return;
                }

                // A new list replaces any pending attachments, and sendUpdate with an empty
                // summary sends them at once.
                attachments = new SmartList<StoredRecord>();

                for (int i = 0; i < selectedFiles.size(); i++)
                {
                    SelectedFile selected = selectedFiles.get(i);
                    // Document names keep the picker's file name and extension; for example,
                    // report and pdf give report.pdf.
                    String fileName = selected.getFileName() + "." + selected.getExtension();
                    StoredRecord record = FileUtils3.createAttachment(selected, fileName);
                    attachments.add(record);
                }

                sendUpdate("");
            }
        };

        AppFacade.getController()
                 .showSelectionDialog(onSelected,
                            SelectedFile.SelectSource.SELECT_DOCUMENT,
                            1000,
                            true);
    }


    private void pickImages()
    {
        AppFacade.getController()
                 .showSelectionDialog(imageAttachmentHandler(),
                            SelectedFile.SelectSource.SELECT_IMAGE,
                            1000,
                            true);
    }


    private void takePhoto()
    {
        AppFacade.getController()
                 .showSelectionDialog(imageAttachmentHandler(),
                            SelectedFile.SelectSource.TAKE_PHOTO,
                            1000,
                            false);
    }


    private void refreshSummary()
    {
        // The label is null until buildEditView adds the summary row, so calls before then, or on
        // screens without the row, do nothing.
        if (summaryLabel != null)
        {
            String name = getRecipient() != null ? getRecipient().getAlternateCode() : recipientTypeOf(null);
            String status = getStatus();
            status = TaskStatusUtils.getStatusDisplayName(status);

            String text;
            
            DateTime deadline = getDtDeadline();

            // A non-zero deadline selects the three-part text with day and month; otherwise the
            // two-part text has no due date.
            if (!DateTime.isZero(deadline))
            {
                text = Localizer.formatThreeObjectsInContext("For {0}\n{1}, due {2}",
                                                             "For {task recipient name}. {status}, due {deadline}. E.g. 'For Sam Carter. In Progress, due 21 April'",
                                                             name,
                                                             status,
                                                             deadline.formatDayMonth());
            }
            else
            {
                text = Localizer.formatTwoObjectsInContext("For {0}\n{1}",
                                                           "For {task recipient name}. {status}, e.g. 'For Sam Carter. In Progress'",
                                                           name,
                                                           status);
            }

            summaryLabel.setText(text);
        }
    }


    private boolean validateUpdate(String updateText, boolean updateRequired)
    {
        // Rejects only when the text is blank, an update is not required and no attachments are
        // pending; if any one of these does not hold, the send goes on.
        if (StringUtils.isBlank(updateText) && !updateRequired && SmartList.isEmpty(attachments))
        {
            updateField.setErrorText(Localizer.translateInContext("Enter a message.",
                                                                  "Error message when saving a blank task update"));

            return false;
        }

        return true;
    }


    private boolean validateAttachments(SmartList<SelectedFile> attachments)
    {
        // Per-file errors are checked before the count, and only the first error found is shown.
        String firstError = firstAttachmentError(attachments);

        if (!StringUtils.isBlank(firstError))
        {
            Dialogs.showLegacyDefaultKeyed(firstError);
            return false;
        }
        
        String countError = attachmentCountError(attachments);

        if (!StringUtils.isBlank(countError))
        {
            Dialogs.showLegacyDefaultKeyed(countError);
            return false;
        }

        return true;
    }


    private String firstAttachmentError(SmartList<SelectedFile> attachments)
    {
        int size = attachments.size();

        for (int i = 0; i < size; i++)
        {
            SelectedFile file = attachments.get(i);
            String error = file.getValidationError();

            if (!StringUtils.isBlank(error))
            {
                return error;
            }
        }

        return "";
    }


    private String attachmentCountError(SmartList<SelectedFile> attachments)
    {
        int count = attachments.size();
        int maximum = 15;

        // More than 15 files fails: 16 selections give the error, while 15 pass.
        if (count > maximum)
        {
            return Localizer.formatInt("Select fewer than {0} files.", maximum);
        }

        return "";
    }


    private void buildArchivedView(LayoutContainer content)
    {
        LayoutContainer body = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        body.setStretchColumn(1);
        Spacing gap = Spacing.SMALL;
        body.setStartGap(gap);
        body.setEndGap(gap);
        body.setTopGap(gap);
        body.setBottomGap(gap);
        content.addChild(body);
        // The archived notice is built from the current update, which this method expects to be
        // present.
        TaskUpdate update = task.getCurrentUpdate();
        DateTime updatedAt = update.getRecorded();
        String updatedBefore = DateTime.from(updatedAt).formatDate();
        String status = update.getTaskStatus();
        String message;

        // A status other than Completed is reported as archived by the other party or the
        // organisation; a Completed status is credited to the user, a named staff member or no
        // one, according to whether the update was created by staff and whether a name is found.
        if (!status.equals("Completed"))
        {
            Organisation otherParty = update.getOtherParty();

            if (otherParty != null)
            {
                String otherName = otherParty.getName();

                message = Localizer.formatObject("This conversation was archived by {0}", otherName);
            }
            else
            {
                message = Localizer.translateSimple("This conversation was archived by the organisation");
            }
        }
        else if (update.isCreatedByStaff())
        {
            message = Localizer.formatObject("This conversation was archived by you on {0}", updatedBefore);
        }
        else
        {
            String previousUserName = update.getCreatedByStaffName(task);

            if (previousUserName == null)
            {
                message = Localizer.formatObject("This conversation was archived on {0}", updatedBefore);
            }
            else
            {
                message = Localizer.formatTwoObjects("This conversation was archived by {0} on {1}",
                                                     previousUserName,
                                                     updatedBefore);
            }
        }

        StyledText label = createTextLines(message, 0);

        label.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);

        body.addAligned(label, LayoutContainer.Alignment.CENTRED);
    }


    private void buildEditView(LayoutContainer content)
    {
        LayoutContainer body = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        Spacing gap = Spacing.TINY;
        body.setTopGap(gap);
        body.setItemGap(gap);
        content.addChild(body);

        // The divider and the summary row are shown only in the clinical app, and only for tasks
        // whose type ID is not 317.
        if (!AppState.isPatientApp() && task.getTaskTypeId() != 317L)
        {
            IconWidget divider = createDividerLine();
            body.addChild(divider);
        }

        if (!AppState.isPatientApp() && task.getTaskTypeId() != 317L)
        {

            LayoutContainer summaryRow = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
            summaryRow.setStretchColumn(1);
            // summaryLabel must exist before refreshSummary runs, because refreshSummary ignores a
            // null label.
            summaryLabel = createTextLines("", 0);
            summaryLabel.setStyle(StyledText.TextStyle.BODY_SMALL);
            refreshSummary();
            summaryRow.addAligned(summaryLabel, LayoutContainer.Alignment.CENTRED);
            TextDisplayable button = createButton(TextDisplayable.Emphasis.LOW_EMPHASIS,
                                             Localizer.translateSimple("Change Details"),
                                             "AmendTaskDetails");
            summaryRow.addAligned(button, LayoutContainer.Alignment.CENTRED);
            body.addChild(summaryRow);
        }

        LayoutContainer updateRow = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        updateRow.setStretchColumn(1);
        updateRow.setItemGap(Spacing.TINY);
        body.addChild(updateRow);

        boolean isMultiline = true;
        updateField = createToggle(isMultiline);
        // The field caps messages at 4000 characters.
        updateField.setMaximumLength(4000);
        updateField.setSourceProperty("UpdateText");
        updateRow.addChild(updateField);

        attachButton = createImage(40, 40, "conversations_attach");
        attachButton.setTint(Colour.MID_GREY);
        // The action names given here are dispatched through handleUnknownAction.
        attachButton.setOnAction("Attach", this);
        updateRow.addAligned(attachButton, LayoutContainer.Alignment.CENTRED);

        IconWidget sendButton = createImage(40, 40, "conversations_send");
        sendButton.setTint(Colour.PINK_RED);
        sendButton.setOnAction("Send", this);
        updateRow.addAligned(sendButton, LayoutContainer.Alignment.CENTRED);
    }


    private void confirmArchive()
    {
        Startable startable = new Startable()
        {
            @Override
            public void onStart()
            {
                String status = "Completed";
                String summary = "";
                // Archiving saves directly with status Completed and an empty summary, skipping
                // sendUpdate's checks, the validation and the job queue hold.
                boolean saved = saveTask(summary, status);

                if (saved)
                {
                    String title = "Success";
                    String message = "The conversation was successfully archived.";
                    showErrorDialog(title, message);
                }
                else
                {
                    String detail = "There was an error archiving this conversation. Please try again later.";
                    Dialogs.showLegacyLocalizedKeyed(detail);
                }
            }


            @Override
            public void onStop()
            {
            }
        };

        String body = "Are you sure that you want to archive this conversation?";
        SmartList<Object> buttons = new SmartList<Object>();

        Dialogs.showLegacyFormattedAction(startable,
                                              "Archive",
                                              body,
                                              buttons,
                                              "Yes",
                                              "No",
                                              -1);
    }


    private Consumer<SmartList<SelectedFile>> imageAttachmentHandler()
    {
        Consumer<SmartList<SelectedFile>> onSelected = new Consumer<SmartList<SelectedFile>>()
        {
            @Override
            public void accept(SmartList<SelectedFile> selectedFiles)
            {
                if (SmartList.isEmpty(selectedFiles))
                {
                    return;
                }

                if (!validateAttachments(selectedFiles))
                {
                    return;
                }

                attachments = new SmartList<StoredRecord>();

                for (int i = 0; i < selectedFiles.size(); i++)
                {
                    int pageNumber = i + 1;
                    // Images are renamed by position; for example, the first becomes IMG_001.jpg
                    // and the twelfth becomes IMG_0012.jpg.
                    String fileName = "IMG_00" + pageNumber + ".jpg";
                    StoredRecord record = FileUtils3.createAttachment(selectedFiles.get(i), fileName);

                    attachments.add(record);
                }

                sendUpdate("");
            }
        };

        return onSelected;
    }


    public static Organisation recipientUserOf(LabelledCode recipient)
    {
        Organisation org = null;

        // Staff roles, teams and patients each supply their own organisation; any other recipient,
        // or one with no organisation, falls back to the user profile.
        if (recipient instanceof StaffRole)
        {
            StaffRole role = (StaffRole)recipient;
            org = role.getOrganisation();
        }
        else if (recipient instanceof Team)
        {
            Team team = (Team)recipient;
            org = team.getOrg();
        }
        else if (recipient instanceof Patient)
        {
            Patient patient = (Patient)recipient;
            org = patient.getPrimaryOrganisation();
        }

        if (org == null)
        {
            org = AppState.getUserProfile();
        }

        return org;
    }


    protected abstract ViewItem buildHeaderView();


    @Override
    public ViewItem createLayout()
    {
        ViewItem header = buildHeaderView();
        // The stretch index shifts by one when a header comes before the list, and only then is a
        // top gap added.
        int stretchColumn = header != null ? 2 : 1;

        LayoutContainer content = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        content.setItemGap(Spacing.NONE);
        content.setBottomGap(Spacing.SMALL);
        content.setStretchColumn(stretchColumn);

        if (stretchColumn > 1)
        {
            content.setTopGap(Spacing.TINY);
        }

        if (header != null)
        {
            content.addChild(header);
        }

        listAdapter = MessageListAdapter.create(this, task);
        listView = createList(listAdapter);
        listView.setHasDivider(false);
        listView.setLoading(true);
        content.addChild(listView);

        // A completed task shows the archived notice instead of the compose row, so updateField
        // and attachButton stay null in that case.
        if (task.isCompleted())
        {
            buildArchivedView(content);
        }
        else
        {
            buildEditView(content);
        }

        return content;
    }

    /**
     * ConversationUpdateScreen overrides this to true, which makes recipientLabelFor send the
     * fixed label for existing tasks.
     */
    protected boolean returnToLastRecipientAllowed()
    {
        return false;
    }


    @Override
    public boolean handleUnknownAction(String action)
    {
        // Each known action string maps to one handler and returns true; unknown strings return
        // false so the caller can handle them.
        if (action.equals("Send"))
        {
            sendUpdate(updateText);
        }
        else if (action.equals("Archive"))
        {
            confirmArchive();
        }
        else if (action.equals("Attach"))
        {
            showAttachmentOptions();
        }
        else if (action.equals("Take New Photo"))
        {
            takePhoto();
        }
        else if (action.equals("Select From Gallery"))
        {
            pickImages();
        }
        else if (action.equals("Select From Files"))
        {
            pickDocuments();
        }
        else if (action.equals("AmendTaskDetails"))
        {
            TaskDetailsScreen.open(this);
        }
        else
        {
            return false;
        }

        return true;
    }


    @Override
    public void hideFabButton()
    {
        // On each foreground pass the screen registers for entity changes under 5 and 50,
        // re-resolves the task and reloads the rows; showFabButton removes the same two
        // registrations.
        super.hideFabButton();
        task.saveUpdateCount();
        DatabaseService.getInstance().addEntityListener(this, 5);
        DatabaseService.getInstance().addEntityListener(this, 50);
        task = resolveTask(task);
        listAdapter.reloadRows();
        refreshSummary();
    }


    @Override
    public void showFabButton()
    {
        super.showFabButton();
        DatabaseService.getInstance().removeEntityListener(this, 5);
        DatabaseService.getInstance().removeEntityListener(this, 50);
    }


    @Override
    public boolean isSimpleTree(ViewItem screenItem)
    {
        return true;
    }


    @Override
    public boolean mustNotifyOnUiThread()
    {
        // Notifications are requested on the UI thread because storablesUpdated changes the list
        // views.
        return true;
    }


    public DateTime getDtDeadline()
    {
        return dtDeadline;
    }


    public LabelledCode getRecipient()
    {
        return recipient;
    }


    public String getStatus()
    {
        return status;
    }


    public ClinicalTask getTask()
    {
        return task;
    }


    public String getUpdateText()
    {
        return updateText;
    }


    @Override
    public Colour resolveBackground(ViewItem screenItem)
    {
        return Colour.OFF_WHITE;
    }


    public void setDtDeadline(DateTime dtDeadline)
    {
        this.dtDeadline = dtDeadline;
    }


    public void setRecipient(LabelledCode recipient)
    {
        this.recipient = recipient;
    }


    public void setStatus(String status)
    {
        this.status = status;
    }


    public void setTask(ClinicalTask task)
    {
        this.task = task;
    }


    public void setUpdateText(String updateText)
    {
        this.updateText = updateText;
    }


    @Override
    public void storablesUpdated(SmartList<? extends Storable> updates)
    {
        for (int i = 0; i < updates.size(); i++)
        {
            Storable storable = updates.get(i);

            // Cached data changes only reload the rows; any other storable that is not a task is
            // logged and skipped.
            if (storable instanceof CachedData)
            {
                listAdapter.reloadRows();
                continue;
            }

            if (!(storable instanceof ClinicalTask))
            {
                Logger.logWarning("Storable: " + storable + " updated, that is not a PxTask or a PxPatientCachedData");
                continue;
            }

            // A task matches when either its current ID or its original ID equals this screen's
            // task ID, and a match replaces the screen's task outright.
            ClinicalTask updatedTask = (ClinicalTask)updates.get(i);
            String localTaskId = task.getUniqueId();
            String updatedId = updatedTask.getUniqueId();
            String originalId = updatedTask.getOriginalUniqueId();

            boolean taskWasChanged = localTaskId.equals(updatedId);
            boolean newIdDiffers = localTaskId.equals(originalId);

            if (taskWasChanged || newIdDiffers)
            {
                task = updatedTask;
                listAdapter.reloadRows();
                listView.clearItems();

                task.saveUpdateCount();
            }
        }
    }
}
