/*
 * Implements the LayoutContainer contract on top of LinearLayoutCompat, turning ViewItems into
 * Android views and managing their spacing, alignment and weights. Every insertion funnels into
 * the private insertChild, which adds the view and then recomputes per-child margins, gravity,
 * stretch-column weights and the child's own weight, in that order. Spacing values are kept as
 * pixels in fields and reapplied together: padding through applyPadding, and item gaps through
 * updateDividers, which also caches the visible child count that updateDividersIfChanged compares
 * against. The stretch column, item gap, divider mode and orientation are shared state read by
 * several passes, and their setters trigger a recompute.
 */
package android.screen.arch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.util.ResourceUtils;

import app.clinical.ButtonPressHandler;
import app.clinical.Colour;
import app.clinical.LayoutContainer;
import app.clinical.Logger;
import app.clinical.ViewItem;
import app.clinical.SmartList;
import app.clinical.Spacing;

@SuppressLint("ViewConstructor")
public class PxLinearLayout extends LinearLayoutCompat implements LayoutContainer {

  /**
   * Padding fields hold pixels, converted from dp in the gap setters, so all four sides can be
   * reapplied together.
   */
  private int startPadding = 0;
  private int endPadding = 0;
  private int topPadding = 0;
  private int bottomPadding = 0;
  private int itemGap = 0;
  /**
   * One-based column index. Zero or below means no stretch column.
   */
  private int stretchColumn = -1;
  private Fragment fragment = null;
  /**
   * Visible count from the last margin pass, compared by updateDividersIfChanged to skip redundant
   * recomputes.
   */
  private int visibleChildCount = 0;
  /**
   * Read by generateDefaultLayoutParams and by applyGravity during insertion. Its setter
   * recomputes nothing, so existing children keep their layout.
   */
  private boolean stretchComponentsVertically = false;

  public PxLinearLayout(Context context, Fragment fragment) {
    super(context);
    this.fragment = fragment;
    ViewUtils.disableClipping(this);
  }

  /**
   * Walks all children in order, counting only non-GONE ones. Each visible child thus learns
   * whether it is first or last among the visible children, while gone children get zero margins.
   */
  private void updateDividers(int visibleChildCount) {
    int visibleChildIndex = 0;
    for (int childIndex = 0; childIndex < this.getChildCount(); childIndex++) {
      View child = this.getChildAt(childIndex);
      applyChildMargins(childIndex, visibleChildIndex, child, visibleChildCount);
      if (child.getVisibility() != View.GONE) {
        visibleChildIndex++;
      }
    }
    this.visibleChildCount = visibleChildCount;
  }

  private void applyChildMargins(int childIndex, int visibleChildIndex, View child, int visibleChildCount) {
    int topMargin;
    int bottomMargin;
    int startMargin;
    int endMargin;
    boolean visible = (child.getVisibility() != GONE);
    if (visible) {
      // A single visible child counts as both first and last, so it gets no gap on either side.
      boolean isFirstVisibleChild = (visibleChildIndex == 0 || visibleChildCount == 1);
      boolean isLastVisibleChild = (visibleChildIndex == -1 || visibleChildIndex >= (visibleChildCount - 1));
      if (getOrientation() == HORIZONTAL) {
        bottomMargin = 0;
        topMargin = 0;
        // Apply margins for horizontal orientation.
        startMargin = isFirstVisibleChild ? 0 : itemGap;
        // Trailing gaps are used only when middle dividers are shown. Otherwise spacing comes
        // solely from each non-first child's leading margin. With an 8px gap, three visible
        // children and middle dividers, the start margins are 0, 8, 8 and the end margins are 8,
        // 8, 0.
        endMargin = (isLastVisibleChild || getShowDividers() != SHOW_DIVIDER_MIDDLE) ? 0 : itemGap;
      } else {
        int topExtraGapPx = 0;
        bottomMargin = 0;
        topMargin = 0;
        startMargin = 0;
        endMargin = 0;
        if (child instanceof EmphasisButton) {
          // An EmphasisButton pulls the gap above and below it in by up to Spacing.SMALL, capped
          // at itemGap so the margin never goes negative. When itemGap is no larger than SMALL,
          // the button's margins become zero.
          topExtraGapPx = -Math.min(itemGap, ViewUtils.dpToPx(Spacing.SMALL.getDp()));
        }
        topMargin = isFirstVisibleChild ? 0 : itemGap + topExtraGapPx;
        bottomMargin = (isLastVisibleChild || getShowDividers() != SHOW_DIVIDER_MIDDLE) ? 0 : itemGap + topExtraGapPx;
      }
    } else {
      topMargin = 0;
      bottomMargin = 0;
      startMargin = 0;
      endMargin = 0;
    }
    // Apply calculated margins
    LinearLayoutCompat.LayoutParams childParams = (LinearLayoutCompat.LayoutParams) child.getLayoutParams();
    childParams.topMargin = topMargin;
    childParams.bottomMargin = bottomMargin;
    childParams.setMarginStart(startMargin);
    childParams.setMarginEnd(endMargin);
    // Reassigning the params requests a new layout, so the margins take effect.
    child.setLayoutParams(childParams);
  }

