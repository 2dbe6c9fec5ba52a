/*
 * A base fragment that adds shared behaviour to app screens. It inflates the subclass's layout,
 * tags the view with the fragment id, wires FragmentHost children and buttons, logs lifecycle
 * events and screens, and shows or dismisses progress dialogs for slow tasks. Options menus go
 * through buildOptionsMenu and onMenuItemSelected, and a feedback entry is added and handled here.
 * Static helpers find the live instance of a fragment by its tag and add menu items with icons.
 * Subclasses supply a layout and a title resource id.
 */
package px.mw.android.screen;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import android.screen.arch.PxAppFragment;
import px.mw.android.screen.util.ViewUtils;
import px.mw.android.screen.widget.FragmentHost;
import px.mw.android.screen.widget.PxButton;
import px.mw.android.util.DebugEventLog;

import app.clinical.ActivityViewHost;
import app.clinical.AppState;
import app.clinical.DialogQueue;
import app.clinical.HelpPage;
import app.clinical.Logger;
import app.clinical.Marker;
import app.clinical.ResultListener;
import app.clinical.StringUtils;

@SuppressWarnings("WeakerAccess")
public abstract class PxBaseFragment extends Fragment implements ActivityViewHost, ResultListener<Object> {

    public static void addMenuItemWithIcon(Menu menu, int stringId, Drawable drawable, int showAsAction, int padding) {
        // The drawable is inset by padding on every side before it is used as the icon.
        InsetDrawable insetDrawable = new InsetDrawable(drawable , padding);
        MenuItem menuItem = menu.add(stringId);
        menuItem.setIcon(insetDrawable);
        menuItem.setShowAsAction(showAsAction);
    }

    public static <T extends PxBaseFragment> T getActiveFragment(BaseActivity activity, T fragment) {
        // A fragment with no tag cannot be looked up, so this warns and returns null.
        if (fragment.getFragmentTag() == null) {
            Logger.logWarning("Calling getActiveFragment for a fragment that doesn't have a tag [" + fragment.getClass()
                    + "]. Need to implement getFragmentTag().");
            return null;
        }

        // An added instance is returned as it is. Otherwise the fragment manager is searched by
        // tag, which gives null when nothing with that tag is present. The default tag is the
        // class name, so instances of the same class share a tag.
        if (fragment.isAdded()) {
            return fragment;
        }
        else {
            return (T) activity.getSupportFragmentManager().findFragmentByTag(fragment.getFragmentTag());
        }
    }

    // Looks the fragment up on the current activity.
    public static <T extends PxBaseFragment> T getActiveFragment(T fragment) {
        return getActiveFragment(PxApplication.getCurrentActivity(), fragment);
    }

    private void logLifecycleEvent(String event) {
        String class_name = getClass().getSimpleName();
        if (this instanceof PxAppFragment) {
            class_name = ((PxAppFragment) this).getScreenName();
        }

        // Entries look like "Name@1a2b3c": the simple class name, or the PxAppFragment screen
        // name, plus the hash code in hex.
        DebugEventLog.logFragment(class_name + "@" + Integer.toHexString(hashCode())
                , event
                , getTitle()
        );
    }

