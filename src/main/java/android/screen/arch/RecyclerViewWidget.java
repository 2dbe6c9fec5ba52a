package android.screen.arch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.ShowcaseManager;
import px.mw.android.screen.widget.PxRecyclerView;

import app.clinical.AbstractCompoundWidget;
import app.clinical.ListView2;
import app.clinical.ShowcaseHint;
import app.clinical.ShowcaseQueue;
import app.clinical.Screen;
import app.clinical.SmartList;
import app.clinical.ViewItem;

/**
 * A list view based on {@link androidx.recyclerview.widget.RecyclerView}.
 */
@SuppressLint("ViewConstructor")
public class RecyclerViewWidget<T> extends FrameLayout implements ListView2<T> {

    /**
     * Assigned once in the constructor from the inflated layout; every method below dereferences
     * it without a null check.
     */
    private PxRecyclerView recyclerView = null;
    private boolean uniformInterItemPadding = true;

    // showcase hints still to show; set after the first layout pass
    private SmartList<ShowcaseHint> pendingItems = null;
    /**
     * Where the list is scrolled back to after the last hint. -1 means no item was completely
     * visible, and then no scroll happens.
     */
    private int firstVisiblePosition = 0;

    /**
     * Order matters here: the divider and adapter need the inflated recycler view, and showcase
     * processing is posted so it runs only after the first layout pass.
     */
    public RecyclerViewWidget(Context context, app.clinical.ListAdapter listAdapter) {
        super(context);

        // inflate the widget layout and get a reference to the recyclerView

        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's views directly to this FrameLayout.
        View inflatedView = li.inflate(R.layout.pxrecyclerview, this);

        recyclerView = inflatedView.findViewById(R.id.pxrecyclerview_recyclerview);

        setHasDivider(true);

        setAdapter(listAdapter);

        // Run after the first layout pass, so that the layout manager knows which items are completely visible
        post(new Runnable() {
            @Override
            public void run() {
                refreshVisiblePosition();
            }
        });

    }

    /**
     * Sets the pending item queue, the first visible item position, and then starts processing pending items
     */
    private void refreshVisiblePosition() {

        // The cast requires a LinearLayoutManager, because only that class offers the
        // completely-visible position queries.
        LinearLayoutManager layoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

        // pendingItems must be set before processPendingItems runs, since that method polls it
        // without a null check.
        pendingItems = ShowcaseQueue.getItemsFor(RecyclerViewWidget.this);

        processPendingItems();

    }

    private void setAdapter(app.clinical.ListAdapter<? extends AbstractCompoundWidget, T> listAdapter) {
        ListAdapter adapter = new ListAdapter(listAdapter);
        recyclerView.setAdapter(adapter);
    }

    // Showcase

