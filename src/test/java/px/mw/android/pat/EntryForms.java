package px.mw.android.pat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowInstrumentation;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.clinical.ActionRegistry;
import px.mw.android.aihealth.patient.chnlive.production.R;

/**
 * Test support for the record's entry forms, as a user goes through them: the medical record
 * (drawer), its "Add Data" button and the menu it shows, a form, a search page opened from one of
 * its fields, and back. Each activity is driven through its lifecycle, so the one in front is the
 * app's current activity, as on a device.
 */
final class EntryForms {

    private EntryForms() {
    }

    /** Opens the medical record on the home screen (the drawer's Medical Record) and presses its "Add Data": the menu shows. */
    static void addData(Activity home) throws Exception {
        ActionRegistry.MEDICAL_RECORD.performAction();
        AppSession.settle();
        AppSession.find(home.getWindow().getDecorView(), TextView.class, "Add Data").performClick();
        AppSession.settle();
    }

    /** Picks the entry of the menu the app shows and returns the activity it opens (the current one pauses). */
    static ActivityController<? extends Activity> choose(Activity current, String entry) throws Exception {
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull("no menu shown", menu);
        AppSession.click(AppSession.find(menu.getWindow().getDecorView(), TextView.class, entry));
        AppSession.settle();
        Intent next = AppSession.await(20_000);
        assertNotNull("nothing opened for " + entry, next);
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(current);
        return AppSession.open(next);
    }

    /**
     * Taps the form's field, types the query into the search page it opens and picks the row
     * showing the text; the search page closes and the form is in front again.
     */
    static void search(ActivityController<? extends Activity> form, String hint, String query, String row) throws Exception {
        AppSession.field(form.get(), hint).performClick();
        Intent intent = AppSession.await(20_000);
        assertNotNull("no search page for " + hint, intent);
        form.pause();
        ActivityController<? extends Activity> search = AppSession.open(intent);
        ((SearchView) search.get().findViewById(R.id.pxsabstractsearchactivity_searchview)).setQuery(query, false);
        ListView list = search.get().findViewById(R.id.pxsabstractsearchactivity_listview);
        AppSession.settle();
        assertTrue("no row " + row + " for " + query, AppSession.waitFor(() -> position(list, row) >= 0));
        int position = position(list, row);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        close(search);
        form.resume();
        AppSession.settle();
    }

    /** The position of the list's row showing the text, or -1. */
    private static int position(ListView list, String row) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (AppSession.find(list.getAdapter().getView(i, null, list), TextView.class, row) != null) {
                return i;
            }
        }
        return -1;
    }

    /** Presses the form's Save button; the form closes once the save is made. */
    static void save(ActivityController<? extends Activity> form, Activity behind) throws InterruptedException {
        AppSession.settle();
        form.get().findViewById(R.id.pxappfragment_fab).performClick();
        // the patient is saved on a background thread, then the form closes
        assertTrue("the form stayed open", AppSession.waitFor(() -> form.get().isFinishing()));
        close(form);
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(behind);
        AppSession.settle();
    }

    /** Ends a finished activity's life, as the platform does. */
    static void close(ActivityController<? extends Activity> activity) {
        activity.pause().stop().destroy();
    }

    /** Long-presses the view, or the nearest of its parents that takes long presses. */
    static void longPress(View view) {
        assertNotNull(view);
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        view.performLongClick();
        AppSession.settle();
    }

    /** The texts the record page shows from the section's heading to the next section's heading, one a line. */
    static String section(Activity home, String heading, String next) {
        List<String> texts = new ArrayList<>();
        for (TextView view : AppSession.views(home, TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts.indexOf(heading) < 0 || texts.indexOf(next) < texts.indexOf(heading) ? ""
                : String.join("\n", texts.subList(texts.indexOf(heading) + 1, texts.indexOf(next)));
    }
}
