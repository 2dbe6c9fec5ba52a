/*
 * Checks under Robolectric that a screen model, opened in the activity that hosts screens, becomes
 * visible Android views, and that input on those views reaches the model. Each test builds a
 * Screen subclass and passes it to show. show puts the screen in the launching intent, runs the
 * activity through setup and idles the main looper. The test then walks the fragment's view tree
 * with AppSession helpers. AppointmentScreen records the action strings that its drawn button
 * delivers; EntryScreen keeps the values its bound widgets write and the widgets that notified it.
 */
package android.screen.arch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.clinical.AddressDetails;
import app.clinical.AddressForm;
import app.clinical.DataConnectComponent;
import app.clinical.FilterChangeListener;
import app.clinical.LayoutContainer;
import app.clinical.ListAdapter;
import app.clinical.NumericWidget;
import app.clinical.PersonName2;
import app.clinical.PersonNameEntry;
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
        /**
         * Action strings in the order handleUnknownAction gets them; after one click the test
         * expects exactly one entry.
         */
        final List<String> pressed = new ArrayList<>();

        AppointmentScreen() {
            setTitle("Appointments");
        }

        @Override
        protected ViewItem createLayout() {
            // A VERTICAL panel gives one column. The test reads labels and list rows in child
            // order, so reordering these additions changes the expected text list.
            LayoutContainer column = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
            column.addChild(createBodyLabel("Next appointment"));
            column.addChild(createBodyLabel("Riverside Surgery"));
            // "Book" is the text the drawn button must show, and "book" is the action string a
            // click must deliver.
            column.addChild(createButton(TextDisplayable.Emphasis.HIGH_EMPHASIS, "Book", "book"));
            // Each of the two rows is built by createLayout and filled by bindItem. With two items
            // present, the ghost text must not be among the shown texts, or the exact list
            // compared below would fail.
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

        /**
         * Returning true reports the action as handled; the test only checks that it reached this
         * list.
         */
        @Override
        public boolean handleUnknownAction(String action) {
            pressed.add(action);
            return true;
        }
    }

    /**
     * A weight, a name and an address entered in compound widgets, listening to the widgets while
     * they show, as the app's screens do (the platform calls hideFabButton when a screen starts and
     * showFabButton when it stops).
     */
    static class EntryScreen extends Screen implements FilterChangeListener {
        /**
         * Every widget passed to onFilterChanged is added, repeats included.
         */
        final List<DataConnectComponent> heard = new ArrayList<>();
        /**
         * These widget fields are set in createLayout, so hideFabButton and showFabButton rely on
         * the layout having been created first.
         */
        NumericWidget entry;
        Double weight;
        PersonNameEntry nameEntry;
        /**
         * Name and address start as empty objects rather than null; the test reads surname and
         * post town from whatever these fields hold after typing.
         */
        PersonName2 name = new PersonName2();
        AddressForm addressEntry;
        AddressDetails address = new AddressDetails();

        @Override
        protected ViewItem createLayout() {
            LayoutContainer column = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
            entry = column.addChild(new NumericWidget(this));
            // The property name "Weight" matches the getWeight and setWeight pair below, which is
            // the only code here that changes weight; the test expects typing to set it.
            entry.setSourceObject(this);
            entry.setSourceProperty("Weight");
            nameEntry = column.addChild(new PersonNameEntry(this));
            nameEntry.setSourceObject(this);
            nameEntry.setSourceProperty("Name");
            addressEntry = column.addChild(new AddressForm(this));
            addressEntry.setSourceObject(this);
            addressEntry.setSourceProperty("Address");
            return column;
        }

        /**
         * Listeners are added after super here and removed before super in showFabButton, so each
         * widget has this screen as a listener only while the screen is running.
         */
        @Override
        public void hideFabButton() {
            super.hideFabButton();
            entry.addDataListener(this);
            nameEntry.addDataListener(this);
            addressEntry.addDataListener(this);
        }

        @Override
        public void showFabButton() {
            entry.removeDataListener(this);
            nameEntry.removeDataListener(this);
            addressEntry.removeDataListener(this);
            super.showFabButton();
        }

        @Override
        public void onFilterChanged(DataConnectComponent component) {
            heard.add(component);
        }

        public Double getWeight() {
            return weight;
        }

        public void setWeight(Double weight) {
            this.weight = weight;
        }

        public PersonName2 getName() {
            return name;
        }

        public void setName(PersonName2 name) {
            this.name = name;
        }

        public AddressDetails getAddress() {
            return address;
        }

        public void setAddress(AddressDetails address) {
            this.address = address;
        }
    }

    @Test
    public void screenModelIsDrawnAsViews() {
        AppointmentScreen screen = new AppointmentScreen();
        PxAppPatActivity activity = show(screen);

        List<String> texts = new ArrayList<>();
        Button book = null;
        // Collects every View in the fragment's tree, and the isShown checks below keep only the
        // visible ones.
        List<View> views = AppSession.views(activity.getFragment().getView(), View.class);
        for (View v : views) {
            // Button is checked before TextView because a Button is also a TextView; in the other
            // order, "Book" would land in texts and book would stay null.
            if (v instanceof Button && v.isShown()) {
                book = (Button) v;
            } else if (v instanceof TextView && v.isShown()) {
                texts.add(((TextView) v).getText().toString());
            }
        }
        // Tree order gives the two labels first and then the two list rows; the branch above keeps
        // the button's text out.
        assertEquals(List.of("Next appointment", "Riverside Surgery", "Dr Patel", "Nurse Clinic"), texts);
        assertNotNull("no button drawn", book);
        assertEquals("Book", book.getText().toString());

        // performClick returns true only when a click listener is attached, so this also checks
        // that the button was wired.
        assertTrue(book.performClick());
        assertEquals(List.of("book"), screen.pressed);
    }

    /** A weight, a name and a town typed into their widgets are saved to the source, and each widget tells its listener. */
    @Test
    public void entryWidgetsTellTheirListenerOfWhatIsTyped() throws Exception {
        EntryScreen screen = new EntryScreen();
        PxAppPatActivity activity = show(screen);
        // The weight field is found by its type alone, while the name and address fields are
        // looked up by "Surname" and "Town" through AppSession.field.
        AppSession.find(activity.getFragment().getView(), EditText.class, null).setText("72.5");
        AppSession.field(activity, "Surname").setText("Taylor");
        AppSession.field(activity, "Town").setText("Leeds");
        // The asserts come after settle, since the writes to the source and the listener calls are
        // expected only once it returns.
        AppSession.settle();
        assertEquals(Double.valueOf(72.5), screen.weight);
        assertEquals("Taylor", screen.name.getSurname());
        assertEquals("Leeds", screen.address.getPostTown());
        // contains passes however many times, and in whatever order, each widget notified.
        assertTrue(screen.heard.contains(screen.entry));
        assertTrue(screen.heard.contains(screen.nameEntry));
        assertTrue(screen.heard.contains(screen.addressEntry));
    }

    /** Opens the screen in the activity that hosts screens; PxAppPatActivity.start puts it in the intent under this key. */
    private static PxAppPatActivity show(Screen screen) {
        // The launcher marks the app as started; here the screen's activity is the first one.
        PxApplication.markSuppressRestart();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PxAppPatActivity.class);
        AppContextHelper.putObjectInIntent("Screen", screen, intent);
        // setup runs the activity through create, start and resume. Idling the main looper
        // afterwards lets posted work finish before the tests read getFragment().getView().
        PxAppPatActivity activity = Robolectric.buildActivity(PxAppPatActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
