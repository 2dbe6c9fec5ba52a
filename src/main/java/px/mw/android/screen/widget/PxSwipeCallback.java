/*
 * An ItemTouchHelper callback that forwards drag moves and swipes to a PxItemCallbacks by first
 * looking up the item at the holder's adapter position. PxListAdapter creates it when attached to
 * a RecyclerView if its drag or swipe directions are nonzero. While a row is dragged sideways, the
 * callback paints a red strip and a delete icon in the space the row uncovers.
 */
package px.mw.android.screen.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import px.mw.android.aihealth.patient.chnlive.production.R;

import app.clinical.ColorUtil;

/**
 * Swipe callback is a Swipe helper that handles swipes for RecyclerViews.
 */
public class PxSwipeCallback extends ItemTouchHelper.SimpleCallback {

	private PxItemCallbacks adapter = null;

	@SuppressWarnings({"unchecked"})
	public PxSwipeCallback(PxItemCallbacks adapter, int dragDirs, int swipeDirs) {
		super(dragDirs, swipeDirs);
		this.adapter = adapter;
	}


	@Override
	public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
		// The superclass translates the item view by dX; the background drawn below then fills
		// only the strip left uncovered.
		super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

		View itemView = viewHolder.itemView;
		ColorDrawable background = new ColorDrawable();
		// With no horizontal offset, a fully transparent (color 0) rectangle covers the whole row,
		// so no red strip is left behind.
		if (dX == 0) {
			background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getRight(), itemView.getBottom());
			background.setColor(0);
			background.draw(canvas);
		} else {
			// draw the swipe visual
			background.setColor(ColorUtil.RED);
			Drawable deleteIcon = ContextCompat.getDrawable(recyclerView.getContext(), R.drawable.ic_delete_white_24dp);
			Paint paint = new Paint();
			paint.setColor(-1);

			// Left swipe: for a row from 0 to 1080 and dX = -300, the strip spans 780..1080. For a
			// row with top 100 and height 200 and a 48 px icon, the icon's top is 100 + (200 - 48)
			// / 2 = 176, and its left edge is 1080 - 3 * 48 / 2 = 1008, which leaves half an icon
			// of margin on the right.
			if (dX < 0) {
				// swipe to left
				background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
				int iconTopCoord = itemView.getTop() + (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
				int horizontalPosition = itemView.getWidth() - 3 * deleteIcon.getIntrinsicWidth() / 2;
				deleteIcon.setBounds(horizontalPosition, iconTopCoord, horizontalPosition + deleteIcon.getIntrinsicHeight(), iconTopCoord + deleteIcon.getIntrinsicHeight());
			} else {
				// swipe to right
				background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + (int) dX, itemView.getBottom());
				int iconTopCoord = itemView.getTop() + (itemView.getHeight() - deleteIcon.getIntrinsicHeight()) / 2;
				int horizontalPosition = deleteIcon.getIntrinsicWidth() / 2;
				deleteIcon.setBounds(horizontalPosition, iconTopCoord, horizontalPosition + deleteIcon.getIntrinsicHeight(), iconTopCoord + deleteIcon.getIntrinsicHeight());
			}

			background.draw(canvas);
			deleteIcon.draw(canvas);
		}
	}


	/**
	 * Returning true tells ItemTouchHelper that the move is accepted. Reordering the data and
	 * notifying the adapter are left to onItemMoved.
	 */
	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

		int fromPosition = viewHolder.getAdapterPosition();
		int toPosition = target.getAdapterPosition();
		Object element = this.adapter.getItem(fromPosition);
		this.adapter.onItemMoved(element, fromPosition, toPosition);
		return true;
	}



	/**
	 * swipeDir is the ItemTouchHelper direction constant. Removing the item is up to onItemSwiped.
	 */
	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
		int position = viewHolder.getAdapterPosition();
		Object element = this.adapter.getItem(position);
		this.adapter.onItemSwiped(element, position, swipeDir);
	}


}