    public boolean isLandscape() {
        Configuration configuration = getResources().getConfiguration();
        return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void updateViewComponents() {
        ViewUtils.updateComponents(getView());
    }

    @Override
    @Nullable
    public <E extends View> E findView(int id) {
        View view = getView();
        // Returns null before the view is created or after it has gone, so callers must handle
        // null.
        if (view == null) {
            return null;
        } else {
            return view.findViewById(id);
        }
    }

    // Tags the view with this fragment's id.
    protected void tagView(View view) {
        // The view carries the fragment's id under the px_fragment_id key, so the owning fragment
        // can be read from the view alone.
        view.setTag(R.integer.px_fragment_id
                , getId()
        );
    }

    @Override
    @Nullable
    public Context getContext() {
        // When the fragment is not attached, this falls back to the current activity and then the
        // application, so a detached fragment can still return a Context if either one exists.
        Context context = super.getContext();
        if (context == null) {
            context = PxApplication.getCurrentActivity();
        }
        if (context == null) {
            context = PxApplication.getInstance();
        }
        return context;
    }

    public String getFragmentTag() {
        // Can be overridden to return a unique tag for a fragment, which is
        // used to find the fragment in the fragment manager.
        return this.getClass().getCanonicalName();
    }

    @Override
    public <T extends BaseActivity> T getPxActivity() {
        return (T) getActivity();
    }

    public int getScreenRotation() {
        // Returns the default display's rotation constant, using the fallback chain in getContext.
        return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }

    public String getTitle() {
        // The string is resolved through the current activity rather than this fragment. A missing
        // resource is logged and the method returns null.
        Activity current_activity = PxApplication.getCurrentActivity();
        int title_id = getTitleId();

        String title = null;
        try {
            title = current_activity.getString(title_id);
        } catch (Resources.NotFoundException e) {
            Logger.log("Title not implemented for: " + this + ". Title id : " + title_id);
        }
        return title;
    }

    protected boolean isNotInViewPager() {
        // Needs a created view; onStart calls it, which is after onCreateView.
        return !(getView().getParent() instanceof ViewPager);
    }

    protected void startActivityKeepingBackStack(Class<? extends Activity> activity) {
        getPxActivity().startActivityNewInstanceMaintainingBackStack(activity);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        onFragmentActivityCreated(savedInstanceState);
    }

    public abstract int getLayoutResourceId();

    public boolean isFullScreen() { return false; }

    /**
     * This is final so that subclasses add their items through buildOptionsMenu. The feedback item
     * is appended after theirs, only for non-PxAppFragment screens in the patient app.
     */
    @Override
    public final void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        buildOptionsMenu(menu, inflater);

        if (this instanceof PxAppFragment) return;

        if (AppState.isPatientApp()) {
            PxBaseFragment.addMenuItemWithIcon(
                    menu
                    , R.string.pxpatactivity_send_feedback
                    , null
                    , MenuItem.SHOW_AS_ACTION_NEVER
                    , 0
            );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment manager adds the view
        // itself.
        View view = inflater.inflate(getLayoutResourceId(), container, false);

        tagView(view);

        // Only fragments that implement Marker become the page factory for each FragmentHost found
        // in the layout.
        if (this instanceof Marker) {
            ArrayList<FragmentHost> hosts = ViewUtils.findChildrenOfType((ViewGroup) view, FragmentHost.class);

            for (int i = 0 ; i < hosts.size() ; i ++ ) {
                hosts.get(i).setPageFactory(this);
            }
        }

        PxButton.setFragmentForButtons(this, view);

        return view;
    }

    public void onFragmentActivityCreated(@Nullable Bundle savedInstanceState) {
        // Can be overridden by subclasses.
    }

    @Override
    public final boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Subclass handling comes first. The feedback item is recognised by its title text because
        // it was added by string id alone, without an item id.
        String item_text = BaseActivity.getMenuItemTitle(item);

        if (onMenuItemSelected(item)) {
            return true;
        }
        else if (item_text.equals(getString(R.string.pxpatactivity_send_feedback))) {
            HelpPage.openHelp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    protected void buildOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // To be overriden by subclass.
    }

    protected boolean onMenuItemSelected(@NonNull MenuItem item) { return false; }

    @Override
    public void onPause() {
        super.onPause();

        logLifecycleEvent("onPause");
    }

    @Override
    public void onResume() {
        super.onResume();

        logLifecycleEvent("onResume");

        DialogQueue.refreshQueues();
    }

    @Override
    public void onStart() {
        super.onStart();

        updateViewComponents();

        logLifecycleEvent("onStart");

        // Fragments hosted as ViewPager pages are not logged as screens here.
        if (isNotInViewPager()) {
            DebugEventLog.logScreen(
                    this
                    , getPxActivity()
                    , true
                    , ""
            );
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        logLifecycleEvent("onStop");
    }

    public void onStateRestored(Bundle savedInstanceState) {
    }

    public void handleActivityResult(Bundle parameters) {
    }

    /**
     * Hooks with no-op defaults; returning false here means this fragment does not take the back
     * press.
     */
    public boolean consumeBackPress() { return false; }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // After a restore from saved state, screens that are not PxAppFragment have their
        // components cleared.
        if (!(this instanceof PxAppFragment) && savedInstanceState != null) {
            ViewUtils.clearComponents(getView());
        }
    }

    @Override
    public void taskCompleted(Object result, String id) {
        FragmentActivity activity = getActivity();

        // A detached fragment has no fragment manager, so nothing is dismissed in that case.
        if (activity != null) {
            ViewUtils.dismissProgressDialog(activity.getSupportFragmentManager(), BaseActivity.getSlowTaskProgressDialogTag(id));
        }
    }

    @Override
    public void taskStarted(String dialogText, String id) {
        // Empty dialog text shows no dialog. The tag built from id pairs this dialog with the one
        // taskCompleted dismisses.
        if (!StringUtils.isEmpty(dialogText)) {
            ViewUtils.showProgressDialog(getActivity().getSupportFragmentManager(), BaseActivity.getSlowTaskProgressDialogTag(id), dialogText);
        }
    }

    public abstract int getTitleId();

    public int getIconId() { return -1; }

    public int getCountForIcon() { return -1; }
}
