/*
 * Adapts a clinical list model to a RecyclerView, handing item count, item lookup, view types,
 * layout creation, binding and actions to the model. For each view type, onCreateViewHolder asks
 * the model for a ViewItem layout, wraps its widget view in an inflated, padded LinearLayout and
 * keeps the ViewItem in the holder. onBindViewHolder later fills that same ViewItem with the item
 * at a position and wires its click handlers. When the model is swipeable, an ItemTouchHelper is
 * built on first attach and attached or detached along with the RecyclerView, routing swipes back
 * to the model.
 */
package android.screen.arch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.widget.PxButton;
import px.mw.android.screen.widget.PxItemCallbacks;
import px.mw.android.screen.widget.PxSwipeCallback;

import app.clinical.Colour;
import app.clinical.ListView2;
import app.clinical.Logger;
import app.clinical.Screen;
import app.clinical.ViewItem;
import app.clinical.SearchableListScreen;
import app.clinical.Marker;
import app.clinical.VerticalLayoutPanel;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ItemViewHolder> implements PxItemCallbacks {

  private app.clinical.ListAdapter listModel = null;
  // Lazy initialisation of this
  private ItemTouchHelper swipeHelper = null;

  public ListAdapter(app.clinical.ListAdapter listModel) {
    this.listModel = listModel;
  }

  public static class ItemViewHolder extends RecyclerView.ViewHolder {
    private ViewItem wrapper = null;

    public ItemViewHolder(View itemView, ViewItem wrapper) {
      super(itemView);
      this.wrapper = wrapper;
    }

    public ViewItem getWrapper() {
      return wrapper;
    }

  }

  private void applyItemStyle(View listItem, Context context, int position) {
    // Returns early when the model reports no card position, leaving the item unpadded with its
    // default background. Otherwise the padding comes from the position's four sides, converted
    // from dp to pixels.
    ListView2.CardPosition backgroundStyle = listModel.getSwipeAction(position);
    if (backgroundStyle == null) {
      return;
    }
    listItem.setPaddingRelative(ViewUtils.dpToPx(backgroundStyle.getLeft().getDp()),
      ViewUtils.dpToPx(backgroundStyle.getTop().getDp()),
      ViewUtils.dpToPx(backgroundStyle.getRight().getDp()),
      ViewUtils.dpToPx(backgroundStyle.getBottom().getDp()));
    if (backgroundStyle.equals(ListView2.CardPosition.CARD_TOP)) {
      listItem.setBackground(context.getDrawable(R.drawable.card_top_background));
    } else if(backgroundStyle.equals(ListView2.CardPosition.CARD_MIDDLE)){
      listItem.setBackgroundColor(Colour.WHITE.getValue());
    } else if (backgroundStyle.equals(ListView2.CardPosition.CARD_BOTTOM)) {
      listItem.setBackground(context.getDrawable(R.drawable.card_bottom_background));
    } else {
      Logger.logWarning("Unhandled backgroundStyle " + backgroundStyle.name());
    }
  }

  /**
   * Read only when the swipe helper is first created, so the directions are fixed from then on.
   */
  private int swipeFlags() {
    // Swipe left or right when the list is swipeable.
    if(this.listModel.getSwipeable()){
      return ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
    } else{
      return 0;
    }
  }

  @Override
  public void onItemSwiped(Object item, int position, int direction) {
    this.listModel.onItemSwiped(item, position);
  }

  @Override
  public void onItemMoved(Object item, int positionFrom, int positionTo) {
    Logger.logWarning("Trying to drag an item but this hasn't been implemented for core lists");
  }

  /**
   * Gets the list model that populates this list.
   *
   * @return The list model for the current adapter.
   */
  public app.clinical.ListAdapter getListModel(){
    return this.listModel;
  }

  @Override
  public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
    ViewItem wrapper = holder.getWrapper();
    Object item = this.listModel.getItemAt(position);
    // Placeholders have nothing to bind
    if (app.clinical.ListAdapter.isPlaceholder(item)) {
      return;
    }
    // Failures while binding are reported instead of thrown, so highlighting, load-more and
    // listener wiring still run for this row.
    try {
      this.listModel.bindItem(wrapper, item);
    } catch (Throwable t) {
      Screen.reportUncaughtException(t, this.listModel, "populateLayout, wrapper = " + wrapper + ", item = " + item + ", position = " + position);
    }

    Screen s = this.listModel.getScreen();
    if (s instanceof SearchableListScreen) {
      ((SearchableListScreen) s).applySearchHighlight(wrapper);
    }
    // ListModel might have more data (they need loading)
    this.listModel.maybeLoadMore(position);

    // The listeners capture the item bound at this position, so they are rebuilt on every bind
    // rather than in onCreateViewHolder. Draggable lists get none.
    if(!this.listModel.isDraggable()){
      View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (PxButton.isViewDisabled(v)) {
            return;
          }
          try {
            listModel.handleAction(item, v);
          } catch (Throwable t) {
            Screen.reportUncaughtException(t, ListAdapter.this.listModel, "itemClicked, item = " + item);
          }
        }
      };
      View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          if (PxButton.isViewDisabled(v)) {
            // Long presses on disabled views are still consumed by returning true, so no other
            // handler receives them.
            return true;
          }
          try {
            listModel.dispatchAction(item, v);
          } catch (Throwable t) {
            Screen.reportUncaughtException(t, ListAdapter.this.listModel, "itemLongClicked, item = " + item + ", view = " + v);
          }
          return true;
        }
      };
      px.mw.android.screen.util.ViewUtils.applyListenersRecursively(holder.itemView, clickListener, longClickListener);
    }
  }

  /**
   * Gets the item at the specified position.
   *
   * @param position The position to fetch the item for.
   * @return The item at that position.
   */
  @Override
  public Object getItem(int position){
    return this.listModel.getItemAt(position);
  }

  @Override
  public int getItemCount() {
    return listModel.getItemCount();
  }

  @Override
  public int getItemViewType(int position) {
    // The view type is chosen from the item itself, and the same number comes back to
    // onCreateViewHolder as viewType.
    Object item = this.listModel.getItemAt(position);
    return listModel.getItemType(item);
  }

  @NonNull
  @Override
  public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    Screen s = this.listModel.getScreen();
    Context context = parent.getContext();
    ViewItem wrapper;
    // View type 1000 gets a bare VerticalLayoutPanel that the model neither creates nor registers
    // through addLayout. Every other type is built by the model and added to its layouts.
    if (viewType == 1000) {
      wrapper = new VerticalLayoutPanel(s);
    } else {
      wrapper = this.listModel.createLayout(s, viewType);
      this.listModel.addLayout(wrapper);
    }
    if (wrapper instanceof Marker) {
      Screen.assignSourceObjects(wrapper, (Marker) wrapper);
    }

    // Inflated with attachToRoot false because the RecyclerView itself adds the holder's view.
    LinearLayout listItem = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.list_item_wrapper, parent, false);

    // Apply padding. If hasUniformInterItemPadding is true, apply on each side to space the items properly.
    // If it is false, only apply on the start and end.
    int padding = ViewUtils.dpToPx(4);
    // Two adjacent items each contribute 4dp, so uniform padding puts 8dp between their contents.
    // The non-uniform case leaves no vertical gap.
    if(this.listModel.getHasUniformInterItemPadding()){
      listItem.setPadding(padding, padding, padding, padding);
    } else{
      listItem.setPadding(padding, 0, padding, 0);
    }

    View view = ViewUtils.createWidgetView(context, wrapper);
    // getSwipeAction receives the view type here, and the style is applied once per created
    // holder, not on each bind.
    applyItemStyle(view, context, viewType);

    listItem.addView(view);
    ItemViewHolder holder = new ItemViewHolder(listItem, wrapper);
    return holder;
  }

  @Override
  public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    if(this.listModel.getSwipeable()){
      // Created lazily and reused on later attaches, so the swipe flags are captured at the first
      // attach.
      if(swipeHelper == null) {
        swipeHelper = new ItemTouchHelper(new PxSwipeCallback(this, 0, swipeFlags()));
      }
      swipeHelper.attachToRecyclerView(recyclerView);
    }
  }

  @Override
  public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
    super.onDetachedFromRecyclerView(recyclerView);
    if(this.listModel.getSwipeable()){
      // Passing null detaches the helper from this RecyclerView. This only happens when swipeable,
      // matching the attach condition.
      swipeHelper.attachToRecyclerView(null);
    }
  }

}
