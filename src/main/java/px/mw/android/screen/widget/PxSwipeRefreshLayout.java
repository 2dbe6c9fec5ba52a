/*
 * A SwipeRefreshLayout that asks its first PxRecyclerView child to re-evaluate its empty view
 * whenever the refreshing state is set. The empty-state view is therefore hidden during a refresh
 * and can appear again once the refresh ends.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class PxSwipeRefreshLayout extends SwipeRefreshLayout {

  public PxSwipeRefreshLayout(@NonNull final Context context, @Nullable final AttributeSet attrs) {
    super(context, attrs);
  }

  @Nullable
  private PxRecyclerView getRecyclerView() {
    // Only direct children are searched, and the first PxRecyclerView found is returned.
    for (int i = 0; i < this.getChildCount(); i++) {
      final View child = this.getChildAt(i);
      if (child instanceof PxRecyclerView) {
        return (PxRecyclerView)child;
      }
    }
    return null;
  }

  @Override
  public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }

  @Override
  public void setRefreshing(final boolean refreshing) {
    super.setRefreshing(refreshing);
    // Runs after super, so updateEmptyView reads the new state through isRefreshing.
    final PxRecyclerView recyclerView = this.getRecyclerView();
    if (recyclerView != null) {
      recyclerView.updateEmptyView();
    }
  }
}
