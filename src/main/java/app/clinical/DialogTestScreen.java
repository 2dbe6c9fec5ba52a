/*
 * Test screen for dialogs: buttons add command strings to a queue shown in a label, and Start
 * replays a copy of that queue on a pool thread. Each replayed command except Sleep is handed to
 * the UI thread after a short pause. There its text prefix selects the dialog, snackbar, toast,
 * progress or navigation call, and its trailing number labels the message. Sleep entries block the
 * pool thread, which delays every later command. The button handler and the view refresh share the
 * queue, its sequence counter and the label. createLayout must run before any refresh because it
 * creates the label.
 */
package app.clinical;

import app.clinical.TextDisplayable.Emphasis;

import static app.clinical.TextDisplayable.Emphasis.HIGH_EMPHASIS;
import static app.clinical.TextDisplayable.Emphasis.LOW_EMPHASIS;
import static app.clinical.TextDisplayable.Emphasis.MEDIUM_EMPHASIS;
import static app.clinical.LayoutContainer.Orientation.HORIZONTAL;
import static app.clinical.LayoutContainer.Orientation.VERTICAL;

public class DialogTestScreen extends Screen {

    /**
     * Holds entries in press order. A run reads a copy and leaves the queue unchanged, so Start
     * can replay it again.
     */
    private SmartList<String> queue = new SmartList<>();
    private StyledText queueLabel = null;
    /**
     * Appended to entries that carry no number of their own, and reset only by Clear queue.
     */
    private int sequenceNumber = 1;


    public DialogTestScreen() {
        setTitleFormatted("Dialogs");
    }

    @Override
    public boolean onButtonPressed(String tag) {
        // Buttons the base screen handles are not queued.
        if (super.onButtonPressed(tag))
            return true;

        if (tag.equals("Start")) {
            runQueue();
        } else if (tag.equals("Clear queue")) {
            sequenceNumber = 1;
            queue = new SmartList<>();
            updateQueueView();

        } else if (tag.startsWith("Snackbar") ||
                tag.startsWith("Sleep ") ||
                tag.equals("Long snackbar with action")) {
            // These tags already carry their number or need none, so they are queued as is.
            // "Snackbar with action" also matches the Snackbar prefix, but the long variant needs
            // its own equals check because its lower-case s does not.
            queue.add(tag);
            updateQueueView();

        } else {
            // Other tags get the next sequence number. For example, a first Error press queues
            // "Error 1" and a following Question press queues "Question 2".
            queue.add(tag + " " + (sequenceNumber++));
            updateQueueView();
        }
        return true;
    }

    @Override
    public void hideFabButton() {
        super.hideFabButton();
        updateQueueView();
    }

    @Override
    public ViewItem createLayout() {
        final LayoutContainer layout = createHorizontalPanel(VERTICAL);

        // Information
        queueLabel = createTextWithLines(0);
        // queueLabel is assigned just before this, ahead of any refresh that writes to it.
        layout.addChild(queueLabel);

        layout.addChild(createButtonTx(HIGH_EMPHASIS, "Start"));
        layout.addChild(createButtonTx(LOW_EMPHASIS, "Clear queue"));

        Emphasis emphasis = MEDIUM_EMPHASIS;
        layout.addChild(createButtonTx(emphasis, "Force queue to show next dialog"));

        layout.addChild(createButtonTx(emphasis, "Error"));
        layout.addChild(createButtonTx(emphasis, "Question"));
        layout.addChild(createButtonTx(emphasis, "Question with Timeout"));
        layout.addChild(createButtonTx(emphasis, "Progress"));
        layout.addChild(createButtonTx(emphasis, "Dismiss Progress"));
        layout.addChild(createButtonTx(emphasis, "Toast"));
        layout.addChild(createButtonTx(emphasis, "Password"));

        LayoutContainer row = createHorizontalPanel(HORIZONTAL);
        row.insertChild(createButtonTx(emphasis, "Snackbar 0"), 1);
        row.insertChild(createButtonTx(emphasis, "Snackbar 1"), 1);
        row.insertChild(createButtonTx(emphasis, "Snackbar 2"), 1);
        layout.addChild(row);

        layout.addChild(createButtonTx(emphasis, "Snackbar with action"));
        layout.addChild(createButtonTx(emphasis, "Long snackbar with action"));

        layout.addChild(createButtonTx(emphasis, "Change Screen"));
        layout.addChild(createButtonTx(emphasis, "Change Drawer Screen"));
        layout.addChild(createButtonTx(emphasis, "Finish screen"));

        row = createHorizontalPanel(HORIZONTAL);
        row.insertChild(createButtonTx(emphasis, "Sleep 1"), 2);
        row.insertChild(createButton(emphasis, "2", "Sleep 2"), 1);
        row.insertChild(createButton(emphasis, "5", "Sleep 5"), 1);
        row.insertChild(createButton(emphasis, "10", "Sleep 10"), 1);
        layout.addChild(row);

        return layout;
    }


    //--Operations------------------------------------

    private void showError(int n) {
        Dialogs.showLegacyDefault("Error " + n);
    }


    private void showPasswordDialog() {
        // The result arrives asynchronously through the consumer. True shows the success message;
        // anything else shows the failure message.
        AppFacade.getController().probeConnectivity(new Consumer<Boolean>() {
            public void accept(Boolean result) {
                if (result)
                    Dialogs.showLegacyDefaultKeyed("Success!");
                else
                    Dialogs.showLegacyDefault("Password entry failed!");
            }
        });
    }


    private void showProgress(int n) {
        Dialogs.showLegacyScreenMessage("Progress " + n);
    }


