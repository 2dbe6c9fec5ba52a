package px.mw.android.screen.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.ColorRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import px.and.utils.views.PxTextView;
import px.mw.android.screen.util.ViewUtils;

import app.clinical.Logger;
import app.clinical.MultiValueMap;
import app.clinical.SmartList;
import app.clinical.StringUtils;
import app.clinical.ThreadUtils;

/**
 * Layouts are looked up by view type in layoutIds, so every type returned by getItemViewType needs
 * an entry there.
 */
public abstract class PxListAdapter<T> extends RecyclerView.Adapter<ViewCacheHolder> implements PxItemCallbacks<T> {

	private Context context = null;
	private SmartList<T> items = null;
	private MultiValueMap<Integer, Integer> layoutIds = null;
	private ItemTouchHelper touchHelper = null;
	private String searchText = null;
	private SmartList<Integer> searchablePositions = null;
	/**
	 * -1 matches no adapter position, so no match is drawn as focused until this is set.
	 */
	private int focusedPosition = -1;

	public abstract void bindItem(ViewCacheHolder holder, int itemPosition, T item);
	protected int getDragDirs() {
		return 0;
	}
	protected int getSwipeDirs() {
		return 0;
	}

	protected void onItemClick(View view, int position, T item) {

	}
	protected boolean onItemLongClick(View view, int position, T item) {
		return false;
	}

	@Override
	public void onItemMoved(T item, int fromPostion, int toPosition) {
		// per default do nothing, but allow the implementing to handle a move
	}

	@Override
	public void onItemSwiped(T item, int viewHolderPosition, int direction) {
		// per default do nothing, but allow the implementing class to handle a swipe
	}


	public PxListAdapter(Context context, SmartList<T> items, int singularLayoutId) {
		// The single layout is stored under view type 0, the type RecyclerView uses by default.
		this(context, items, layoutMapFor(singularLayoutId));
	}



	/**
	 * Only positions in searchablePositions are expanded and highlighted; a null list means no
	 * search is active.
	 */
	private void applySearchHighlight(ViewCacheHolder holder, int position) {
		// check if this position matches the search pattern
		if (searchablePositions != null && searchablePositions.containsInt(position)) {
			// this element matches the search pattern.
			expandView(holder); // show the item in case it was collapsed
			boolean elementFocused = position == focusedPosition;
			PxSearchView.highlightMatches(holder.getItemView(), searchText, elementFocused);
		}
	}


	private ViewCacheHolder inflateViewHolder(Context context, ViewGroup parent, int layoutId) {
		LayoutInflater inflater =  LayoutInflater.from(this.context);
		View view = inflater.inflate(layoutId, parent, false);
		return new ViewCacheHolder(view);
	}


	private static MultiValueMap<Integer, Integer> layoutMapFor(int defaultLayout) {
		MultiValueMap<Integer, Integer> layoutMap = new MultiValueMap<>();
		layoutMap.put(0, defaultLayout);
		return layoutMap;
	}


	private boolean hasSwipeActions() {
		// Any non-zero drag or swipe flag turns on the ItemTouchHelper.
		return getSwipeDirs() > 0 || getDragDirs() > 0;
	}


	/**
	 * Expand a view because the search label can be applied
	 * @param holder The holder cache
	 */
	public void expandView(ViewCacheHolder holder) {
		// This default only warns; subclasses override it to expand collapsed rows so matches
		// outside the visible text can be highlighted.
		Logger.logWarning("Trying to search within a recycler view, but the adapter doesn't implement expandView. I won't be able to search any text that's not visible on screen.");
	}


	protected Context getContext() {
		return context;
	}


	@Override
	public T getItem(int position) {
		return items.get(position);
	}


	@Override
	public int getItemCount() {
		return items.size();
	}


	@Override
	public void onBindViewHolder(ViewCacheHolder holder, int position) {
		T item = items.get(position);
		View view = holder.itemView;
		// Listeners are rebuilt on every bind because the recycled view now shows a different
		// item.
		if (isItemClickEnabled()) {
			ViewUtils.applyListenersRecursively(view, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The position is read at click time, since it may have shifted since binding;
					// it is -1 when the item is gone.
					onItemClick(v, holder.getAdapterPosition(), item);
				}
			},
				new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						return onItemLongClick(v, holder.getAdapterPosition(), item);
					}
				});
		}
		bindItem(holder, position, item);
		// Runs after bindItem so the highlight is applied on top of the freshly bound text.
		applySearchHighlight(holder, position);
	}


	public PxListAdapter(Context context, SmartList<T> items, MultiValueMap<Integer, Integer> layoutIds) {
		this.context = context;
		this.layoutIds = layoutIds;
		this.items = items;
	}


	public boolean isItemClickEnabled() {
		return true;
	}


	@Override
	public ViewCacheHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		return inflateViewHolder(context, parent, layoutIds.getByIntKey(viewType));
	}


	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		if (hasSwipeActions()) {
			// The helper is created once and reused if the adapter is attached again.
			if (touchHelper == null) {
				PxSwipeCallback callback = new PxSwipeCallback(this, getDragDirs(), getSwipeDirs());
				touchHelper = new ItemTouchHelper(callback);
			}
			touchHelper.attachToRecyclerView(recyclerView);
		}
	}


	@Override
	public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		if (hasSwipeActions()) {
			// Attaching to null unhooks the helper from the current RecyclerView.
			touchHelper.attachToRecyclerView(null);
		}
	}


	public void setCardColor(ViewCacheHolder holder, @IdRes int cardId, @ColorRes int coloRsc) {
		int color = getContext().getResources().getColor(coloRsc);
		CardView card = (CardView) holder.findViewById(cardId);
		card.setBackgroundColor(color);
	}


	/**
	 * The list swap and the refresh are both posted to the UI thread, so this can be
	 * called from a background thread.
	 */
	public void setItems(final SmartList<T> items) {
		ThreadUtils.postToUiThread(new Runnable() {
			@Override
			public void run() {
				PxListAdapter.this.items = items;
				notifyDataSetChanged();
			}
		});
	}


	/**
	 * Set the text of the item.
	 * @param holder The item's view holder
	 * @param textviewId the id of the element to edit
	 * @param text the new label text
	 */
	public void setItemText(ViewCacheHolder holder, @IdRes int textviewId, String text) {
		setItemTextVisibility(holder, textviewId, text, false);
	}


	/**
	 * Set the text of the item and, if asked, hide it when the text is blank.
	 * @param holder The item's view holder
	 * @param textviewId the id of the element to edit
	 * @param text the new label text
	 * @param collapseIfVoid whether it collapses if it's blank
	 */
	public void setItemTextVisibility(ViewCacheHolder holder, @IdRes int textviewId, String text, boolean collapseIfVoid) {
		PxTextView txt = (PxTextView) holder.findViewById(textviewId);
		txt.setText(text);
		// When collapseIfVoid is false the current visibility is left unchanged.
		if (collapseIfVoid) {
			if (StringUtils.isBlank(text)) {
				txt.setVisibility(View.GONE);
			} else {
				txt.setVisibility(View.VISIBLE);
			}
		}
	}



}
