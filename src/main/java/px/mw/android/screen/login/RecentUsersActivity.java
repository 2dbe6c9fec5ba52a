/*
 * Lists the users that have PIN logon enabled, as returned by PinLogon.getPinEnabledUsers, through
 * a RecentUsersAdapter. The list is reloaded on every onStart. The delete hint is visible only
 * while that list is non-empty. An adapter observer runs the same refresh whenever rows are
 * removed, so after a removal both the items and the hint are reread from PinLogon.
 */
package px.mw.android.screen.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.OfflineAwareActivity;
import px.mw.android.screen.widget.PxRecyclerView;

import app.clinical.PinLogon;
import app.clinical.SmartList;

public final class RecentUsersActivity extends OfflineAwareActivity {
    public static void start(BaseActivity context) {
        context.startActivityNewInstanceMaintainingBackStack(new Intent(context, RecentUsersActivity.class));
    }

    private RecentUsersAdapter adapter = null;

    /**
     * Despite the name, this also replaces the adapter's items, so each call rereads the
     * PIN-enabled users.
     */
    private void refreshHintVisibility() {
        SmartList<String> pinEnabledUsers = PinLogon.getPinEnabledUsers();
        adapter.setItems(pinEnabledUsers);
        int visibility = pinEnabledUsers.isEmpty() ? View.GONE : View.VISIBLE;
        ((PxTextView) findView(R.id.pxsrecentusersactivity_delete_hint)).setVisibility(visibility);
    }

    @Override
    public void onCreateImpl(Bundle savedInstanceState) {
        adapter = new RecentUsersAdapter(this);
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                refreshHintVisibility();
            }
        });

        SwipeRefreshLayout layout = (SwipeRefreshLayout) findView(R.id.pxswiperefreshlayout);
        // Pull-to-refresh is disabled. Refreshes happen in onStart and when rows are removed.
        layout.setEnabled(false);

        PxRecyclerView pxRecyclerView = (PxRecyclerView) findView(R.id.pxrecyclerview_recyclerview);
        pxRecyclerView.setAdapter(adapter);
        pxRecyclerView.setEmptyTextRes(this, R.string.pxsrecentusersactivity_ghost_text);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshing here rather than in onCreateImpl picks up changes made while another screen
        // was in front.
        refreshHintVisibility();
    }

    @Override
    protected boolean allowLockout() {
        return false;
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.pxsrecentusersactivity;
    }

    @Override
    public boolean shouldShowUpdateDialog() {
        return false;
    }
}
