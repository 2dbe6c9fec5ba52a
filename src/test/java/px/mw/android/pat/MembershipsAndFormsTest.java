package px.mw.android.pat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static px.mw.android.pat.AppSession.openFromDrawer;
import static px.mw.android.pat.AppSession.press;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.clinical.FluidBalanceScreen;
import app.clinical.ScreenRouter;
import px.mw.android.aihealth.patient.chnlive.production.R;

/**
 * Memberships and the core forms the app offers, done from the home screen as a user does them
 * against the server stand-in. Each test names one more instrumented package, which gives it a
 * sandbox (a fresh app) of its own, as a new process would.
 */
@Config(instrumentedPackages = "stubserver")
public class MembershipsAndFormsTest extends AppSession.AppTest {

    /**
     * Memberships: the open account is listed with its start, the ended one is not; a paid
     * membership ends unpaid, a free one is joined and shows (with its balance) once the list is refreshed.
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.memberships")
    public void membershipIsJoinedAndPaymentEndsUnpaid() throws Exception {
        Activity list = openFromDrawer(AppSession.home(), 37);
        AppSession.shown(list, AppSession.Match.PART, "Riverside wallet");
        AppSession.shown(list, AppSession.Match.PART, "From 06 Jan 2025");
        assertNull(AppSession.find(list, AppSession.Match.PART, "Winter flu clinic"));

        Activity details = press(press(list, "Buy Membership"), "Healthy Heart programme");
        // One Next for each membership payable through the app: Healthy Heart, wallet, health check.
        Activity summary = press(nth(details, "Next", 2), details);
        press(summary, "Pay with Alipay");
        assertEquals("An error ocurred. Your purchase has not been completed and you have not been charged. Please try again later.",
                AppSession.dialogShown("An error ocurred"));
        assertFalse(server.record(PATIENT).contains("MembershipUid=\"7005\""));
        back(summary, details);

        press(press(nth(details, "Next", 0), details), "Confirm purchase");
        assertEquals("Purchase successful", AppSession.dialogShown("Purchase successful"));
        back(details, list);
        pullToRefresh(list);
        AppSession.shown(list, AppSession.Match.PART, "Healthy Heart programme");
        AppSession.shown(list, AppSession.Match.PART, "Balance: 0.00");
    }

    /**
     * Fluid balance targets (from the Test Screen): a daily input with no end and a daily
     * balance for a week are added, listed and saved to the server; an end on the start day is refused.
     */
    @Test
    @Config(instrumentedPackages = "px.mw.android.pat.fluid")
    public void fluidBalanceTargetsAreSaved() throws Exception {
        LocalDate today = LocalDate.now();
        Activity targets = press(openTestScreen(AppSession.home(), "RM"), "Fluid Targets");

        Activity form = press(press(targets, "Add"), "Daily Input");
        AppSession.field(form, "Target Value").setText("2000");
        press(form, "Ok");

        form = press(press(targets, "Add"), "Daily Balance");
        AppSession.field(form, "Target Value").setText("500");
        pickDate(form, "End Date", today);
        press(form, "Ok");
        AppSession.shown(form, AppSession.Match.PART, "End date must be after start date");
        pickDate(form, "End Date", today.plusDays(7));
        press(form, "Ok");

        DateTimeFormatter shown = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.getDefault());
        String input = "Fluid balance target: Daily Input of 2000ml ";
        AppSession.shown(targets, AppSession.Match.PART, input + "from " + shown.format(today));
        AppSession.shown(targets, AppSession.Match.PART, "Fluid balance target: Daily Balance of +500ml between " + shown.format(today) + " and "
                + shown.format(today.plusDays(7)));
        assertTrue(AppSession.waitFor(() -> stored("TargetMillilitres=\"2000\" Type=\"1\"")));
        assertTrue(AppSession.waitFor(() -> stored("TargetMillilitres=\"500\" Type=\"0\"")));

        // The daily input is given an end, and then has it cleared again.
        form = press(AppSession.shown(targets, AppSession.Match.PART, input + "from "), targets);
        pickDate(form, "End Date", today.plusDays(3));
        press(form, "Ok");
        // A target's start shows with its time.
        TextView ended = AppSession.shown(targets, AppSession.Match.PART, " and " + shown.format(today.plusDays(3)));
        assertTrue(ended.getText().toString().contains(input + "between " + shown.format(today)));
        String end = String.valueOf(today.plusDays(3).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
        assertTrue(AppSession.waitFor(() -> stored("DtEnd=\"" + end + "\"", "TargetMillilitres=\"2000\"")));

        form = press(AppSession.shown(targets, AppSession.Match.PART, input + "between "), targets);
        AppSession.field(form, "End Date").performClick();
        AppSession.settle();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppSession.settle();
        press(form, "Ok");
        AppSession.shown(targets, AppSession.Match.PART, input + "from " + shown.format(today));
        // No end is stored as the latest date.
        assertTrue(AppSession.waitFor(() -> stored("DtEnd=\"253402214400000\"", "TargetMillilitres=\"2000\"")));
        // Each change is saved under an event saved with it.
        assertFalse(server.record(PATIENT).contains("UNSAVED_"));

        // The fluid balance entry screen opened with no scheduled action: Done saves and leaves.
        ScreenRouter.openScreen(new FluidBalanceScreen(null));
        Activity fluids = AppSession.next(targets);
        press(fluids, "Done");
        assertTrue(AppSession.waitFor(fluids::isFinishing));
    }

    /** Whether the stand-in holds an entry with all the attributes (the save runs in the background: await it). */
    private static boolean stored(String... attributes) {
        for (String entry : server.record(PATIENT).split("<")) {
            if (Arrays.stream(attributes).allMatch(entry::contains)) {
                return true;
            }
        }
        return false;
    }

    /** Opens the Test Screen's item showing the text, from the drawer. */
    private static Activity openTestScreen(Activity home, String item) throws Exception {
        ExpandableListView list = home.findViewById(R.id.pxdrawerlayout_drawer_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            if (AppSession.find(adapter.getGroupView(g, false, null, list), TextView.class, "Test Screen") != null) {
                for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                    View child = adapter.getChildView(g, c, false, null, list);
                    if (AppSession.find(child, TextView.class, item) != null) {
                        child.performClick();
                        AppSession.settle();
                        return AppSession.next(home);
                    }
                }
            }
        }
        throw new AssertionError("No Test Screen item " + item);
    }

    /** Picks the date in the date field's dialog, as a user does. */
    private static void pickDate(Activity activity, String hint, LocalDate date) throws InterruptedException {
        AppSession.field(activity, hint).performClick();
        AppSession.settle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppSession.settle();
    }

    /** Leaves the activity, as the back button does; the platform shows the one under it again. */
    private static void back(Activity top, Activity under) {
        top.finish();
        AppSession.settle();
    }

    /** Pulls the screen's list down, as a user refreshes it, and waits for the refresh to end. */
    private static void pullToRefresh(Activity activity) throws Exception {
        SwipeRefreshLayout layout = activity.findViewById(R.id.pxswiperefreshlayout);
        // The gesture calls the layout's listener, which the fragment set.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        for (long end = System.currentTimeMillis() + 3_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            AppSession.settle();
        }
    }

    /** The n-th view (from 0) showing the text. */
    private static View nth(Activity activity, String text, int n) {
        List<TextView> all = AppSession.views(activity, TextView.class);
        all.removeIf(view -> !text.contentEquals(view.getText()));
        return all.get(n);
    }
}
