package px.mw.android.screen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sizes its height to the current page whenever the parent leaves the height open.
 */
public class PxViewPagerWrapHeight extends PxViewPager
{
    public PxViewPagerWrapHeight (Context context, AttributeSet attrs)
    {
        super (context, attrs);
        // don't let the parent save this pager's state
        setSaveFromParentEnabled (false);
    }

    @Override
    protected void onMeasure (int widthSpec, int heightSpec)
    {
        int heightMode = View.MeasureSpec.getMode (heightSpec);

        // no defined height, measure my height based on the selected child
        if (heightMode == MeasureSpec.UNSPECIFIED ||
                heightMode == MeasureSpec.AT_MOST)
        {
            View selectedChild = getPageViewAt (getCurrentItem ());
            // With no adapter or no page, the height is padding only. For example, a 200px page
            // with 8px top and bottom padding gives an exact 216px.
            int rawChildHeight = selectedChild != null ? measureHeight (selectedChild, widthSpec) : 0;

            // add all of the padding
            int childHeight = rawChildHeight + getPaddingTop () + getPaddingBottom ();

            // use the child height as an exact height
            heightSpec = MeasureSpec.makeMeasureSpec (childHeight, MeasureSpec.EXACTLY);
        }

        // continue with default behavior
        super.onMeasure (widthSpec, heightSpec);
    }

    private View getPageViewAt (int pageIndex)
    {
        if (getAdapter () == null) return null;

        // within the offscreen page limit, the page is at its own index
        int windowSize = getOffscreenPageLimit ();

        // For example, with an offscreen limit of 1 and page 3 selected, child index 1 is used.
        if (pageIndex < windowSize)
            return getChildAt (pageIndex);

        // otherwise it is at the index of the offscreen page limit
        return getChildAt (windowSize);
    }

    private int measureHeight (View child, int pageWidth )
    {
        // The child's own layout width is resolved against the pager width minus horizontal
        // padding. The height is unbounded so the child reports its natural height.
        int childWidth = child.getLayoutParams ().width;

        // let the child calculate its preferred height
        child.measure (ViewGroup.getChildMeasureSpec (pageWidth,
                getPaddingStart () + getPaddingEnd (), childWidth),
                MeasureSpec.makeMeasureSpec (0, MeasureSpec.UNSPECIFIED));

        return child.getMeasuredHeight ();
    }
}
