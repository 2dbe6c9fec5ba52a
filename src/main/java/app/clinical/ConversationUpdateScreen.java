/*
 * Opens a conversation-style task screen on top of the shared task update screen, either for an
 * existing task or for a new task built from a template. The static open methods build the screen
 * and hand it to the router; openFromMessage also sets the deadline, the draft text and a flag
 * that blocks leaving until the task has an update. While in the foreground the screen listens for
 * patient updates, and onCompleted re-resolves the task and feeds a changed current update through
 * storablesUpdated.
 */
package app.clinical;

import java.util.Calendar;

public final class ConversationUpdateScreen extends TaskUpdateScreen implements CompletionCallback
{
    /**
     * Set only by openFromMessage; when true, canRefresh refuses until the task holds at least one
     * update.
     */
    private boolean mustSendMessage = false;


    public ConversationUpdateScreen(ClinicalTask task, LabelledCode recipient, String status)
    {
        // The base class receives an empty deadline; openFromMessage overrides it afterwards
        // through setDtDeadline.
        super(task, recipient, DateTime.empty(), status);

        if (recipient != null)
        {
            String name = recipient.getAlternateCode();
            setTitle(name);
        }
        else
        {
            setTitleFormatted("Unknown");
        }
    }


    public static void openTask(ClinicalTask task)
    {
        LabelledCode recipient = task.getRecipientContact();
        openTaskFor(task, recipient);
    }


    public static void openTaskFor(ClinicalTask task, LabelledCode recipient)
    {
        String status = task.getStatusName();
        ConversationUpdateScreen page = new ConversationUpdateScreen(task, recipient, status);

        ScreenRouter.openScreen(page);
    }


    public static void openFromMessage(TaskTemplate template, boolean mustSendMessage)
    {
        Patient patient = Session.getBackgroundPatient();
        String status = template.getTaskStatus();
        int dueDays = template.getDueDays();
        String notes = template.getNotes();
        byte flag = template.getTaskFlag();
        LabelledCode recipient = template.resolveAssignee(patient);

        DateTime noDeadline = DateTime.empty();
        // A dueDays of 0 or more builds a date through DateTime.ofUnits with day-of-year units,
        // while -1 or lower keeps the empty date.
        DateTime deadline = dueDays > -1 ? DateTime.ofUnits(dueDays, Calendar.DAY_OF_YEAR) : noDeadline;

        ClinicalTask task = ClinicalTask.createDefaultTask();
        // The new task is marked dirty and given the background patient and the template flag
        // before the base constructor resolves it.
        task.setDirty(true);
        task.setPatient(patient);
        task.setFlag(flag);

        ConversationUpdateScreen screen = new ConversationUpdateScreen(task, recipient, status);
        screen.setDtDeadline(deadline);
        screen.setUpdateText(notes);
        screen.mustSendMessage = mustSendMessage;

        ScreenRouter.openScreen(screen);
    }


    @Override
    public void hideFabButton()
    {
        super.hideFabButton();

        // Paired with removal in showFabButton, so the listener is active only while this screen
        // is in the foreground.
        PatientUpdateListener.getInstance().addListener(this);
    }


    @Override
    public boolean canRefresh()
    {
        ClinicalTask task = getTask();

        // An empty update list blocks leaving only when mustSendMessage is set; otherwise refresh
        // is always allowed.
        if (mustSendMessage && SmartList.isEmpty(task.getUpdates()))
        {
            String message = "You must send a message before continuing.";
            Dialogs.showLegacyLocalizedKeyed(message);
            return false;
        }

        return true;
    }


    @Override
    public void showFabButton()
    {
        super.showFabButton();

        PatientUpdateListener.getInstance().removeListener(this);
    }


    @Override
    public SmartList<MenuEntry> getToolbarButtonsImpl()
    {
        SmartList<MenuEntry> buttons = new SmartList<MenuEntry>();
        ClinicalTask task = getTask();

        boolean isReadWrite = !task.isCompleted();
        // Archiving needs a task that is neither completed nor still in insert mode.
        boolean canArchive = isReadWrite && !task.getInsertMode();

        if (canArchive)
        {
            MenuEntry btnArchive = MenuEntry.createFromName("conversations_archive",
                                                            "Archive",
                                                            MenuEntry.Visibility.ALWAYS,
                                                            false);
            buttons.add(btnArchive);
        }

        return buttons;
    }


    @Override
    public void onCompleted()
    {
        ClinicalTask task = getTask();

        // A task still in insert mode has no stored copy to compare against, so nothing is
        // refreshed.
        if (task.getInsertMode())
        {
            return;
        }

        ClinicalTask freshTask = TaskUpdateScreen.resolveTask(task);
        TaskUpdate oldUpdate = task.getCurrentUpdate();
        TaskUpdate newUpdate = freshTask.getCurrentUpdate();

        // Only a different current update triggers a reload, and it goes through the same
        // storablesUpdated path that database notifications use.
        if (!oldUpdate.equals(newUpdate))
        {
            SmartList<ClinicalTask> freshTasks = SmartList.singleton(freshTask);
            storablesUpdated(freshTasks);
        }
    }


    @Override
    protected ViewItem buildHeaderView()
    {
        LayoutContainer section = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        Organisation organisation = TaskUpdateScreen.recipientUserOf(getRecipient());

        // recipientUserOf falls back to the user profile, so this is null only if that profile is
        // null as well.
        if (organisation != null)
        {
            OrgSettings details = organisation.getSpineSettings();
            String info = details.getServletMessage("Messages");

            if (!StringUtils.isBlank(info))
            {
                ExpandableTextWidget notice = new ExpandableTextWidget(this, true);
                notice.setText(info);
                section.addChild(notice);
            }
        }

        String message = "Please note that messaging should not be used to seek urgent help.";

        StyledText label = createTextWithLines(message, 0);
        label.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);

        section.addAligned(label, LayoutContainer.Alignment.CENTRED);

        return section;
    }


    @Override
    protected boolean returnToLastRecipientAllowed()
    {
        return true;
    }
}