    /**
     * Shows the next pending showcase hint, scrolling to its item first if it isn't completely visible.
     * Hints whose items can't be found or shown are skipped.
     */
    private void processPendingItems() {

        // Each call takes one hint. Skipped hints recurse straight away; shown hints continue
        // through showItem's callback, so only one hint is on screen at a time.
        final ShowcaseHint hint = pendingItems.pollHead(); // returns null when there are no more

        if(hint == null) {

            // no more pending items - scroll back to the first visible position
            if(firstVisiblePosition > -1) {
                // removeItem only scrolls to the given position here.
                removeItem(firstVisiblePosition);
            }

        }
        else {

            // A negative index means the hint's item is not in this list, so it is skipped.
            final int index = Screen.indexOfListItem(RecyclerViewWidget.this, hint.getIndex() );

            if(index >= 0 && ShowcaseQueue.isPendingItem(hint)) {

                // Show the hint now if its item is completely visible, otherwise scroll to it and show it once scrolling stops

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int firstVisibleIdx = layoutManager.findFirstCompletelyVisibleItemPosition();
                int lastVisibleIdx = layoutManager.findLastCompletelyVisibleItemPosition();

                // With no completely visible item both positions are -1, so this test fails for
                // any valid index and the scroll branch runs.
                if(firstVisibleIdx <= index && lastVisibleIdx >= index) {
                    showItem(hint, index);
                }
                else {
                    // The listener removes itself on the first idle state, so each hint is shown
                    // once after scrolling settles.
                    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                recyclerView.removeOnScrollListener(this);
                                showItem(hint, index);
                            }
                        }
                    });
                    recyclerView.smoothScrollToPosition(index);
                }
            }

            else {
                // The item can't be shown, so try the next one instead
                processPendingItems();
            }
        }

    }

    private void showItem(ShowcaseHint hint, int index) {
        // findViewByPosition returns null for a position that is not laid out.
        View view = recyclerView.getLayoutManager().findViewByPosition(index);

        String key = hint.getTitle();
        String text = hint.getText();
        boolean requiresAttention = hint.isHighlighted();

        // the next pending item is processed once this one has been dealt with
        ShowcaseManager.getInstance().showWhenLaidOut(key, view, text, requiresAttention, new Runnable() {
            public void run() {
                processPendingItems();
            }
        });
    }

    // ListView2 interface implementation

    @Override
    public void onItemsInserted(int arrayIndex, int arrayLength) {
        getAdapter().notifyItemRangeRemoved(arrayIndex, arrayLength);

        if(recyclerView != null) {
            recyclerView.updateEmptyView();
        }
    }

    @Override
    public void clearItems() {

        recyclerView.scrollToEnd();

    }

    @Override
    public boolean getHasUniformInterItemPadding() {
        return uniformInterItemPadding;
    }

    @Override
    public app.clinical.ListAdapter<? extends ViewItem, T> getListAdapter() {
        return this.getAdapter().getListModel();
    }

    @Override
    public void removeItem(int arrayIndex) {
        recyclerView.scrollToPosition(arrayIndex);
    }

    @Override
    public void moveItem(int idx1, int idx2) {
        getAdapter().notifyItemRangeChanged(idx1, idx2);
    }

    @Override
    public void changeItems(int startPos, int itemCount) {

        getAdapter().notifyItemRangeInserted(startPos, itemCount);

        if(recyclerView != null) {
            recyclerView.updateEmptyView();

            // Lists stacked from the end follow new items at the bottom; other lists follow new
            // items at the top.
            if(recyclerView.getStackFromEnd()) {

                // Only an insert that ends at the last item counts. Example: 3 items added at 7 in
                // a list now of 10 gives 7 + 3 = 10.
                if (startPos + itemCount == getAdapter().getItemCount()) {

                    // Scroll to bottom when new items are added at the end and we were already at the bottom.
                    if(recyclerView.isAtBottom()) {
                        recyclerView.scrollToEnd();
                    }

                }
            }
            else {

                if(startPos == 0) {
                    // Scroll to top when new items are added and we were already at the top
                    if(recyclerView.isAtTop()) {
                        recyclerView.scrollToStart();
                    }
                }

            }
        }

    }

    @Override
    public void setLoading(boolean finished) {
        // The finished flag becomes the stack-from-end setting.
        recyclerView.setStackFromEnd(finished);
    }

    public ListAdapter getAdapter() {
        // The cast holds because setAdapter always installs a ListAdapter.
        return (ListAdapter)(recyclerView.getAdapter());
    }

    @Override
    public boolean getPxEnabled() {
        return ViewUtils.isViewEnabled(this);
    }

    @Override
    public boolean getVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setGhostText(String text) {
        recyclerView.setEmptyText(this, text);
    }

    @Override
    public void setHasDivider(boolean hasDivider) {
        if(hasDivider) {
            DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
            recyclerView.addItemDecoration(divider);
        }
        else {
            recyclerView.removeDividerDecorations();
        }
    }

    @Override
    public void setHasUniformInterItemPadding(boolean newUniformInterItemPadding) {
        uniformInterItemPadding = newUniformInterItemPadding;
    }

    @Override
    public void setPxEnabled(boolean newPxEnabled) {
        ViewUtils.setEnabledRecursive(this, newPxEnabled);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.applyVisibility(this, visible);
    }

    @Override
    public void refresh() {
        getAdapter().notifyDataSetChanged();
    }

}
