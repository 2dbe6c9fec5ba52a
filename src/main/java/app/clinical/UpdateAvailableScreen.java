/*
 * Home-screen card announcing a new version, with an "Update now" button that starts the update
 * through SessionManager. init shows the card only when AppState is ready. The static
 * showCriticalUpdateDialog separately shows a two-button dialog whose {0} is replaced by the
 * version.
 */
package app.clinical;

public class UpdateAvailableScreen extends AbstractCompoundWidget {

    public UpdateAvailableScreen(Screen parentScreen) {
        super(parentScreen);
        initLayout();
    }

    public static void showCriticalUpdateDialog(Startable root) {
        String title = "Critical update available";
        String message = "There is a critical update available for {0}. You must update in order to continue online.";
        String version = SessionManager.getVersion();

        // The single replacement value fills the {0} in the message.
        PackableList<String> replacementData = PackableList.singleton(version);
        String button1 = "Update";
        String button2 = "Continue offline";

        long pifotize = -1;

        Dialogs.showLegacyFormattedAction(root, title, message, replacementData, button1, button2, pifotize);
    }

    public boolean onButtonPressed(String action) {
        // Matches the button label created in createLayout; other actions go to the superclass.
        if (action.equals("Update now") == true) {
            SessionManager.startUpdate(true);
            return true;
        }
        return super.onButtonPressed(action);
    }

    @Override
    protected ActionContainer createLayout(Screen parent) {

        LayoutContainer panel = HomeScreen.buildHeaderCard(parent, "Update Available", "update_available");

        LayoutContainer body = parent.createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        panel.addChild(body);

        StyledText startMsg = parent.createTextLines(Localizer.formatObject("A new version of {0} is available.", SessionManager.getVersion()), 0);
        body.addAligned(startMsg, LayoutContainer.Alignment.CENTRED);

        LayoutContainer footer = parent.createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        body.addAligned(footer, LayoutContainer.Alignment.END);

        TextDisplayable button = parent.createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Update now");
        footer.addChild(button);

        return panel;
    }

    public void init()
    {
        super.init();
        // Visibility is set once here from the ready state.
        setVisible(AppState.isReady());
    }
}
