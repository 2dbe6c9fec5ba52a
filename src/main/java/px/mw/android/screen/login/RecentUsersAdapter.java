/*
 * Lists user ID strings, one row each, starting from an empty list. Tapping a row starts PIN login
 * for that user. Swiping a row left clears that user's PIN and tells the list that the row was
 * removed.
 */
package px.mw.android.screen.login;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;

import app.clinical.PinLogon;
import app.clinical.SmartList;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.widget.PxListAdapter;
import px.mw.android.screen.widget.ViewCacheHolder;

/**
 * Lists the most recently used users; swiping a user removes their PIN.
 */
public final class RecentUsersAdapter extends PxListAdapter<String>
{
	public RecentUsersAdapter(final Context context)
	{
		super(context, new SmartList<String>(), R.layout.pxrecentusersadapter_user);
	}

	@Override
	public void bindItem(final ViewCacheHolder holder, final int position, final String userId)
	{
		setItemText(holder, R.id.pxrecentusersadapter_user_userid, userId);
	}

	@Override
	protected void onItemClick(final View view, final int position, final String userId)
	{
		super.onItemClick(view, position, userId);
		// The adapter's context must be a BaseActivity, or this cast throws.
		PinLoginActivity.startPinLogin((BaseActivity) getContext(), userId);
	}

	@Override
	public void onItemSwiped(final String userId, final int position, final int swipeDir)
	{
		super.onItemSwiped(userId, position, swipeDir);
		// The base class's swipe handling runs first, then the PIN is reset and the removal is
		// animated at the same position.
		PinLogon.resetPin(userId);
		notifyItemRemoved(position);
	}

	@Override
	protected int getSwipeDirs()
	{
		return ItemTouchHelper.LEFT;
	}
}