  private void applyPadding() {
    this.setPaddingRelative(this.startPadding, this.topPadding, this.endPadding, this.bottomPadding);
  }

  private void insertChild(int index, ViewItem child, LayoutContainer.Alignment alignment, int preferredWeight) {
    View childView = ViewUtils.createWidgetView(getContext(), child);
    // -1 appends after the existing children. Any other index inserts before the child currently
    // at that index.
    if (index == -1) {
      this.addView(childView);
    } else {
      this.addView(childView, index);
    }
    LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams) childView.getLayoutParams();

    // If orientation is HORIZONTAL and the component has a weight set, it should fill available horizontal space.
    if(preferredWeight > 0 && getOrientation() == HORIZONTAL){
      // A zero size along the orientation lets the weight hand out all the space, instead of
      // sharing only what remains after the child's measured size.
      params.width = 0;
    }
    // If orientation is VERTICAL and the component has a weight set, it should fill available vertical space.
    else if(preferredWeight > 0 && getOrientation() == VERTICAL){
      params.height = 0;
    }

    // Margins are recomputed for every child because the new one can change which child is first
    // or last.
    refreshDividers();
    applyGravity(childView, params, alignment);
    applyStretchColumn();
    // Applied after applyStretchColumn, which resets every weight to 0 or 1, so a preferred weight
    // on the new child survives that reset.
    applyWeight(params, preferredWeight);
  }

  private int getVisibleChildCount() {
    int childCount = this.getChildCount();
    int countedChildren = 0;
    for (int i = 0; i < childCount; i++) {
      View child = this.getChildAt(i);
      if (child.getVisibility() != GONE) {
        countedChildren = countedChildren + 1;
      }
    }
    return countedChildren;
  }

  private void applyGravity(View child, LinearLayoutCompat.LayoutParams layoutParams, LayoutContainer.Alignment alignment) {
    int gravity;
    // In a horizontal row the alignment acts on the vertical axis (START to TOP, END to BOTTOM);
    // in a column it acts horizontally. Unknown alignments give gravity 0.
    if (getOrientation() == HORIZONTAL) {
      switch (alignment) {
        case START: {
          gravity = Gravity.TOP;
          break;
        }
        case CENTRED: {
          gravity = Gravity.CENTER_VERTICAL;
          break;
        }
        case END: {
          gravity = Gravity.BOTTOM;
          break;
        }
        default:
          gravity = 0;
          break;
      }
    } else {
      switch (alignment) {
        case START: {
          gravity = Gravity.START;
          break;
        }
        case CENTRED: {
          gravity = Gravity.CENTER_HORIZONTAL;
          break;
        }
        case END: {
          gravity = Gravity.END;
          break;
        }
        default:
          gravity = 0;
          break;
      }
    }

    // This is an exact class comparison, so subclasses of PxStyledTextView or PxLinearLayout take
    // the default layout-gravity branch.
    Class childClass = child.getClass();

    // Convert Gravity to Text Alignment when the parent container is in a vertical orientation, and is a PxStyledTextView.
    if(getOrientation() == VERTICAL && childClass == PxStyledTextView.class){
      // A full-width text view cannot move within its parent, so the gravity aligns its text
      // instead. Narrower ones are positioned through layout gravity.
      if(layoutParams.width == LayoutParams.MATCH_PARENT){
        TextView childTextView = ((TextView)child);
        childTextView.setGravity(gravity);
      } else {
        layoutParams.gravity = gravity;
      }
    }

    // In certain circumstances, we set the gravity of the nested PxLinearLayout instead of applying it to the containing layout params.
    else if (getOrientation() == VERTICAL && childClass == PxLinearLayout.class && ((PxLinearLayout) child).getPxOrientation() == LayoutContainer.Orientation.HORIZONTAL) {
      // Same idea for a full-width horizontal row: its own gravity positions its children.
      if(layoutParams.width == LayoutParams.MATCH_PARENT){
        PxLinearLayout childLinearLayout = ((PxLinearLayout) child);
        childLinearLayout.setGravity(gravity);
      } else {
        layoutParams.gravity = gravity;
      }
    }
    // This setting allows a horizontal PxLinearLayout to set the vertical centre of a child vertical container.
    else if(stretchComponentsVertically && getOrientation() == HORIZONTAL && childClass == PxLinearLayout.class && ((PxLinearLayout) child).getPxOrientation() == LayoutContainer.Orientation.VERTICAL){
      // The vertical child's own gravity aligns its contents, rather than layout gravity placing
      // the child within the row.
      PxLinearLayout childLinearLayout = ((PxLinearLayout) child);
      childLinearLayout.setGravity(gravity);
    } else{
      layoutParams.gravity = gravity;
    }
  }

  private void applyStretchColumn() {
    // Example: column 2 gives child index 1 weight 1 and all others weight 0. A column beyond the
    // child count zeroes every weight.
    if (stretchColumn > 0) {
      int childCount = this.getChildCount();
      for (int i = 0; i < childCount; i++) {
        LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams) this.getChildAt(i).getLayoutParams();
        if (i == stretchColumn - 1){
          params.weight = 1;
        } else{
          params.weight = 0;
        }
      }
    }
  }

  private void applyWeight(LinearLayoutCompat.LayoutParams params, int preferredWeight){
    if(preferredWeight > 0) {
      if(stretchColumn > 0){
        Logger.logWarning("Setting weights on a layout that also has a stretch column set. You should only pick one or the other.");
      }
      params.weight = preferredWeight;
      checkWeightConsistency(true);
    } else{
      checkWeightConsistency(false);
    }
  }

  /**
   * This only logs. Each check stops after its first warning, and the stretch-column child's
   * weight of 1 is excluded from the no-weight check.
   */
  private void checkWeightConsistency(boolean childHasWeight){
    int childCount = this.getChildCount();
    for (int i = 0; i < childCount; i++) {
      LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams) this.getChildAt(i).getLayoutParams();
      // Raise a warning if we have added a child with a weight. If any other child doesn't have a weight, this layout won't work.
      if(childHasWeight && params.weight == 0){
        Logger.logWarning("Adding a child with a weight, but some of my other children don't have weights. This won't work.");
        break;
      }
      // Raise a warning if we have added a child without a weight. If any other child does have a weight, this layout won't work.
      if(!childHasWeight && params.weight > 0 && stretchColumn != i + 1){
        Logger.logWarning("Adding a child without a weight, but some of the my other children have weights. This won't work.");
        break;
      }
    }
  }

  private void refreshDividers() {
    updateDividers(getVisibleChildCount());
  }

  public void updateDividersIfChanged() {
    int currentCount = getVisibleChildCount();
    // Recomputes margins only when the visible count differs from the one cached by the last pass.
    if (currentCount != visibleChildCount) {
      updateDividers(currentCount);
    }
  }


  @Override
  public <E extends ViewItem> E insertChild(E child, int preferredWeight) {
    // Weighted insertions always append, with START alignment.
    insertChild(-1, child, LayoutContainer.Alignment.START, preferredWeight);
    return child;
  }

  public <E extends ViewItem> E insertChildAt(int index, E child, LayoutContainer.Alignment alignment) {
    insertChild(index, child, alignment, 0);
    return child;
  }

  @Override
  public <E extends ViewItem> E addChild(E child) {
    addAligned(child, LayoutContainer.Alignment.START);
    return child;
  }

  @Override
  public void removeAllChildren() {
    // Nested containers are emptied first, so their own child views are cleared before this layout
    // drops its views.
    SmartList<ViewItem> children = getChildren();
    for (int i = 0; i < children.size(); i++) {
      ViewItem child = children.get(i);
      if (child instanceof LayoutContainer) {
        ((LayoutContainer) child).removeAllChildren();
      }
    }
    this.removeAllViews();
  }

  @Override
  public <E extends ViewItem> E addAligned(E child, LayoutContainer.Alignment alignment) {
    insertChildAt(-1, child, alignment);
    return child;
  }

  @Override
  public <E extends ViewItem> E setChildAt(int index, E child) {
    insertChildAt(index, child, LayoutContainer.Alignment.START);
    return child;
  }

  @Override
  public SmartList<ViewItem> getChildren() {
    int size = this.getChildCount();
    SmartList<ViewItem> children = new SmartList<>(size);
    for (int i = 0; i < size; i++) {
      children.addNonNull(ViewUtils.getViewItem(this.getChildAt(i)));
    }
    return children;
  }

  @Override
  public boolean getPxEnabled() {
    return ViewUtils.isViewEnabled(this);
  }

  public LayoutContainer.Orientation getPxOrientation() {
    if (getOrientation() == HORIZONTAL) {
      return LayoutContainer.Orientation.HORIZONTAL;
    } else {
      return LayoutContainer.Orientation.VERTICAL;
    }
  }

  @Override
  public int getStretchColumn() {
    return stretchColumn;
  }

  @Override
  public boolean getVisible() {
    return ViewUtils.isVisible(this);
  }

  @Override
  public void setPadding(Spacing startPadding, Spacing topPadding, Spacing endPadding, Spacing bottomPadding) {
    // Each side's setter reapplies all four paddings, so padding is set four times, ending with
    // the full new set.
    setStartGap(startPadding);
    setTopGap(topPadding);
    setEndGap(endPadding);
    setBottomGap(bottomPadding);
  }

  @Override
  public void setBackgroundRect(String definition, double densityAdjustment, double cornerRadius, double strokeWidth, double strokeOpacity) {
    Drawable rect = ResourceUtils.createBackgroundDrawable(getContext(), definition, densityAdjustment, cornerRadius, strokeWidth, strokeOpacity);
    setBackground(rect);
  }

  @Override
  public void setActionAndLabel(ButtonPressHandler handler, String label) {
    ViewUtils.setActionCommandClick(this, handler, label);
  }

  @Override
  public void remove(int index) {
    this.removeViewAt(index);
    // Removal can change which child is last and which index the stretch column refers to, so both
    // are recomputed.
    refreshDividers();
    applyStretchColumn();
  }

  @Override
  public <E extends ViewItem> E addAlignedAt(E child, LayoutContainer.Alignment alignment, int preferredWeight) {
    insertChild(-1, child, alignment, preferredWeight);
    return child;
  }

  @Override
  public void setActionCommand(String command) {
    ViewUtils.setClickAction(this, command, fragment);
  }

  @Override
  public void setBackgroundColour(Colour c) {
    this.setBackgroundColor(c.getValue());
  }

  @Override
  public void setBackgroundImage(String imageName) {
    int resourceId = ResourceUtils.getDrawableResourceId(imageName, getContext());
    this.setBackgroundResource(resourceId);
  }

  @Override
  public void setBackgroundTint(Colour c) {
    this.setBackgroundTintList(ColorStateList.valueOf(c.getValue()));
  }

  @Override
  public void setBottomGap(Spacing s) {
    this.bottomPadding = ViewUtils.dpToPx(s.getDp());
    applyPadding();
  }

  @Override
  public void setEndGap(Spacing s) {
    this.endPadding = ViewUtils.dpToPx(s.getDp());
    applyPadding();
  }

  @Override
  public void setHasDivider(boolean showDivider) {
    if (showDivider) {
      this.setShowDividers(SHOW_DIVIDER_MIDDLE);

      // Divider
      TypedArray dividerArray = getContext().getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{androidx.appcompat.R.attr.dividerHorizontal});
      Drawable divider = dividerArray.getDrawable(0);
      // Each TypedArray is recycled right after its one value is read, as the framework requires.
      dividerArray.recycle();
      this.setDividerDrawable(divider);

      // Divider padding
      TypedArray dividerPaddingArray = getContext().getTheme().obtainStyledAttributes(R.style.AppTheme, new int[]{androidx.appcompat.R.attr.dividerPadding});
      // Falls back to itemGap, in pixels, when the theme gives no divider padding.
      int paddingPx = dividerPaddingArray.getDimensionPixelSize(0, itemGap);
      dividerPaddingArray.recycle();
      this.setDividerPadding(paddingPx);

    } else {
      this.setShowDividers(SHOW_DIVIDER_NONE);
      this.setDividerDrawable(null);
    }
    // Margins depend on the divider mode, since trailing gaps only apply with middle dividers.
    refreshDividers();
  }

  @Override
  public void setItemGap(Spacing s) {
    this.itemGap = ViewUtils.dpToPx(s.getDp());
    refreshDividers();
  }

  @Override
  public void setLongPressActionCommand(String command) {
    ViewUtils.setLongClickAction(this, command, fragment);
  }

  @Override
  public void setPxEnabled(boolean enabled) {
    ViewUtils.setEnabledRecursive(this, enabled);
  }

  @Override
  public void setPxOrientation(LayoutContainer.Orientation orientation) {
    if (orientation == LayoutContainer.Orientation.HORIZONTAL) {
      this.setOrientation(HORIZONTAL);
    } else {
      this.setOrientation(VERTICAL);
    }
    // Orientation decides which margin axis gets the gaps, so margins are recomputed.
    refreshDividers();
  }

  @Override
  public void setStartGap(Spacing s) {
    this.startPadding = ViewUtils.dpToPx(s.getDp());
    applyPadding();
  }

  @Override
  public void setStretchColumn(int column) {
    this.stretchColumn = column;
    applyStretchColumn();
  }

  @Override
  public void setStretchComponentsVertically(boolean value) {
    this.stretchComponentsVertically = value;
  }

  @Override
  public void setTopGap(Spacing s) {
    this.topPadding = ViewUtils.dpToPx(s.getDp());
    applyPadding();
  }

  @Override
  public void setVisible(boolean visible) {
    ViewUtils.applyVisibility(this, visible);
  }

  @Override
  public void removeChild(ViewItem child) {
    // Looks the child's view up through createWidgetView and removes it only if that exact view
    // instance is among this layout's children. Otherwise nothing happens.
    View childView = ViewUtils.createWidgetView(getContext(), child);
    int indexInContainer = -1;
    for (int i = 0; i < this.getChildCount(); i++) {
      View possibleChildView = this.getChildAt(i);
      if (possibleChildView == childView) {
        indexInContainer = i;
        break;
      }
    }
    if (indexInContainer > -1) {
      this.remove(indexInContainer);
    }
  }

  @Override
  protected LinearLayoutCompat.LayoutParams generateDefaultLayoutParams() {
    // Return default wrap width, full height, if we are stretching columns vertically and are an HSTACK.
    if(this.stretchComponentsVertically && getOrientation() == HORIZONTAL){
      // Used for children added without their own params, giving wrap width and full height in
      // this mode.
      return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    } else{
      return super.generateDefaultLayoutParams();
    }
  }

}