    /**
     * The plain question passes a timeout of -1 and the timed one passes 10; each button callback
     * only logs.
     */
    private void showQuestion(int qId, int timeout) {
        Dialogs.showLegacyFormattedEvent(new ButtonHandler() {
            public void onStart() {
                Logger.log("Positive clicked");
            }


            @Override
            public void onAction() {
                Logger.log("Neutral clicked");
            }


            public void onStop() {
                Logger.log("Negative clicked");
            }
        }, "Title", "Question {0}", SmartList.singleton(String.valueOf(qId)),
                "Positive", "Negative", "Neutral", timeout);
    }


    private void showSnackbar(int n) {
        Dialogs.showLongMessage("Snackbar " + n);
    }


    private void showActionSnackbar(boolean longTest) {
        String message = "Snackbar with action";
        if (longTest)
            message = StringUtils.padToLength("Tried to show this as a snackbar, but it's too long", 501, '!', true);

        Dialogs.showLegacyLongAction(message, "Action", new Runnable() {
            @Override
            public void run() {
                Dialogs.showLongMessage("Snackbar action");
            }
        });

    }


    private void showToast(int n) {
        Dialogs.showLegacyText("Toast " + n);
    }


    private void sleep(int n) {
        // Takes seconds, so for example 5 blocks the calling thread for 5000 ms.
        ThreadUtils.sleep(n * 1000);
    }


    private void runQueue() {
        // Copies the queue so that presses made during a run do not change the list being
        // replayed.
        final SmartList<String> items = new SmartList<>();
        for (int i = 0; i < queue.size(); i++)
            items.add(queue.get(i));
        // Evaluated at Start, on the calling thread, from the queue as it stands then.
        final boolean progressShowing = isProgressShowing();
        ThreadUtils.executeOnPool(new Runnable() {
            public void run() {
                SmartList.dumpVector(items);
                for (int i = 0; i < items.size(); i++) {
                    final String item = items.get(i);
                    // Parses the last space-separated word, for example 7 from "Toast 7". Entries
                    // ending in a word, such as the Force command, get -1.
                    final int number = IntUtil.parseIntOrDefault(StringUtils.split(item, " ").peekLast(), -1);

                    if (item.startsWith("Sleep ")) {
                        // Reads what follows the six characters of "Sleep " and falls back to 1
                        // second when it does not parse.
                        int n = IntUtil.parseIntOrDefault(item.substring(6), 1);
                        sleep(n);
                    } else {

                        // Spaces each UI post at least 50 ms after the previous step, except for
                        // the Force command.
                        if (!item.startsWith("Force queue to show next dialog"))
                            ThreadUtils.sleep(50L);

                        // item and number are final per iteration, so each posted runnable sees
                        // its own values.
                        ThreadUtils.postToUiThread(new Runnable() {
                            public void run() {
                                if (item.startsWith("Force queue to show next dialog")) {
                                    DialogQueue.refreshQueues();
                                } else if (item.startsWith("Error")) {
                                    showError(number);
                                } else if (item.startsWith("Question with Timeout")) {
                                    showQuestion(number, 10);
                                } else if (item.startsWith("Question")) {
                                    showQuestion(number, -1);
                                } else if (item.startsWith("Progress")) {
                                    showProgress(number);
                                } else if (item.startsWith("Dismiss Progress")) {
                                    dismissProgress();
                                } else if (item.startsWith("Toast")) {
                                    showToast(number);
                                } else if (item.equals("Snackbar with action")) {
                                    showActionSnackbar(false);
                                } else if (item.equals("Long snackbar with action")) {
                                    showActionSnackbar(true);
                                } else if (item.startsWith("Snackbar")) {
                                    showSnackbar(number);
                                } else if (item.startsWith("Password")) {
                                    showPasswordDialog();
                                } else if (item.startsWith("Change Screen")) {
                                    ScreenRouter.openScreen(new DialogTestScreen());
                                } else if (item.startsWith("Change Drawer Screen")) {
                                    ScreenRouter.push(new DialogTestScreen());
                                } else if (item.startsWith("Finish screen")) {
                                    popOrFinish();
                                }
                            }
                        });

                    }
                }


                // Runs after every item has been slept on or posted. If the queue at Start left a
                // progress dialog open, a dismiss is posted as well.
                if (progressShowing) {
                    ThreadUtils.postToUiThread(new Runnable() {
                        public void run() {
                            dismissProgress();
                        }
                    });
                }
            }
        });
    }


    private void updateQueueView() {
        StringBuilder sb = StringBuilders.newBuilder();
        sb.append("Current queue:");
        sb.append("\r\n");

        // One line per entry, each ending in CRLF.
        for (int i = 0; i < queue.size(); i++) {
            String item = queue.get(i);
            sb.append(" - ");
            sb.append(item);
            sb.append("\r\n");
        }

        // Adds a reminder line when the latest Progress entry has no Dismiss Progress after it.
        if (isProgressShowing())
            sb.append(" - Dismiss Progress (because you forgot to do it)");

        String s = StringBuilders.toStringAndWipe(sb);
        queueLabel.setText(s);
    }


    private void dismissProgress() {
        Dialogs.dismissDialog();
    }


    private boolean isProgressShowing() {
        // Scans from the end so that the latest Progress or Dismiss Progress entry decides. For
        // example, [Progress 1, Dismiss Progress 2, Progress 3] gives true, and without Progress 3
        // it gives false.
        for (int i = queue.size() - 1; i >= 0; i--) {
            String item = queue.get(i);
            if (item.startsWith("Progress"))
                return true;

            if (item.startsWith("Dismiss Progress"))
                return false;
        }
        return false;

    }

}
