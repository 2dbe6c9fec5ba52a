/*
 * Shows a start screen for a content template before the content itself runs. The title comes from
 * the template name. The body lists the description, a message shown only in the patient app, the
 * providing organisation and an ownership notice, each skipped when blank or not found. A floating
 * "Start" button triggers the caller's action. launch builds the page, stores the Runnable and
 * opens it through ScreenRouter.
 */
package app.clinical;

/* Start page shown before a piece of content (e.g. a questionnaire).
 */
public class ContentStartPage extends Screen {

    private Template content = null;

    /**
     * Optional action for the Start button; when it is null, pressing Start closes the page
     * through popOrFinish instead.
     */
    private Runnable startPressed = null;

    public ContentStartPage(Template contentTemplate) {
        content = contentTemplate;
        setTitle(content.getName());
    }

    public static void launch(Template t, Runnable startPressed) {
        ContentStartPage csp = new ContentStartPage(t);
        csp.setStartPressed(startPressed);
        ScreenRouter.openScreen(csp);
    }

    private void runStartAction() {
        if (startPressed != null) {
            startPressed.run();
        } else {
            popOrFinish();
        }
    }

    @Override
    public boolean handleUnknownAction(String id) {
        // Only the "Start" id is handled; any other id returns false so it can be handled
        // elsewhere.
        if (id.equals("Start")) {
            runStartAction();
            return true;
        }
        return false;
    }

    public void setStartPressed(Runnable run) {
        startPressed = run;
    }

    @Override
    public ViewItem createLayout() {
        LayoutContainer row = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        row.setPadding(Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL, Spacing.MEDIUM_SMALL);
        row.setItemGap(Spacing.MEDIUM);

        // A blank description adds no row at all rather than an empty line.
        String msg = content.getDescription();
        if (!StringUtils.isBlank(msg)) {
            row.addChild(createTextLines(msg, 0));
        }

        String orgUid = content.getOwner();
        // The owner id is resolved against the foreground patient's organisations; when none
        // matches, the organisation lines are left out, but the ownership notice can still appear.
        Organisation org = Session.getForegroundPatient().findOrganisation(orgUid);

        if (org != null) {
            if (AppState.isPatientApp()) {
                // Shown only in the patient app. getServletMessage returns "" for an unknown key,
                // so the blank check skips it.
                String pkg_msg = org.getSpineSettings().getServletMessage("Questionnaires");
                if (!StringUtils.isBlank(pkg_msg)) {
                    row.addChild(createTextLines(pkg_msg, 0));
                }
            }

            StyledText ownerOrig = createTextLines(Localizer.formatObject("This content is provided by {0}",
                org.getName()), 0);
            ownerOrig.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
            row.addChild(ownerOrig);
        }

        String consultationText = content.getOwnershipNotice();
        if (!StringUtils.isBlank(consultationText)) {
            StyledText ct = createTextLines(consultationText, 0);
            ct.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
            row.addChild(ct);
        }

        // The button is labelled "Start", the same id that handleUnknownAction checks for.
        setFloatingActionButtonTx("Start");
        return row;
    }
}
