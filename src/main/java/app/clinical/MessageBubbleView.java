/*
 * Draws one conversation message as a tinted speech bubble, aligned to the end and coloured slate
 * blue when outgoing, or aligned to the start in white when incoming. The outgoing and hasImage
 * flags are set before initLayout because createLayout reads them to decide which widgets exist: a
 * sender header only for incoming, an attachment area only with hasImage, a footer only outside
 * the patient app, and a not-sent icon only for outgoing. bindEntry fills a text update, while
 * bindMessage fills one attachment of an update and needs a view built with hasImage. Both finish
 * in bindHeader, which shows either the recorded time or the not-sent icon.
 */
package app.clinical;

import java.util.ArrayList;

class MessageBubbleView extends AbstractCompoundWidget {
    private boolean outgoing = false;
    boolean hasImage = false;
    /**
     * Created only for incoming bubbles; null otherwise.
     */
    private StyledText headerLabel = null;
    private StyledText bodyLabel = null;
    private StyledText timestampLabel = null;
    /**
     * Null in the patient app.
     */
    private StyledText footerLabel = null;
    /**
     * Created only for outgoing bubbles; null otherwise.
     */
    private IconWidget notSentIcon = null;
    /**
     * This and the two attachment widgets below are created only when hasImage is set.
     */
    private IconWidget imageView = null;
    private LayoutContainer imageContainer = null;
    private StyledText textLabel = null;

    public MessageBubbleView(Screen screen, boolean outgoing, boolean hasImage) {
        super(screen);
        this.outgoing = outgoing;
        this.hasImage = hasImage;
        initLayout();
    }

    /**
     * Builds the attachment area: a 100 by 100 tinted image for image attachments, and an icon
     * plus file-name row for other files; bindMessage shows one of the two. The row icon gets the
     * tint only on incoming bubbles.
     */
    private void addImageRow(Screen screen, LayoutContainer container, StyledText.TextStyle style) {
        imageView = screen.createImageWidget(100, 100);
        final Colour TINT_COLOUR = Colour.PINK_RED;
        imageView.setTint(TINT_COLOUR);
        container.addChild(imageView);

        imageContainer = screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        imageContainer.setItemGap(Spacing.NONE);
        IconWidget icon = screen.createImageButton("", IconWidget.IconSize.SMALL, IconWidget.IconColour.WHITE);
        icon.setImage(RecordImages.getImagePath((short)37));

        if (outgoing == false) {
            icon.setTint(TINT_COLOUR);
        }

        textLabel = screen.createTextWithLines(0);
        textLabel.setStyle(style);
        imageContainer.addAligned(icon, LayoutContainer.Alignment.CENTRED);
        imageContainer.addAligned(textLabel, LayoutContainer.Alignment.CENTRED);
        container.addChild(imageContainer);
    }

    /**
     * Wraps the bubble in an outer row whose extra-large gap sits on the start side for outgoing
     * and on the end side for incoming, so each bubble leans toward its own edge.
     */
    private LayoutContainer createBubble(Screen screen, LayoutContainer parent, LayoutContainer.Alignment alignment, String bubbleImage, Colour colour) {
        LayoutContainer container = screen.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        if (outgoing) {
            container.setStartGap(Spacing.EXTRA_LARGE);
        }
        else {
            container.setEndGap(Spacing.EXTRA_LARGE);
        }
        parent.addAligned(container, alignment);

        LayoutContainer bubble = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        final double LEFT = 0.5;
        final double TOP = 0.5;
        final double RIGHT = 0.5;
        final double ROW_HEIGHT = 0.5;
        bubble.setBackgroundRect(bubbleImage, LEFT, TOP, RIGHT, ROW_HEIGHT);
        bubble.setBackgroundTint(colour);

        bubble.setStartGap(Spacing.SMALL);
        bubble.setEndGap(Spacing.SMALL);
        bubble.setBottomGap(Spacing.SMALL);
        bubble.setTopGap(Spacing.SMALL);
        bubble.setItemGap(Spacing.TINY);
        container.addChild(bubble);

        return bubble;
    }

    @Override
    protected ActionContainer createLayout(Screen screen) {
        LayoutContainer parent = screen.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);

