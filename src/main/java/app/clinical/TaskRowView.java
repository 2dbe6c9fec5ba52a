/*
 * Builds and fills one row of the unresolved tasks list. The constructor calls initLayout, which
 * builds the layout: a status column with an unread dot and a not-sent icon, an avatar, and a body
 * with title, time, author line and caption. bindTask resolves the task, then fills the row from
 * the task's contact and its newest non-empty update. Only one status mark shows at a time:
 * not-sent when that update is still in insert mode, otherwise the unread dot when more updates
 * exist than have been seen. When neither applies, the dot is kept but made transparent.
 */
package app.clinical;

import java.util.ArrayList;

/**
 * Represents the contents of a single row in the unresolved tasks list.
 */
class TaskRowView extends AbstractCompoundWidget {

    private IconWidget personIcon_ = null;
    private IconWidget unreadDot_ = null;
    private IconWidget notSentIcon_ = null;
    private StyledText titleText_ = null;
    private StyledText bodyText_ = null;
    private StyledText captionText_ = null;
    private StyledText timeText_ = null;
    
    public TaskRowView(Screen parentScreen) {
        super(parentScreen);
        
        initLayout();
    }
    
    private String getAuthorLine(ClinicalTask task) {

        String result = "";
        LabelledCode authorContact = task.getRecipientContact();
        Organisation org = getOrganisation(authorContact);
        String staffRole = getStaffRole(authorContact);

        // The line is empty unless the contact is a StaffRole or Team with an organisation. A
        // StaffRole "Nurse" at "Clinic" gives "Nurse at Clinic", and a Team at "Clinic" gives "at
        // Clinic".
        if (org != null) {
            String orgName = org.getName();
            if (staffRole != null) {
                result = Localizer.formatTwoObjectsInContext("{0} at {1}", "{0} is the staff role, {1} is the organisation that the staff member works at", staffRole, orgName);
            } else {
                result = Localizer.formatObjectInContext("at {0}", "{0} is the organisation that the staff member works at", orgName);
            }
        }
        return result;
    }

    private TaskUpdate findLatestUpdate(ClinicalTask task) {

        // step from the end to find the most recent non-empty update
        ArrayList updates = task.getUpdates();
        // Walks backwards so the first update with content is the newest. When none has content it
        // logs a warning and returns null.
        for (int i = updates.size()-1; i >= 0; i--) {

            TaskUpdate update = (TaskUpdate) updates.get(i);
            if (update.hasContent() == true) {
                return update;
            }
        }
        Logger.logWarning("Trying to display a task with no non-empty updates. Task UID:" + task.getUniqueId());
        return null;
    }

    private Organisation getOrganisation(LabelledCode checkFrom) {

        if (checkFrom instanceof StaffRole) {
            return ((StaffRole)checkFrom).getOrganisation();
        }
        if ((checkFrom instanceof Team) == true) {
            return ((Team)checkFrom).getOrg();
        }
        return null;
    }

    private String getStaffRole(LabelledCode checkFrom) {

        if (checkFrom instanceof StaffRole) {
            return ((StaffRole)checkFrom).getDescription();
        }
        return null;
    }

    private String getUpdateText(TaskUpdate message) {
        
        String messageText = message.getCleanedText();
        // Updates created by staff are shown as the user's own, so "Thanks" becomes "You: Thanks".
        if (message.isCreatedByStaff()) {
            messageText = Localizer.formatObjectInContext("You: {0}", "A task update that has been created by the current user, {0} is the contents of the update", messageText);
        }
        return messageText;
    }

    private String getAuthorName(ClinicalTask task) {

        LabelledCode correspondent = task.getRecipientContact();
        // The title uses the contact's alternate code, or a localized "Unknown" when the task has
        // no recipient contact.
        if (correspondent != null) {
            return correspondent.getAlternateCode();
        }
        return Localizer.translateSimple("Unknown");
    }

    /**
     * The avatar is reset to the generic person image first, so a rebound row never keeps an
     * earlier task's picture. Only a staff uid that resolves to a StaffRole replaces it.
     */
    private void loadAvatar(ClinicalTask task) {
        
        // default to something generic
        personIcon_.setImage("person");
        
        // try and replace that with something more specific if we can
        TaskUpdate message = task.getFirstUpdate();
        String staffUid = message.getStaffAssignedId();

        if (StringUtils.isEmpty(staffUid) == false) {
            StaffRole staffRole = StaffRole.findByUniqueId(staffUid);
            if (staffRole != null) {
                staffRole.bindPersonDetails(personIcon_);
            }
        }
    }
    
