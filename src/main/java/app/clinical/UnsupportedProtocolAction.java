/*
 * Protocol flow node for an action this build can't run. It reads and writes no body and, when
 * applied, shows a dialog asking the user to update.
 */
package app.clinical;

public class UnsupportedProtocolAction extends FlowNode {

    @Override
    protected void readBody(XmlTag reader) {
    }

    @Override
    public String getTagName() {
        return "NotSupported";
    }

    @Override
    protected void writeBody(XmlTag writer) {
    }

    @Override
    public void apply(final CommandQueue queue) {
        final String formatObject = Localizer.formatObject("This action is not supported in this version of {0}. Please update to the latest version and try again.", SessionManager.getVersion());
        // The dialog id is suffixed with the node uid. The queue is advanced only inside the
        // dialog's callback, not when apply returns.
        Dialogs.showLegacyRunnableDialog(formatObject, "px.mw.core.message_util.protocol_dialog" + this.getNodeUid(), new Runnable() {
            @Override
            public void run() {
                queue.startNext();
                queue.checkState();
            }
        });
    }
}