        LayoutContainer.Alignment alignment = LayoutContainer.Alignment.START;
        Colour colour = Colour.WHITE;
        StyledText.TextStyle style = StyledText.TextStyle.BODY;
        StyledText.TextStyle timestampStyle = StyledText.TextStyle.CAPTION_SUMMARY;
        String imageName = "speech_bubble_left";

        if (outgoing) {
            alignment = LayoutContainer.Alignment.END;
            colour = Colour.SLATE_BLUE;
            style = StyledText.TextStyle.BODY_INVERTED;
            timestampStyle = StyledText.TextStyle.CAPTION_SUMMARY_INVERTED;
            imageName = "speech_bubble_right";
        }

        LayoutContainer bubble = createBubble(screen, parent, alignment, imageName, colour);

        if (outgoing == false) {
            headerLabel = screen.createBodyText();
            headerLabel.setStyle(timestampStyle);
            headerLabel.setBold(true);
            bubble.addChild(headerLabel);
        }

        if (hasImage) {
            addImageRow(screen, bubble, style);
        }

        bodyLabel = screen.createTextWithLines(0);
        bodyLabel.setStyle(style);
        bubble.addChild(bodyLabel);

        // The footer exists only in the clinical app. Both bind methods skip it when it is null.
        if (AppState.isPatientApp() == false) {
            footerLabel = screen.createTextWithLines(0);
            footerLabel.setStyle(timestampStyle);
            bubble.addChild(footerLabel);
        }

        timestampLabel = screen.createTextWithLines(0);
        timestampLabel.setStyle(timestampStyle);
        bubble.addAligned(timestampLabel, LayoutContainer.Alignment.END);

        if (outgoing) {
            notSentIcon = screen.createImage(12, 12, "conversations_not_sent");
            bubble.addAligned(notSentIcon, LayoutContainer.Alignment.END);
        }

