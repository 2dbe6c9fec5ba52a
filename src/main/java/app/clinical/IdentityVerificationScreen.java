/*
 * Collects one to six photos from the camera or gallery and submits them as attachments of a new
 * clinical task tied to an organisation, then runs a callback supplied by the caller. The static
 * open and createForOrganisation build the screen only when getOrganisationToVerifyWith finds an
 * organisation; otherwise open runs the callback at once. Picked files live in images.
 * refreshImageRows rebuilds the image area from that list in rows of three, and each "Image_n"
 * action string indexes both images and imageViews. Submit passes through isValid, then submit
 * saves the task, and on success a dialog pops the screen before running the callback.
 */
package app.clinical;

import app.clinical.SelectedFile.SelectSource;
import app.clinical.StyledText.TextStyle;
import app.clinical.LayoutContainer.Alignment;
import app.clinical.LayoutContainer.Orientation;
import app.clinical.TextDisplayable.Emphasis;
import java.util.ArrayList;

public class IdentityVerificationScreen extends Screen
{

    /**
     * Set by the static factories and read by hideFabButton and submit for the name, the
     * instructions and the task's organisation.
     */
    private Organisation organisation = null;
    /**
     * Run after a successful submit, from canRefresh, or straight away by open when no
     * organisation is found.
     */
    private Runnable onVerified = null;

    /**
     * Picked files in order, capped at six by pickImage and showAddImageMenu. imageViews is
     * rebuilt alongside it, so position n in both lists matches the action "Image_n".
     */
    private SmartList<SelectedFile> images = new SmartList();
    private SmartList<IconWidget> imageViews = new SmartList();

    private AdapterWidget instructionsText = null;
    private LayoutContainer imageRow = null;
    private TextDisplayable addImageButton = null;
    private StyledText titleLabel = null;

    public IdentityVerificationScreen()
    {
        setTitleFormatted("Verify Identity");
    }

    private void showTooManyImagesError()
    {
        Dialogs.showLegacyObjectText("You cannot add more than {0} images.", 6);
    }

    private void pickImage(SelectSource source)
    {
        var callback = new Consumer<SmartList<SelectedFile>>()
        {
            @Override
            public void accept(SmartList<SelectedFile> files)
            {
                // A batch that would push the total past six is rejected whole: four held plus
                // three picked gives 7, so none of the three are added.
                if (images.size() + SmartList.sizeOf(files) > 6)
                {
                    showTooManyImagesError();
                    return;
                }

                images.addAll(files);
                refreshImageRows();
            }
        };

        AppFacade.getController().showSelectionDialog(callback, source, 1000, true);
    }

    /**
     * Returns null when the username has changed or no background patient exists. Otherwise it
     * returns the organisation of the first care episode whose registration type has every bit of
     * the 24576 mask set, or null when no episode does.
     */
    public static Organisation getOrganisationToVerifyWith()
    {
        if (AppState.hasUsernameChanged())
        {
            return null;
        }

        ClinicalNode bgPatientNode = Session.getBackgroundPatient();
        if (bgPatientNode == null)
        {
            Logger.logWarning("Null background patient? Not showing the ID verification screen because I don't know if they're already verified or not.");
            return null;
        }

        ArrayList<CareEpisode> episodes = bgPatientNode.getCareEpisodes();

        for (int i = 0; i < episodes.size(); i++)
        {
            CareEpisode episode = episodes.get(i);
            long regType = episode.getRegistrationType();
            if (NumericUtils.hasAllFlags(regType, 24576L))
            {
                return episode.getOrganisation();
            }
        }

        return null;
    }

    private void showAddImageMenu()
    {
        // Uses >= because the menu would add another image, so at six images the menu is not
        // shown.
        if (images.size() >= 6)
        {
            showTooManyImagesError();
            return;
        }

        CommandQueue2 q = new CommandQueue2();
        q.enqueueFor(this, "Take photo");
        q.enqueueFor(this, "Gallery");

        // The two actions queued for this screen come back through handleUnknownAction as "Take
        // photo" and "Gallery"; the add button anchors the menu.
        q.dispatch(addImageButton);
    }

