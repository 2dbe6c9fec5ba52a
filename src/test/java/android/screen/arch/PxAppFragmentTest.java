package android.screen.arch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.clinical.LayoutContainer;
import app.clinical.ListAdapter;
import app.clinical.Screen;
import app.clinical.SmartList;
import app.clinical.StyledText;
import app.clinical.TextDisplayable;
import app.clinical.ViewItem;
import px.mw.android.PxApplication;
import px.mw.android.pat.screen.arch.PxAppPatActivity;
import px.mw.android.util.AppContextHelper;
import px.mw.android.pat.AppSession;

/**
 * A screen model of labels, a button and a list, opened in the activity that hosts screens, is
 * drawn by PxAppFragment as Android views; pressing the drawn button reaches the screen.
 */
public class PxAppFragmentTest extends AppSession.StandInTest {

    /** Builds its layout through the Screen's own create* methods and records the commands it gets. */
    static class AppointmentScreen extends Screen {
        final List<String> pressed = new ArrayList<>();

        AppointmentScreen() {
            setTitle("Appointments");
        }

        @Override
        protected ViewItem createLayout() {
            LayoutContainer column = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
            column.addChild(createBodyLabel("Next appointment"));
            column.addChild(createBodyLabel("Riverside Surgery"));
            column.addChild(createButton(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Book", "book"));
            column.addChild(createList(new ListAdapter<StyledText, String>(this, SmartList.of("Dr Patel", "Nurse Clinic")) {
                @Override
                public StyledText createLayout(Screen screen, int typeId) {
                    return screen.createBodyText();
                }

                @Override
                public void bindItem(StyledText layout, String item) {
                    layout.setText(item);
                }

                @Override
                public String getGhostText() {
                    return "No appointments";
                }
            }));
            return column;
        }

        @Override
        public boolean handleUnknownAction(String action) {
            pressed.add(action);
            return true;
        }
    }

    @Test
    public void screenModelIsDrawnAsViews() {
        // The launcher marks the app as started; here the screen's activity is the first one.
        PxApplication.markSuppressRestart();
        AppointmentScreen screen = new AppointmentScreen();
        // PxAppPatActivity.start puts the screen in the intent under this key.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PxAppPatActivity.class);
        AppContextHelper.putObjectInIntent("Screen", screen, intent);
        PxAppPatActivity activity = Robolectric.buildActivity(PxAppPatActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> texts = new ArrayList<>();
        Button book = null;
        List<View> views = AppSession.views(activity.getFragment().getView(), View.class);
        for (View v : views) {
            if (v instanceof Button && v.isShown()) {
                book = (Button) v;
            } else if (v instanceof TextView && v.isShown()) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        assertEquals(List.of("Next appointment", "Riverside Surgery", "Dr Patel", "Nurse Clinic"), texts);
        assertNotNull("no button drawn", book);
        assertEquals("Book", book.getText().toString());

        assertTrue(book.performClick());
        assertEquals(List.of("book"), screen.pressed);
    }
}