        return parent;
    }

    /**
     * Groups an update with the one just before it in the task's update list when both have the
     * same creating staff id and their recorded times pass isCloseTo; the first update is never
     * grouped. Grouped incoming updates hide the sender header, so a run of messages shows the
     * name once.
     */
    private boolean isGroupedWithPrevious(ClinicalTask parentTask, TaskUpdate entry) {
        ArrayList<TaskUpdate> entries = parentTask.getUpdates();
        int entryIndex = entries.indexOf(entry);

        if (entryIndex == 0) {
            return false;
        }

        TaskUpdate previous = entries.get(entryIndex - 1);
        String staffId = entry.getStaffCreated();
        String previousStaffId = previous.getStaffCreated();
        DateTime recordedTime = entry.getRecorded();
        DateTime previousRecordedTime = previous.getRecorded();

        return (StringUtils.areEqual(staffId, previousStaffId)) && recordedTime.isCloseTo(previousRecordedTime);
    }

    /**
     * Sets the body text and the bottom line. Passing showIsNotSent as true needs an outgoing
     * view, since only those have notSentIcon; that case hides the timestamp, otherwise the icon,
     * if present, is hidden and the recorded time shown.
     */
    private void bindHeader(ClinicalTask parentTask, TaskUpdate entry, String messageText, boolean showIsNotSent) {
        bodyLabel.setTextOrHide(messageText);

        if (showIsNotSent) {
            timestampLabel.setVisible(false);
            notSentIcon.setVisible(true);
        }
        else {
            if (notSentIcon != null) {
                notSentIcon.setVisible(false);
            }

            String timeText = entry.getRecorded().formatDisplay();
            timestampLabel.setTextOrHide(timeText);
        }
    }

    public void bindEntry(ClinicalTask parentTask, TaskUpdate entry) {
        if (outgoing == false) {
            boolean isGroupedWithPrevious = isGroupedWithPrevious(parentTask, entry);

            if (isGroupedWithPrevious) {
                headerLabel.setVisible(false);
            }
            else {
                String headerText = entry.getCreatedByStaffName(parentTask);
                headerLabel.setTextOrHide(headerText);
            }
        }

        if (footerLabel != null) {
            String footerText = entry.getDescription(parentTask);
            footerLabel.setTextOrHide(footerText);
        }

        String cleanedText = entry.getCleanedText();
        // An update still in insert mode is shown as not sent.
        boolean isNotSent = entry.getInsertMode();

        bindHeader(parentTask, entry, cleanedText, isNotSent);
    }

    /**
     * Binds one attachment of an update. Both attachment widgets are hidden first, so a reused
     * view shows only the one matching this attachment. A blob id starting with UNSAVED_ is
     * handled locally: an image is loaded from the cached data store and a file gets no download;
     * any other id queues a PatientImageTask or PatientAttachmentTask on the JobQueue. An empty
     * blob id leaves just the placeholder image or the file name.
     */
    public void bindMessage(ClinicalTask parentTask, Pair<TaskUpdate, TaskAttachment> updateAndAttachment) {
        imageContainer.setVisible(false);
        imageView.setVisible(false);

        TaskUpdate entry = updateAndAttachment.getFirst();
        TaskAttachment attachment = updateAndAttachment.getSecond();

        String patientId = parentTask.getPatientUniqueId();
        String filePath = attachment.getBlobId();

        if (attachment.isImage()) {
            imageView.setVisible(true);
            final Colour TINT_COLOUR = Colour.PINK_RED;
            imageView.setTint(TINT_COLOUR);
            imageView.setImage("placeholder_image");

            if (StringUtils.isNullOrEmpty(filePath) == false) {
                if (filePath.startsWith("UNSAVED_")) {
                    DatabaseService service = RecordService.getInstance();

                    CachedData data = (CachedData)service.findCachedData(50, filePath);

                    if (data != null) {
                        imageView.setImageFromCachedDataAndRefresh(data);
                    }
                }
                else {
                    JobQueue.getInstance().addJob(new PatientImageTask(patientId, filePath, imageView));
                }
            }
        }
        else {
            imageContainer.setVisible(true);
            String fileName = attachment.getFileName();
            textLabel.setText(fileName);

            if (StringUtils.isNullOrEmpty(filePath) == false) {
                if (filePath.startsWith("UNSAVED_") == false) {
                    JobQueue.getInstance().addJob(new PatientAttachmentTask(patientId, filePath));
                }
            }
        }

        // On incoming bubbles the sender header appears only for the attachment at index 0, and
        // only when the update has no cleaned text and is not grouped with the previous one; a
        // two-attachment update with no text from a new sender shows the name on the index 0
        // bubble only.
        if (outgoing == false) {
            ArrayList<TaskAttachment> attachments = entry.getAttachments();
            int attachmentIndex = attachments.indexOf(attachment);
            boolean isLastAttachment = attachmentIndex == 0;

            boolean isLastWithPrevious = ((StringUtils.isNullOrEmpty(entry.getCleanedText()) && ((isGroupedWithPrevious(parentTask, entry) == false)) && isLastAttachment));
            headerLabel.setVisible(isLastWithPrevious);

            if (isLastWithPrevious) {
                String headerText = entry.getCreatedByStaffName(parentTask);
                headerLabel.setTextOrHide(headerText);
            }
        }

        // The footer follows the same index 0 and no-text rule without the grouping check, and is
        // hidden on every other attachment bubble.
        if (footerLabel != null) {
            ArrayList<TaskAttachment> attachments = entry.getAttachments();
            int attachmentIndex = attachments.indexOf(attachment);
            boolean isLastAttachment = attachmentIndex == 0;
            boolean hasMoreAttachments = (StringUtils.isNullOrEmpty(entry.getCleanedText()) && isLastAttachment);

            if (hasMoreAttachments) {
                String footerText = entry.getDescription(parentTask);
                footerLabel.setTextOrHide(footerText);
            }
            else {
                footerLabel.setVisible(false);
            }
        }

        DatabaseService service = RecordService.getInstance();

        // Here the not-sent state depends on whether this blob id is in the database service's
        // string set 50, not on the update's insert mode as in bindEntry; the body label is given
        // empty text.
        boolean showIsNotSent = service.getStringSet(50).contains(filePath);
        bindHeader(parentTask, entry, "", showIsNotSent);
    }

}