    /**
     * Builds one horizontal row for up to three files and appends it to imageRow, registering each
     * icon in imageViews as it goes.
     */
    private void showImages(SmartList<SelectedFile> list)
    {
        LayoutContainer p = createHorizontalPanel(Orientation.HORIZONTAL);

        for (int i = 0; i < list.size(); i++)
        {
            SelectedFile file = list.get(i);
            byte[] content = file.getContent();

            IconWidget img = createEmptyIcon();
            img.setImage(content);
            // imageViews.size() before the add is the image's overall position, because
            // refreshImageRows clears the list first; with five images, the second row's first
            // icon gets "Image_3".
            img.setOnAction("Image_" + imageViews.size(), this);

            imageViews.add(img);

            p.addAlignedAt(img, Alignment.CENTRED, 1);
        }

        //If we had less than three images, put some blank space so each one takes a third of the panel
        int remaining = 3 - list.size();
        // For example, a last row with one image gets two blank texts, each inserted at position
        // 1.
        for (int i = 0; i < remaining; i++)
        {
            StyledText text = createBodyText();
            p.insertChild(text, 1);
        }

        imageRow.addChild(p);
    }

    /**
     * Returns null instead of a screen when no organisation applies; unlike open, it sets no
     * callback.
     */
    public static IdentityVerificationScreen createForOrganisation()
    {
        Organisation org = getOrganisationToVerifyWith();

        IdentityVerificationScreen screen = null;
        if (org != null)
        {
            screen = new IdentityVerificationScreen();
            screen.organisation = org;
        }

        return screen;
    }

    private String buildSubmittedMessage(ClinicalNode patient)
    {
        return Localizer.formatObject("{0} has submitted identity evidence. Action this task to approve or reject the patient's verification.", patient.getRegisteredGpRoleId());
    }

    /**
     * Parses n out of "Image_n" and offers a remove option anchored at that icon. Removal deletes
     * images[n] and rebuilds the rows, which renumbers the later images.
     */
    private void showImageOptions(String action)
    {
        String idxStr = StringUtils.replace(action, "Image_", "");
        final int index = Integer.parseInt(idxStr);

        IconWidget imageView = imageViews.get(index);

        CommandQueue2 menu = new CommandQueue2();
        menu.enqueue("Remove image", new Runnable()
        {
            @Override
            public void run()
            {
                images.remove(index);
                refreshImageRows();
            }
        });

        menu.dispatch(imageView);
    }

    /**
     * Either shows the screen with the callback attached or, when getOrganisationToVerifyWith
     * returns null, runs the callback at once without showing any screen.
     */
    public static void open(Runnable onVerified)
    {
        var organisation = getOrganisationToVerifyWith();
        if (organisation != null)
        {
            var screen = new IdentityVerificationScreen();
            screen.organisation = organisation;
            screen.onVerified = onVerified;

            ScreenRouter.openScreen(screen);
        }
        else
        {
            ThrowingSupplier.runIfPresent(onVerified);
        }
    }

    /**
     * Clears the rows and views before rebuilding, so action indices restart at 0.
     * SmartList.batches splits images into groups of three, so seven images give rows of 3, 3 and
     * 1.
     */
    private void refreshImageRows()
    {
        imageRow.removeAllChildren();
        imageViews.clear();

        var rows = SmartList.batches(images, 3);
        for (int i = 0; i < rows.size(); i++)
        {
            var row = rows.get(i);
            showImages(row);
        }
    }

    private void runCallback()
    {
        ThrowingSupplier.runIfPresent(onVerified);
    }

