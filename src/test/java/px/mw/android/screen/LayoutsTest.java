/*
 * Inflates each named layout into a new FrameLayout inside one activity that runs the app theme,
 * and fails once at the end with every layout that did not inflate. The activity is built, given
 * the theme, then set up; the list is walked in order. Each failure is caught, so the layouts
 * after it are still tried, and the error recorded is the innermost cause.
 */
package px.mw.android.screen;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.AppSession;

/**
 * Each layout that the built activities, fragments and their views inflate opens in the app's theme,
 * in the real app (its date selectors read their hints through it), pointed at the server stand-in.
 */
public class LayoutsTest extends AppSession.StandInTest {

    /**
     * Each name must match a field of the generated R.layout class exactly; a name with no such
     * field makes getField throw, and it is reported the same way as a layout that fails to
     * inflate.
     */
    private static final String[] LAYOUTS = {
            "list_item_wrapper", "pxappactivity", "pxappandroidbottomnavigationwidget",
            "pxappandroidlinewidget_marker", "pxappandroidobschartwidget", "pxappfragment",
            "pxappfragmentscrollable", "pxclickablelistitem", "pxcompactdateselector",
            "pxcompactdateselector_item", "pxconfirmationtimeddialog", "pxdatetimeselector",
            "pxdatetimeselectorwithoutline", "pxdownloadedpatientviewgroup", "pxdrawlayout",
            "pxembeddedbrowserwidget", "pxexpandablelistadapter_group", "pxfingerprintentrydialog",
            "pxgridview", "pxheaderitem", "pximageview_withbadge", "pxlistchoicedialog",
            "pxnavigationactionseparator", "pxpasswordentrydialog", "pxpatactivity_list_item",
            "pxpatactivity_list_item_child", "pxpatfragmentactivity", "pxprotocolactivity",
            "pxrecentusersadapter_user", "pxrecyclerview", "pxsabstractsearchactivity",
            "pxschangepasswordactivity", "pxsdirtyolddataactivity", "pxsdownloadedpatientsfragment",
            "pxsecureviewoverlaytest", "pxselectiondialog", "pxsimplelistitemmultiline",
            "pxsingletextview", "pxslockoutactivity", "pxsloggedout", "pxsloginactivity",
            "pxslogoutactivity", "pxsocrphotoactivity", "pxsocrselecttextactivity",
            "pxspatcliniclocatorfragment", "pxspatientrecordnumericreadings_reading",
            "pxspatlauncheractivity", "pxspatloginactivity", "pxspatmyprogressconfigurationfragment",
            "pxspatresolvepasswordconflictactivity", "pxspatrunsqlactivity", "pxspattestfragment",
            "pxspinloginactivity", "pxspinsetupactivity", "pxsrecentusersactivity",
            "pxsroleselectionactivity", "pxsroleselectionactivity_roleslist", "pxssettingsactivity",
            "pxstestactivity", "pxstringentrydialog", "pxsupdateactivity", "pxswebviewactivity",
            "pxtoolbarlayout", "pxviewelementmissingview", "pxviewseparatorview",
            "pxviewsummarizableview"};

    @Test
    public void everyLayoutOpens() throws Exception {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the built but not yet created activity, so onCreate and every later
        // inflation already run under the app theme rather than the default one.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        List<String> failed = new ArrayList<>();
        for (String name : LAYOUTS) {
            try {
                // A new FrameLayout parent with attachToRoot true lets root layout params resolve
                // and lets layouts whose root is a merge tag inflate, since merge needs a parent
                // and attaching; each layout gets its own parent, so views never pile up.
                activity.getLayoutInflater().inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(activity), true);
            } catch (Throwable t) {
                while (t.getCause() != null) t = t.getCause();
                failed.add(name + ": " + t);
            }
        }
        // Comparing with "[]" puts every failing name and its cause into the assertion message,
        // rather than stopping at the first layout that fails.
        assertEquals("layouts that do not open", "[]", failed.toString());
    }
}