    @Override
    protected ActionContainer createLayout(Screen parent) {

        LayoutContainer panel = parent.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        panel.setEndGap(Spacing.TINY);
        panel.setTopGap(Spacing.TINY);
        panel.setBottomGap(Spacing.TINY);
        panel.setItemGap(Spacing.SMALL);
        panel.setStretchColumn(3);

        LayoutContainer status = parent.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        panel.addAligned(status, LayoutContainer.Alignment.CENTRED);

        // Both status icons share one vertical column beside the avatar; bindTask decides which
        // one is visible.
        unreadDot_ = parent.createImage(12, 12, "unread_dot");
        unreadDot_.setTint(Colour.PINK_RED);
        status.addChild(unreadDot_);

        notSentIcon_ = parent.createImage(12, 12, "conversations_not_sent");
        status.addChild(notSentIcon_);

        personIcon_ = parent.createImageWithSize(64, "person");
        panel.addAligned(personIcon_, LayoutContainer.Alignment.CENTRED);

        LayoutContainer body = parent.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        body.setItemGap(Spacing.NONE);
        panel.addAligned(body, LayoutContainer.Alignment.CENTRED);
        
        LayoutContainer title = parent.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        title.setStretchColumn(1);
        body.addChild(title);

        titleText_ = parent.createBodyText();
        titleText_.setStyle(StyledText.TextStyle.TITLE);
        title.addChild(titleText_);

        bodyText_ = parent.createBodyText();
        bodyText_.setStyle(StyledText.TextStyle.BODY);
        body.addChild(bodyText_);

        captionText_ = parent.createBodyText();
        captionText_.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
        body.addChild(captionText_);

        timeText_ = parent.createBodyText();
        title.addChild(timeText_);
        
        return panel;
    }

    protected boolean hasMoreUpdates(ClinicalTask task) {

        // a completed task never shows as unread
        if (task.isCompleted() == true) {
            return false;
        }

        // unread when there are more updates than have been seen
        int seenCount = task.getUpdateCount();
        // A task whose seen list holds 5 updates against an update count of 3 shows as unread;
        // equal counts do not.
        return (task.getUpdatesWithSeen().size() > seenCount);
    }
    
    public void bindTask(ClinicalTask task) {
        
        // All later reads use the task returned by TaskUpdateScreen.resolveTask, not the one
        // passed in.
        task = TaskUpdateScreen.resolveTask(task);

        String correspondentName = getAuthorName(task);
        titleText_.setText(correspondentName);
        loadAvatar(task);
        
        String authorLine = getAuthorLine(task);
        bodyText_.setTextOrHide(authorLine);

        // the most recent non-empty update
        TaskUpdate latestMessage = findLatestUpdate(task);
        // With no non-empty update, the time and caption are cleared and both status icons are
        // hidden.
        if (latestMessage == null) {
            timeText_.setText("");
            captionText_.setText("");
            notSentIcon_.setVisible(false);
            unreadDot_.setVisible(false);
            return;
        }
        
        String dateCreated = latestMessage.getRecorded().toShortString();
        timeText_.setText(dateCreated);
        
        String messageText = getUpdateText(latestMessage);
        captionText_.setText(messageText);
        
        boolean hasMoreMessages = hasMoreUpdates(task);

        // Insert mode takes priority, so an unsent update never shows the unread dot.
        if (latestMessage.getInsertMode() == true) {
            // message hasn't been sent
            notSentIcon_.setVisible(true);
            unreadDot_.setVisible(false);
        } else if (hasMoreMessages == true) {
            notSentIcon_.setVisible(false);
            unreadDot_.setVisible(true);
            unreadDot_.setAlpha(1);
        } else {
            notSentIcon_.setVisible(false);
            // keep the unread dot's space, but hide it
            unreadDot_.setVisible(true);
            // Alpha 0 keeps the dot's space, so the text lines up with rows that do show it.
            unreadDot_.setAlpha(0);
        }
    }
}