    /**
     * Attachments are named by their position counted from 1, so three images give Image1.jpg to
     * Image3.jpg. The task is saved with status "Not Started" and assignee "Unassigned" for the
     * screen's organisation, with the text from buildSubmittedMessage as its description.
     */
    private void submit()
    {
        ClinicalTask resultTask = ClinicalTask.createTask(345);

        SmartList<StoredRecord> docEntries = new SmartList();

        for (int i = 0; i < images.size(); i++)
        {
            SelectedFile file = images.get(i);
            StoredRecord docEntry = FileUtils3.createAttachment(file, "Image" + (i + 1) + ".jpg");
            docEntries.add(docEntry);
        }

        DateTime dateTime = DateTime.now();
        Patient patientNode = Session.getBackgroundPatient();
        String description = buildSubmittedMessage(patientNode);

        boolean isSuccess = ClinicalTask.saveUpdate(resultTask, false, dateTime, patientNode, "Not Started", description, docEntries, "Unassigned", "", "", "", organisation);
        String name = organisation.getName();

        if (isSuccess)
        {
            String message;

            // Only the wording changes with connectivity; the save has already succeeded in either
            // branch.
            if (AppState.getKeyStore().isOnline())
            {
                message = Localizer.formatObject("Your identity verification is being sent to {0}.", name);
            }
            else
            {
                message = Localizer.formatObject("Your identity verification will be sent to {0} when you are next online.", name);
            }

            String title = "";
            Dialogs.showLegacyRunnableDialog(message, title, new Runnable()
            {
                @Override
                public void run()
                {
                    // Pops this screen first, then runs the callback.
                    popOrFinish();
                    runCallback();
                }
            });
        }
        else
        {
            // Both {0} placeholders take the organisation name.
            Dialogs.showLegacyObjectText("There has been a problem sending your verification information to {0}. If this problem persists, please contact {0} directly.", name);
        }
    }

    /**
     * Fills the widgets from organisation: the instructions from its IdentityVerificationText
     * preference as HTML, the title from its name, and then the image rows from images.
     */
    @Override
    public void hideFabButton()
    {
        super.hideFabButton();

        String instructions = organisation.getPreferenceText("IdentityVerificationText");
        instructionsText.setHtml(instructions);

        String name = organisation.getName();
        String title = Localizer.formatObject("{0} requires you to verify your identity.", name);
        titleLabel.setText(title);

        refreshImageRows();
    }

    /**
     * Runs the callback, then reports that refresh is allowed.
     */
    @Override
    public boolean canRefresh()
    {
        runCallback();
        return true;
    }

    /**
     * Superclass checks come first; after them, an empty or null images list blocks submission and
     * shows a dialog.
     */
    @Override
    protected boolean isValid()
    {
        if (!super.isValid())
        {
            return false;
        }

        if (SmartList.isNullOrEmpty(images))
        {
            Dialogs.showLegacyTextOnly("You must add at least one image.");
            return false;
        }

        return true;
    }

    @Override
    public SmartList<MenuEntry> getToolbarButtonsImpl()
    {
        return null;
    }

    @Override
    public Object fetchRefreshData()
    {
        return null;
    }

    @Override
    public void onRefreshResult(Object data)
    {
    }

    @Override
    public boolean getRefreshable()
    {
        return false;
    }

    /**
     * Handles actions from the image icons, the two buttons and the add-image menu; any other
     * action returns false.
     */
    @Override
    public boolean handleUnknownAction(String action)
    {
        boolean result = true;

        if (action.startsWith("Image_"))
        {
            showImageOptions(action);
        }
        else if (action.equals("Add image"))
        {
            showAddImageMenu();
        }
        else if (action.equals("Take photo"))
        {
            pickImage(SelectSource.TAKE_PHOTO);
        }
        else if (action.equals("Gallery"))
        {
            pickImage(SelectSource.SELECT_IMAGE);
        }
        else if (action.equals("Submit"))
        {
            if (isValid())
            {
                submit();
            }
        }
        else
        {
            result = false;
        }

        return result;
    }

    /**
     * The title and instructions start empty and are filled by hideFabButton. imageRow is a
     * vertical container that receives one row per batch of three. The button texts are the action
     * strings that handleUnknownAction matches.
     */
    @Override
    public ViewItem createLayout()
    {
        Orientation vert = Orientation.VERTICAL;
        LayoutContainer layout = createHorizontalPanel(vert);
        Spacing m = Spacing.MEDIUM_SMALL;
        layout.setPadding(m, m, m, m);

        titleLabel = createTextLines("", 0);
        titleLabel.setStyle(TextStyle.TITLE);
        layout.addChild(titleLabel);

        instructionsText = createHtmlWidgetWithHint("");
        layout.addChild(instructionsText);

        imageRow = createHorizontalPanel(vert);
        layout.addChild(imageRow);

        addImageButton = createButtonTx(Emphasis.MEDIUM_EMPHASIS, "Add image");
        layout.addChild(addImageButton);

        TextDisplayable submit = createButtonTx(Emphasis.HIGH_EMPHASIS, "Submit");
        layout.addChild(submit);

        return layout;
    }

}
