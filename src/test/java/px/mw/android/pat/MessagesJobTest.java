package px.mw.android.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static px.mw.android.pat.AppSession.press;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.clinical.ActionRegistry;
import app.clinical.ConversationUpdateScreen;
import px.mw.android.pat.screen.arch.PxAppPatActivity;

/**
 * Messages as a user reads and answers them: the drawer's Messages opens the inbox on the home
 * screen, the conversation opens from its row, and the reply typed and sent reaches the server.
 */
// The app keeps the logged-on session in static fields; naming this class among the instrumented
// packages gives it a sandbox of its own, so another class's logon is not seen here.
@Config(instrumentedPackages = "px.mw.android.pat.MessagesJobTest")
public class MessagesJobTest extends AppSession.AppTest {

    private static final String REPLY = "Thank you, I will book the review for July.";
    private static final String ATTACHMENT = "Blood pressure advice.txt";
    private static final String NEW_MESSAGE = "Could my asthma review be by telephone?";

    @Test
    public void replyReachesTheServer() throws Exception {
        Activity home = AppSession.home();
        ActionRegistry.findByKey(35).performAction();
        AppSession.settle();

        // The inbox row shows the conversation's author (the seeded message is from the practice nurse).
        View inbox = home.getWindow().getDecorView();
        assertNotNull(AppSession.find(inbox, TextView.class, "Priya Shah"));
        View row = AppSession.find(inbox, TextView.class, "Your blood pressure reading of 132 is within the target range. Please book a review in six months.");
        AppSession.click(row);
        Intent next = AppSession.await(20_000);
        assertNotNull("no conversation opened", next);
        ActivityController<PxAppPatActivity> controller = Robolectric.buildActivity(PxAppPatActivity.class, next).setup();
        PxAppPatActivity conversation = controller.get();
        AppSession.settle();
        assertEquals(ConversationUpdateScreen.class, conversation.getScreen().getClass());

        // The attachment is fetched from the server; once it is, pressing it opens it in a viewer.
        View attachment = AppSession.shown(conversation, ATTACHMENT);
        Intent viewer = null;
        for (long end = System.currentTimeMillis() + 20_000; viewer == null && System.currentTimeMillis() < end;) {
            attachment.performClick();
            viewer = AppSession.await(500);
        }
        assertNotNull("attachment not opened", viewer);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        // The viewer is given the file the app wrote from the server's data.
        File saved = new File(new File(conversation.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "tempFiles"),
                viewer.getData().getLastPathSegment());
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).startsWith("Blood pressure advice"));
        // Back from the viewer.
        controller.pause().resume();

        send(conversation, REPLY);

        // The app sends the reply from its job queue; it is added to the conversation the server keeps.
        assertTrue("reply not at the server", AppSession.waitFor(() -> server.records("Task").contains(">" + REPLY + "</Update>")));
        assertNotNull("reply not in the conversation", AppSession.find(conversation.getWindow().getDecorView(), TextView.class, REPLY));
    }

    /** Archive, from the conversation's toolbar and confirmed, finishes the conversation at the server. */
    @Test
    // A sandbox (and stand-in) of its own: the conversation the other tests answer stays open there.
    @Config(instrumentedPackages = "px.mw.android.pat.archive")
    public void archivedConversationIsFinishedAtTheServer() throws Exception {
        Activity home = AppSession.home();
        ActionRegistry.findByKey(35).performAction();
        AppSession.settle();
        AppSession.click(AppSession.find(home.getWindow().getDecorView(), TextView.class,
                "Your blood pressure reading of 132 is within the target range. Please book a review in six months."));
        Intent next = AppSession.await(20_000);
        assertNotNull("no conversation opened", next);
        PxAppPatActivity conversation = Robolectric.buildActivity(PxAppPatActivity.class, next).setup().get();
        AppSession.settle();

        Menu menu = AppSession.find(conversation.getWindow().getDecorView(), Toolbar.class, null).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if ("Archive".contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
            }
        }
        AppSession.dialogShown("archive this conversation");
        AppSession.answer((AlertDialog) ShadowDialog.getLatestDialog());

        assertTrue("conversation not finished at the server",
                AppSession.waitFor(() -> server.records("Task").contains("Finished=\"y\"")));
    }

    @Test
    public void newMessageReachesTheServer() throws Exception {
        Activity home = AppSession.home();
        ActionRegistry.findByKey(35).performAction();
        AppSession.settle();

        // New Message asks for the organisation, then the recipient there, and opens the conversation.
        Activity organisations = press(home, "New Message");
        Activity recipients = press(organisations, "Riverside Health Centre");
        Activity conversation = press(recipients, "Alice Morgan");
        assertEquals(ConversationUpdateScreen.class, ((PxAppPatActivity) conversation).getScreen().getClass());
        send(conversation, NEW_MESSAGE);

        AppSession.waitFor(() -> server.records("Task").contains(">" + NEW_MESSAGE + "</Update>"));
        String tasks = server.records("Task");
        assertTrue("message not at the server", tasks.contains(">" + NEW_MESSAGE + "</Update>"));
        assertTrue(tasks.substring(tasks.lastIndexOf("<Task ")).contains("PatientUniqueId=\"1001\""));

        // Back in Messages, the inbox lists the new conversation at once.
        conversation.finish();
        ActionRegistry.findByKey(35).performAction();
        AppSession.shown(home, "You: " + NEW_MESSAGE);
    }

    /** Types the text into the conversation's field and presses send. */
    private static void send(Activity conversation, String text) {
        // The field heads the row of the field, the attach button and the send button.
        EditText field = AppSession.find(conversation.getWindow().getDecorView(), EditText.class, null);
        field.setText(text);
        View entry = field;
        while (((ViewGroup) entry.getParent()).indexOfChild(entry) != 0 || ((ViewGroup) entry.getParent()).getChildCount() != 3) {
            entry = (View) entry.getParent();
        }
        ((ViewGroup) entry.getParent()).getChildAt(2).performClick();
    }
}
