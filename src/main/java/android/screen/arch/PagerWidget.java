package android.screen.arch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import app.clinical.ButtonPressHandler;
import app.clinical.ColorUtil;
import app.clinical.IndexedComponent;
import app.clinical.SmartList;
import app.clinical.Spacing;
import app.clinical.ViewItem;

@SuppressLint("ViewConstructor")
public class PagerWidget
  extends LinearLayoutCompat
  implements IndexedComponent
{
  // -------------------------------------------------------------------------------------------
  // Areas of the pagers

  // Contains the array of page slots - added inside the scroller
  private LinearLayoutCompat pageContainer = null;

  // The dots below the pager
  private LinearLayoutCompat dotsContainer = null;

  // The scroller
  private SnapScrollView scroller = null;

  // -------------------------------------------------------------------------------------------
  // Transient state

  // This page is currently on top of the view
  private int currentIndex = 0;

  // Set once the user has scrolled the pager by touch
  private boolean userInteracted = false;

  // Fragment for callbacks
  private Fragment fragment = null;

  // -------------------------------------------------------------------------------------------

  public PagerWidget(Context context, Fragment hostFragment)
  {
    // The pager shows one page at a time in a horizontal snapping scroller, with one dot per page
    // below it.
    super(context);

    fragment = hostFragment;

    // Content is shown in a column with dots below it
    setOrientation(VERTICAL);

    // The scroller is added before the dots, so in this vertical layout the dots sit below the
    // pages.
    addView(scroller = new SnapScrollView(getContext()));

    scroller.setHorizontalScrollBarEnabled(false);
    scroller.setVerticalScrollBarEnabled(false);
    scroller.addView(pageContainer = new LinearLayoutCompat(getContext()));

    dotsContainer = new LinearLayoutCompat(getContext());
    dotsContainer.setGravity(Gravity.CENTER);

    addView(dotsContainer);
  }

  //-----------------------------------------------------------------------------------------------

  // The dots are semi-transparent unless they're the closest dots to the position.
  private void updateDotAlpha()
  {
    float alpha;
    float disabledAlpha = (float)0.5;
    float enabledAlpha = 1;
    // The page is computed from the live scroll position, so the highlighted dot changes during a
    // drag before any snap.
    int currentPage = getClosestPageToSnapTo();
    View dot;

    for(int i=0; i<dotsContainer.getChildCount(); i++)
    {
      dot = dotsContainer.getChildAt(i);

      alpha = currentPage==i? enabledAlpha : disabledAlpha;

      dot.animate().setDuration(100).alpha(alpha);
    }
  }

  // Figures out which page is closest to the viewport.
  private int getClosestPageToSnapTo()
  {
    // The position is measured in pages; for example, scrollX 1500 over width 1000 gives 1.5.
    // Before layout the width is 0, and 0/0 is NaN, which Math.round turns into 0.
    float position = (float)scroller.getScrollX() / (float)scroller.getMeasuredWidth();
    float offset = position - (float)currentIndex;
    double absoluteOffset = Math.abs(offset);

    // If a page has been moved <10% of the view's width, don't interpret it as
    // a move to the next page.
    if(absoluteOffset<0.5&&absoluteOffset>0.1)
    {
      // Push the offset half a page further in the direction it was moved in.
      float direction = Math.signum(offset);
      float halfPixel = (float)0.5;
      offset += (direction*halfPixel);
    }

    return Math.round(offset+currentIndex);
  }

  private void addDot()
  {
    // Each dot is 16 px with an 8 px margin on every side, so it takes 32 px of width.
    int size = 16; // Measured in pixels.
    int margin = size / 2;

    // Shove the layout in a shape drawable so that we can colour it.
    OvalShape shape = new OvalShape();
    ShapeDrawable background = new ShapeDrawable(shape);

    // Add dot and apply background.
    View dot = new View(getContext());
    dot.setBackground(background);
    dot.setBackgroundTintList(ColorStateList.valueOf(ColorUtil.GREY));
    dotsContainer.addView(dot);

    // Position the dot.
    LinearLayoutCompat.LayoutParams params = (LinearLayoutCompat.LayoutParams)dot.getLayoutParams();
    params.width = size;
    params.height = size;
    params.setMargins(margin, margin, margin, margin);
    dot.setLayoutParams(params);

    // Called so the new dot gets its alpha straight away.
    updateDotAlpha();
  }

  private void snapToClosestPage()
  {
    this.setCurrentIndex(getClosestPageToSnapTo());
  }

  @Override
  public void setCurrentIndex(int index)
  {
    int pagerWidth = scroller.getMeasuredWidth();
    // Page i starts at i times the scroller width; for example, width 1080 and index 2 give 2160.
    int scrollX = index*pagerWidth;

    scroller.smoothScrollTo(scrollX, 0);
    // currentIndex changes immediately, before the smooth scroll has finished.
    currentIndex = index;
  }

  @Override
  public void addInputListener(ViewItem entry)
  {
    FrameLayout frame;
    LinearLayoutCompat.LayoutParams frameParams;
    View content = ViewUtils.createWidgetView(getContext(), entry);

    // The frame is added before its params are read, because the container creates them.
    pageContainer.addView(frame = new PageFrame(getContext(), content));

    frameParams = (LinearLayoutCompat.LayoutParams)frame.getLayoutParams();
    frameParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
    frame.setLayoutParams(frameParams);

    // One dot is added per page, so dot i matches page i.
    addDot();
  }

  @Override
  public void refresh()
  {
    pageContainer.removeAllViews();
    dotsContainer.removeAllViews();
  }

  @Override
  public SmartList<ViewItem> getChildren()
  {
    int numberOfPages = pageContainer.getChildCount();
    SmartList<ViewItem> pages = new SmartList<>(numberOfPages);

    for(int i=0; i<numberOfPages; i++)
    {
      // Each item shoved in with addInputListener() is nested inside a PageFrame container
      // inside a ScrollView.
      pages.addNonNull(ViewUtils.getViewItem(((PageFrame)pageContainer.getChildAt(i)).getContentView()));
    }

    return pages;
  }

  @Override
  public int getCurrentIndex()
  {
    return currentIndex;
  }

  @Override
  public boolean getHasHadUserInteraction()
  {
    return userInteracted;
  }

  @Override
  public boolean getPxEnabled()
  {
    return ViewUtils.isViewEnabled(this);
  }

  @Override
  public boolean getVisible()
  {
    return ViewUtils.isVisible(this);
  }

  @Override
  public void setActionAndLabel(ButtonPressHandler action, String label)
  {
    ViewUtils.setActionCommandClick(this, action, label);
  }

  @Override
  public void setActionCommand(String actionCommand)
  {
    ViewUtils.setClickAction(this, actionCommand, fragment);
  }

  @Override
  public void setLongPressActionCommand(String actionCommand)
  {
    ViewUtils.setLongClickAction(this, actionCommand, fragment);
  }

  @Override
  public void setPxEnabled(boolean enable)
  {
    ViewUtils.setEnabledRecursive(this, enable);
  }

  @Override
  public void setVisible(boolean visible)
  {
    ViewUtils.applyVisibility(this, visible);
  }

  //-----------------------------------------------------------------------------------------------
  // The padding around each page
  private static final int cellPadding = Spacing.SMALL.getDp();

// -------------------------------------------------------------------------------------------

  /**
   * Page frames are views nested inside the pager to provide padding around each page.
   */
  @SuppressLint("ViewConstructor")
  private class PageFrame
    extends FrameLayout
  {
    // -------------------------------------------------------------------------------------------

    /**
     * Creates a new frame
     */
    public PageFrame(Context context, View view)
    {
      super(context);

      setOrientation(LinearLayoutCompat.VERTICAL);
      addView(view);

      // Ensure the nested view matches its parent when measured
      MarginLayoutParams params = (MarginLayoutParams)view.getLayoutParams();

      params.width = ViewGroup.LayoutParams.MATCH_PARENT;
      params.height = ViewGroup.LayoutParams.MATCH_PARENT;
      view.setLayoutParams(params);
      setPadding(cellPadding,cellPadding,cellPadding,cellPadding);
    }

    // -------------------------------------------------------------------------------------------

    /**
     * Returns the child view which this frame is wrapping
     */
    public View getContentView()
    {
      return getChildAt(0);
    }

    // This page is sized exactly to the scroller's measured width, as it supplies the bounds
    // in which this view is contained
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
      // The width comes from the scroller, not widthMeasureSpec, because a HorizontalScrollView
      // measures its child with an unbounded width.
      int pannerWidth = scroller.getMeasuredWidth();
      // Padding comes off both sides; for example, a 1080 px scroller with 8 px padding leaves
      // 1064 px for content.
      int contentWidth = Math.max(pannerWidth - (cellPadding*2), 0);
      int contentWidthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);

      // The content height keeps the mode of the height passed in, less the padding
      int contentHeight = MeasureSpec.getSize(heightMeasureSpec) - (cellPadding*2);
      int contentHeightModeInitial = MeasureSpec.getMode(heightMeasureSpec);
      // Clamped so padding larger than the available height cannot give a negative size.
      int contentHeightSize = Math.max(contentHeight, 0);
      int contentHeightSpec = MeasureSpec.makeMeasureSpec(contentHeightSize, contentHeightModeInitial);

      // Measure the wrapped view, and include its Y measurement.
      View content = getContentView();
      content.measure(contentWidthSpec, contentHeightSpec);

      int totalHeight = content.getMeasuredHeight();
      setMeasuredDimension(pannerWidth, totalHeight + (cellPadding*2));
    }
  }

  /**
   * Scroll view that slides through pages towards evenly spaced positions (based on its measured
   * width).
   */
  private class SnapScrollView
    extends HorizontalScrollView
  {
    public SnapScrollView(Context context)
    {
      super(context);
    }

    @Override
    protected void onScrollChanged(int currentX, int currentY, int oldX, int oldY)
    {
      // This also runs during smoothScrollTo animations, so the dots track programmatic moves too.
      super.onScrollChanged(currentX, currentY, oldX, oldY);

      updateDotAlpha();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent touch)
    {
      boolean interpreted = super.onTouchEvent(touch);

      // Only touches the scroll view accepts mark user interaction or trigger a snap.
      if(interpreted)
      {
        userInteracted = true;

        // Snapping happens when the finger lifts and also when the gesture is cancelled, so the
        // pager never rests between pages after a touch.
        if(touch.getActionMasked() == MotionEvent.ACTION_UP||touch.getActionMasked() == MotionEvent.ACTION_CANCEL)
        {
          snapToClosestPage();
        }
      }

      return interpreted;
    }
  }
}
