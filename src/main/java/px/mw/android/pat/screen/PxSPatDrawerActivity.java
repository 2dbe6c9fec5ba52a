/*
 * Hosts the navigation drawer and the single fragment container for the patient screens. Each call
 * to getDrawerItems builds a new drawer list from the action registry: a profile entry first, then
 * each registry group's actions with their sub-actions as children, with separator rows between
 * groups. A static reference to the running instance lets showFragmentWhenReady swap fragments
 * from outside. When there is no running instance, or its fragment state is already saved, the
 * request is parked in static fields and replayed in onResume. Listeners registered in
 * onCreateImpl are removed in onDestroy, and every fragment replacement also refreshes the toolbar
 * title and the options menu.
 */
package px.mw.android.pat.screen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.DrawerHost;
import px.mw.android.screen.PxBaseFragment;
import px.mw.android.screen.util.PxLogDetailProvider;
import px.mw.android.screen.widget.PxImageView;
import px.mw.android.screen.widget.ExpandableGroup;

import app.clinical.ActionRegistry;
import app.clinical.ActivityGroupItem;
import app.clinical.ClinicalTask;
import app.clinical.CompletionCallback;
import app.clinical.DialogDismissListener;
import app.clinical.GroupedListAdapter;
import app.clinical.ListItem;
import app.clinical.Logger;
import app.clinical.NotificationListScreen;
import app.clinical.Session;
import app.clinical.PatientUpdateListener;
import app.clinical.RecordAction;
import app.clinical.DatabaseService;
import app.clinical.ResultCodeRegistry;
import app.clinical.SeparatorItem;
import app.clinical.SessionManager;
import app.clinical.SmartList;
import app.clinical.Storable;
import app.clinical.StorableListener;

/**
 * Activity that contains the drawer used for navigation within the application
 * (as well as the fragment container)
 */
