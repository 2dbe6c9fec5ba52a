/*
 * A RecyclerView with a vertical linear layout that tracks whether it rests at its top or bottom,
 * shows a separate empty-state view when its adapter has no items, and controls a
 * SwipeRefreshLayout parent. Scroll callbacks, the scroll helpers and setStackFromEnd all update
 * the atTop and atBottom flags. onSizeChanged uses these flags to keep a bottom-stacked list
 * pinned to its last item when the view shrinks. The adapter observer added in setAdapter and a
 * PxSwipeRefreshLayout parent both call updateEmptyView, which keeps the empty view hidden while a
 * refresh is running.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.util.ViewUtils;

import app.clinical.ActivityViewHost;
import app.clinical.Logger;

public class PxRecyclerView extends RecyclerView {

  /**
   * The empty-state view that updateEmptyView shows and hides. While it is null, updateEmptyView
   * does nothing, and this view's own visibility is not touched either.
   */
  @Nullable private View emptyView = null;

  /**
   * Mirrors the layout manager's stackFromEnd flag; setStackFromEnd keeps the two in step.
   */
  private boolean stackFromEnd = false;
  /**
   * Both flags start out matching the stacking mode: a list stacked from the end starts at the
   * bottom, otherwise at the top. They change only on vertical scrolls, in the scroll helpers and
   * in setStackFromEnd.
   */
  private boolean atBottom = false;
  private boolean atTop = true;

  public PxRecyclerView(final Context context, @Nullable final AttributeSet attrs) {
    this(context, attrs, R.attr.PxRecyclerViewStyle);
  }

  public PxRecyclerView(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
    // Read from the layout's stackFromEnd attribute, false by default.
    stackFromEnd = ViewUtils.getBooleanAttribute(context, attrs, androidx.preference.R.attr.stackFromEnd, false);
    linearLayoutManager.setStackFromEnd(stackFromEnd);
    atTop = !stackFromEnd;
    atBottom = stackFromEnd;
    this.setLayoutManager(linearLayoutManager);

    // Add a divider between items if useDefaultDivider="true" is set in the layout
    final boolean isDefaultDividerActive = ViewUtils.getBooleanAttribute(context, attrs, R.attr.useDefaultDivider, false);
    if (isDefaultDividerActive) {
      this.addItemDecoration(new DividerItemDecoration(context, linearLayoutManager.getOrientation()));
    }

    // canScrollVertically(1) returning false means there is no content below, so the list is at
    // its bottom; -1 checks above for the top. A list shorter than the view counts as being at
    // both.
    this.addOnScrollListener(new OnScrollListener() {
      @Override
      public void onScrolled(final RecyclerView recyclerView, final int dx, final int dy) {
        if (dy != 0) {
          // Only updated on vertical scrolling
          atBottom = !canScrollVertically(1);
          atTop = !canScrollVertically(-1);
        }
      }
    });
  }

  /**
   * Returns the direct parent only when it is a SwipeRefreshLayout, and null otherwise.
   * setOnRefreshListener, setRefreshing and setRefreshingEnabled call the result directly, so they
   * need that parent.
   */
  @Nullable
  private SwipeRefreshLayout getSwipeRefreshLayout() {
    final ViewParent parent = this.getParent();
    if(parent instanceof SwipeRefreshLayout) {
      final SwipeRefreshLayout refresh = (SwipeRefreshLayout)parent;
      return refresh;
    }
    return null;
  }

  public boolean isAtBottom() {
    return atBottom;
  }

  public boolean isAtTop() {
    return atTop;
  }

  public void removeDividerDecorations() {
    // Walks backwards so that removing an entry does not shift the indexes still to be visited.
    for (int i = this.getItemDecorationCount() - 1; i >= 0; i--) {
      final ItemDecoration dec = getItemDecorationAt(i);
      if (dec instanceof DividerItemDecoration) {
        removeItemDecorationAt(i);
      }
    }
  }

  /**
   * Same as RecyclerView.getAdapter() but typed to the correct PxListAdapter
   * @return The adapter
   */
  public PxListAdapter getPxAdapter() {
    return (PxListAdapter)super.getAdapter();
  }

  public boolean getStackFromEnd() {
    return this.stackFromEnd;
  }

  /**
   * Finds the view with id pxrecyclerview through the host and logs a warning when it is missing.
   */
  private View findRefreshableView(final app.clinical.ActivityViewHost activity) {
    final View v = activity.findView(R.id.pxrecyclerview);
    if(v == null) {
      Logger.logWarning("Trying to use setRefreshing, but I'm not using R.layout.pxrecyclerview");
    }

    return v;
  }

  /**
   * Smooth-scrolls to the last item and sets atBottom at once, before the scroll ends, so
   * isAtBottom reports true straight away. With an empty adapter only the flag is set. An adapter
   * must already be set.
   */
  public void scrollToEnd() {
    final int itemCount = this.getAdapter().getItemCount();
    if (itemCount > 0) {
      this.smoothScrollToPosition(itemCount - 1);
    }
    this.atBottom = true;
  }

  public void scrollToStart() {
    if (this.getAdapter().getItemCount() > 0) {
      this.smoothScrollToPosition(0);
    }
    this.atTop = true;
  }

  /**
   * Looks up the ghost text view under parent, sets its text and makes it the empty view, which
   * also runs updateEmptyView.
   */
  public void setEmptyText(final View parent, final String text) {
    final PxTextView tv = (PxTextView)parent.findViewById(R.id.pxrecyclerview_ghosttext);
    tv.setText(text);
    this.setEmptyView(tv);
  }

  /**
   * Resolves the string resource, then defers to setEmptyTextFor, which finds the parent view
   * through the host.
   */
  public void setEmptyTextRes(final app.clinical.ActivityViewHost activity, @StringRes final int text) {
    this.setEmptyTextFor(activity, this.getContext().getString(text));
  }

  public void setEmptyTextFor(final ActivityViewHost activity, final String text) {
    final View v = this.findRefreshableView(activity);
    this.setEmptyText(v, text);
  }

  /**
   * Does nothing until both an empty view and an adapter exist. With 0 items this view becomes
   * INVISIBLE rather than GONE, so it keeps its layout space. The empty view shows only when no
   * refresh is running: 0 items while refreshing means the list is invisible and the empty view
   * hidden; 0 items after the refresh means the empty view is shown.
   */
  public void updateEmptyView() {
    if (emptyView == null) {
      return;
    }

    final Adapter adapter = getAdapter();
    if (adapter == null) {
      return;
    }
    final boolean isEmpty = adapter.getItemCount() == 0;

    this.setVisibility(isEmpty ? INVISIBLE : View.VISIBLE);
    final SwipeRefreshLayout refresh = getSwipeRefreshLayout();
    final boolean isRefreshing = (refresh != null) && refresh.isRefreshing();

    ViewUtils.setVisibility(emptyView, isEmpty && !isRefreshing);
  }

  @Override
  protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Fires when the height shrinks (oldh greater than h, for example 800 to 500) while a
    // bottom-stacked list was at its bottom. scrollToEnd is posted so it runs after the new
    // layout.
    if (stackFromEnd && ((oldh - h) > 0) && atBottom) {
      post(new Runnable() {
        @Override
        public void run() {
          scrollToEnd();
        }
      });
    }
  }

  @Override
  public void scrollToPosition(final int position) {
    super.scrollToPosition(position);
    // After the immediate jump, a posted smooth scroll with SNAP_TO_START settles the target item
    // against the top edge. It is skipped if layout is suppressed or there is no layout manager by
    // the time it runs.
    post(new Runnable() {
      @Override
      public void run() {
        if(isLayoutSuppressed()) {
          return;
        }
        if (getLayoutManager() == null) {
          return;
        }
        final LinearSmoothScroller linearSmoothScroller =
            new LinearSmoothScroller(getContext()) {
              @Override protected int getVerticalSnapPreference() {
                return LinearSmoothScroller.SNAP_TO_START;
              }
            };
        linearSmoothScroller.setTargetPosition(position);
        // Stops any running scroll so it does not compete with the new smooth scroll.
        stopScroll();
        getLayoutManager().startSmoothScroll(linearSmoothScroller);
        awakenScrollBars();
      }
    });
  }

  @Override
  public void setAdapter(final Adapter adapter) {
    super.setAdapter(adapter);
    // Only onChanged is overridden, so updateEmptyView runs on notifyDataSetChanged but not on
    // item-range notifications such as notifyItemInserted.
    adapter.registerAdapterDataObserver(new AdapterDataObserver() {
      @Override
      public void onChanged() {
        updateEmptyView();
      }
    });
    // Called directly because registering an observer reports nothing about the data already in
    // the adapter.
    updateEmptyView();
  }

  public void setEmptyView(final View emptyView) {
    this.emptyView = emptyView;
    this.updateEmptyView();
  }

  public void setOnRefreshListener(final SwipeRefreshLayout.OnRefreshListener listener) {
    final SwipeRefreshLayout refresh = getSwipeRefreshLayout();
    refresh.setOnRefreshListener(listener);
  }

  public void setRefreshing(final boolean refreshing) {
    final SwipeRefreshLayout refresh = getSwipeRefreshLayout();
    refresh.setRefreshing(refreshing);
  }

  public void setRefreshingEnabled(final boolean enabled) {
    final SwipeRefreshLayout refreshing = this.getSwipeRefreshLayout();
    refreshing.setEnabled(enabled);
  }

  /**
   * Updates the field and, when the layout manager is a LinearLayoutManager, the manager itself.
   * The position flags are then reset as in the constructor, even when the manager could not be
   * updated.
   */
  public void setStackFromEnd(final boolean scrollToEnd) {
    this.stackFromEnd = scrollToEnd;
    final LayoutManager layoutManager = this.getLayoutManager();
    if (layoutManager instanceof LinearLayoutManager) {
      ((LinearLayoutManager)layoutManager).setStackFromEnd(scrollToEnd);
    } else {
      Logger.logWarning("Trying to stack from end but not using a LinearLayoutManager. This won't work");
    }

    atTop = !scrollToEnd;
    atBottom = scrollToEnd;
  }

}