public class PxSPatDrawerActivity extends PatientScreenBase
        implements DialogDismissListener,
                   CompletionCallback,
                   StorableListener,
                   PxLogDetailProvider,
                   DrawerHost {
    // The currently running instance, if any
    @SuppressLint("StaticFieldLeak") private static PxSPatDrawerActivity activeInstance = null;
    /**
     * Fragment requested through showFragmentWhenReady while it could not be shown. Only the
     * latest request is kept, because each parked call overwrites it. It is cleared after onResume
     * replays it.
     */
    private static PxBaseFragment pendingFragment = null;
    /**
     * Arguments for pendingFragment, set and cleared together with it.
     */
    private static Bundle pendingArguments = null;

    /**
     * Flags the activity as a root screen before any lifecycle callback runs.
     */
    public PxSPatDrawerActivity() {
        setRootScreen(true);
    }

    /**
     * Wraps the item the result-code registry creates for typeId in a group and appends it. When
     * the registry returns null (for example, for a key with no action), nothing is appended and
     * null is returned.
     */
    private static ExpandableGroup<ListItem> addTypedItem(final SmartList<ExpandableGroup<ListItem>> result,
                                                          final int typeId) {
        final ListItem li = createItemForType(typeId);
        if (li == null) {
            return null;
        }
        final ExpandableGroup<ListItem> group = new ExpandableGroup<ListItem>(li);
        result.add(group);
        return group;
    }

    private static void addSeparator(final SmartList<ExpandableGroup<ListItem>> result) {
        final SeparatorItem si = new SeparatorItem();
        result.add(new ExpandableGroup<ListItem>(si));
    }

    /**
     * If an instance is running and its fragment manager has not saved state, the fragment
     * replaces the default container at once, without a back-stack entry and without allowing
     * state loss. Otherwise it is parked for onResume. Checking isStateSaved first defers the
     * change instead of committing a transaction after state has been saved.
     */
    public static void showFragmentWhenReady(final PxBaseFragment fragment,
                                             final Bundle b) {
        if (PxSPatDrawerActivity.activeInstance != null &&
            !activeInstance.isFragmentStateSaved()) {
            activeInstance.replaceFragment(
                activeInstance.getDefaultFragmentContainer(), fragment, false, false, b);
        } else {
            PxSPatDrawerActivity.pendingFragment = fragment;
            PxSPatDrawerActivity.pendingArguments = b;
        }
    }

    /**
     * Delegates to the shared result-code registry and casts its KeyedItem to ListItem. A null
     * result passes straight through.
     */
    private static ListItem createItemForType(final int state) {
        return (ListItem)ResultCodeRegistry.getInstance().getResultType(state);
    }

    /**
     * The group header is the action itself, and its children are the sub-actions in list order.
     * An action whose sub-action list is null gives a group with no children.
     */
    private static ExpandableGroup<ListItem> createDrawerItem(final RecordAction action) {
        final ActivityGroupItem agi = new ActivityGroupItem(action);
        final ExpandableGroup<ListItem> group = new ExpandableGroup<ListItem>(agi);
        final ArrayList<RecordAction> children = action.getSubActions();
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                final RecordAction child = children.get(i);
                group.addChild(new ActivityGroupItem(child));
            }
        }
        return group;
    }

    /**
     * Produces one group per action in registry order, with the list sized to actions.size() up
     * front.
     */
    private static SmartList<ExpandableGroup<ListItem>> createDrawerItems(final SmartList<RecordAction> actions) {
        final SmartList<ExpandableGroup<ListItem>> result = new SmartList<ExpandableGroup<ListItem>>(actions.size());
        for (int i = 0; i < actions.size(); i++) {
            result.add(PxSPatDrawerActivity.createDrawerItem(actions.get(i)));
        }
        return result;
    }

    /**
     * Order: the profile entry (type 0), then each registry group in turn. A separator goes before
     * every group except the first, so three groups give: profile, group 1, separator, group 2,
     * separator, group 3.
     */
    private static SmartList<ExpandableGroup<ListItem>> buildDrawerItems() {
        final SmartList<ExpandableGroup<ListItem>> result = new SmartList<ExpandableGroup<ListItem>>();

        addTypedItem(result, 0);

        final ArrayList<SmartList<RecordAction>> groups = ActionRegistry.getGroupedItems();
        for (int i = 0; i < groups.size(); i++) {
            if (i > 0) {
                addSeparator(result);
            }
            result.addAll(PxSPatDrawerActivity.createDrawerItems(groups.get(i)));
        }

        return result;
    }

    /**
     * Reads through the static active instance, so callers must first check that activeInstance is
     * non-null, as showFragmentWhenReady does.
     */
    private boolean isFragmentStateSaved() {
        return activeInstance.getSupportFragmentManager().isStateSaved();
    }

    /**
     * Reads the navigation key from the launching intent, defaulting to 1 when the extra is
     * absent, and performs the matching registry action. A negative key, or a key with no matching
     * action, does nothing.
     */
    private void handleLaunchAction() {
        final Intent data = getIntent();
        final int keyId = data.getIntExtra("px.mw.android.PxSPatDrawerActivity.EXTRA_ID_NAVIGATION_ACTION", 1);
        if (keyId > -1) {
            final RecordAction action = ActionRegistry.findByKey(keyId);
            if (action != null) {
                action.performAction();
            }
        }
    }

    /**
     * Shows the toolbar notification item only when the unseen-task count is above zero. The count
     * is taken only when database id 2 exists and stays 0 otherwise, which hides the item. The
     * custom action view gets the count text and an inset icon. Clicks on a custom action view do
     * not reach onOptionsItemSelected by themselves, so a listener forwards them there.
     */
    private void updateNotificationIcon(final MenuItem item) {
        if (item == null) {
            return;
        }

        int unseenTasks = 0;
        if (DatabaseService.getInstance().hasDatabaseId(2)) {
            unseenTasks = ClinicalTask.countUnseenTasks();
        }

        item.setVisible(unseenTasks > 0);

        // Set notification count.
        final View notificationView = item.getActionView();
        notificationView.setClickable(true);
        notificationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onOptionsItemSelected(item);
            }
        });

        final PxTextView countTextView = (PxTextView)notificationView.findViewById(R.id.px_list_item_count);
        countTextView.setText(getString(R.string.notification_count, unseenTasks));

        final PxImageView notificationIcon = (PxImageView)notificationView.findViewById(R.id.px_list_item_icon);
        final Drawable notficationIconDrawable = getResources().getDrawable(R.drawable.notification_white);
        // The dimension is truncated to whole pixels and used as the same inset on all four sides
        // of the icon.
        int padding = (int)getResources().getDimension(R.dimen.toolbar_notification_icon_padding);
        notificationIcon.setImageDrawable(new InsetDrawable(notficationIconDrawable, padding));

    }

    @Override
    protected View createContentView() {
        final LayoutInflater li = getLayoutInflater();
        // With a null parent, the inflated root is not attached here; the caller of
        // createContentView attaches it.
        final View result = li.inflate(getLayoutResourceId(), null);
        return result;
    }

    @Override
    public SmartList<ExpandableGroup<ListItem>> getDrawerItems() {
        return buildDrawerItems();
    }

    @Override
    public String getExtraDetailForLogging() {
        final StringBuilder sb = new StringBuilder();
        final PxBaseFragment f = getFragment();
        if (f == null) {
            sb.append("null current fragment");
        } else {
            sb.append("Current fragment: ");
            sb.append(f.getClass());
            sb.append(" (title: ");
            sb.append(f.getTitle());
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Returns whatever fragment is in the content container, or null when none is attached. The
     * cast assumes every fragment placed there is a PxBaseFragment.
     */
    public PxBaseFragment getFragment() {
        return (PxBaseFragment)getSupportFragmentManager().findFragmentById(R.id.pxtoolbarlayout_content);
    }

    @Override
    public View getViewFromActivityOrFragment() {
        // Try to get the view from the fragment first...
        final Fragment fragment = getFragment();
        if (fragment != null) {
            return fragment.getView();
        }
        return super.getViewFromActivityOrFragment();
    }

    @Override
    public void onCompleted() {
        if (Session.getBackgroundPatientRaw() == null) {
            return;
        }
        if (getIsAlive()) {
            populateDrawer();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1 is handled here: on RESULT_OK, the result's extras are passed to the
        // current fragment.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    final Bundle parameters = data.getExtras();
                    final PxBaseFragment f = getFragment();
                    f.handleActivityResult(parameters);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        final PxBaseFragment fragment = getFragment();
        if (fragment == null || !fragment.consumeBackPress()) {
            if (!backPressed(false)) {
                ActionRegistry.DEFAULT_ACTION.performAction();
            }
        }
    }

    @Override
    public void onCreateImpl(final Bundle savedInstanceState) {
        PxSPatDrawerActivity.activeInstance = this;
        if (savedInstanceState == null) {
            handleLaunchAction();
        }
        PatientUpdateListener.getInstance().addListener(this);
        // Listener registered for value 5; onDestroy removes it with the same value.
        DatabaseService.getInstance().addEntityListener(this, 5);

        if (savedInstanceState != null) {
            // Restored from a saved state - reset the title
            final String title = getFragment().getTitle();
            getSupportActionBar().setTitle(title);
            getFragment().setHasOptionsMenu(true);
        }

        SessionManager.startBackgroundWork();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PatientUpdateListener.getInstance().removeListener(this);
        DatabaseService.getInstance().removeEntityListener(this, 5);
        if (PxSPatDrawerActivity.activeInstance == this) {
            PxSPatDrawerActivity.activeInstance = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final String title = BaseActivity.getMenuItemTitle(menuItem);
        if (title.equals(getString(R.string.pxspathomeactivity_notifications))) {
            NotificationListScreen.openWithFocus(false);
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        this.updateNotificationIcon(menu.findItem(R.id.pxpatactivity_notification));
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Show a fragment that was requested while it could not be shown
        if (PxSPatDrawerActivity.pendingFragment != null) {
            PxSPatDrawerActivity.showFragmentWhenReady(pendingFragment, pendingArguments);
            PxSPatDrawerActivity.pendingFragment = null;
            PxSPatDrawerActivity.pendingArguments = null;
        }

        repopulateDrawer();
    }

    @Override
    public void replaceFragment(final int container,
                                final PxBaseFragment fragment,
                                final boolean addToBackStack,
                                final boolean allowStateLoss,
                                final Bundle parameters) {
        super.replaceFragment(container, fragment, addToBackStack, allowStateLoss, parameters);
        final String title = fragment.getTitle();
        getSupportActionBar().setTitle(title);
        invalidateOptionsMenu();
        fragment.setHasOptionsMenu(true);
    }

    @Override
    public void storablesUpdated(final SmartList<? extends Storable> storables) {
        super.storablesUpdated(storables);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final ExpandableListView drawer = (ExpandableListView)findView(R.id.pxdrawerlayout_drawer_list);
                final BaseExpandableListAdapter adapter = (GroupedListAdapter)drawer.getExpandableListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public boolean taskCompletedImpl(final Object data,
                                     final String tag) {
        if (tag.equals("px.mw.android.just_sleep")) {
            Logger.log("Sleep task completed!");
            return true;
        }
        return super.taskCompletedImpl(data, tag);
    }

    @Override
    public void taskStarted(final String s,
                            final String tag) {
        if (!tag.equals("px.mw.android.google_fit_polling") && !tag.equals("SavePatientAndFinishActivity")) {
            super.taskStarted(s, tag);
        }
    }

    @Override
    public int getDefaultFragmentContainer() {
        return R.id.pxtoolbarlayout_content;
    }

    @Override
    public int getDrawerContentResourceId() {
        return R.id.pxdrawerlayout_drawer_list;
    }

    @Override
    public int getDrawerResourceId() {
        return R.id.pxdrawerlayout;
    }

    @Override
    protected int getHomeButtonDrawableId() {
        return R.drawable.ic_menu_black_24dp;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxdrawlayout;
    }
}
