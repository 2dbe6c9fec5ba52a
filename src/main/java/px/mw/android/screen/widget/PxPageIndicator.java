/*
 * Draws a row of tinted dots, one per page of the first ViewPager found in this view's window
 * tree, with the dot at the given position set activated. On attach it finds the pager, passes
 * itself to it under both pager interfaces and builds the dots for the pager's current item. b_
 * rebuilds the whole row from scratch each time, and the three-argument a calls it again with the
 * pager's current item. The pager field is shared between attach, detach and b_; outside edit
 * mode, with no pager or no adapter, the row stays empty.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import px.mw.android.aihealth.patient.chnlive.production.R;

import tpp.AttrReader;

public class PxPageIndicator extends LinearLayout implements ViewPager.e, ViewPager.f {

    /**
     * Resource id of the colour state list for tinting every dot; the constructor reads it from
     * the colorStateList attribute, falling back to pxpageindicator_color.
     */
    private int tintColorRes = -1;
    private ViewPager pager = null;

    public PxPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PxPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        tintColorRes = AttrReader.getResourceId(context, attrs, R.attr.colorStateList, R.color.pxpageindicator_color);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachPager();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (pager != null) {
            // The casts pick which overload of b receives this view, once per interface.
            pager.b((ViewPager.f) this);
            pager.b((ViewPager.e) this);
        }
        super.onDetachedFromWindow();
    }

    private void attachPager() {
        pager = findPager(getRootView());
        int startPage = 0;
        if (pager != null) {
            // b is called with both types before a, so a repeated attach makes the same calls in
            // the same order rather than only the a calls.
            pager.b((ViewPager.f) this);
            pager.b((ViewPager.e) this);
            pager.a((ViewPager.f) this);
            pager.a((ViewPager.e) this);
            // The pager's current item becomes the activated dot; with no pager the position stays
            // 0.
            startPage = pager.getCurrentItem();
        }
        // b_ also runs when no pager was found, so any old dots are cleared.
        b_(startPage);
    }

    /**
     * Depth-first search that checks the view itself before its children in child order, so the
     * first ViewPager met wins; a leaf that is not a ViewPager gives null.
     */
    private ViewPager findPager(View root) {
        if (root instanceof ViewPager) {
            return (ViewPager) root;
        } else if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewPager foundIt = findPager(group.getChildAt(i));
                if (foundIt != null) {
                    return foundIt;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    @Override
    public void a(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void b(int value) {
    }

    @Override
    public void b_(int position) {
        // Old dots are removed first, so each call rebuilds the row and the early returns below
        // leave it empty.
        removeAllViews();
        int count;
        if (!isInEditMode()) {
            // Without a pager there is nothing to count
            if (pager == null) {
                return;
            }
            //Get the count from the pager's adapter
            androidx.viewpager.widget.a adapter = pager.getAdapter();
            if (adapter == null) {
                return;
            }
            // The dot count is the value the adapter's b returns.
            count = adapter.b();
        } else {
            //Fake it for edit mode
            count = 3;
        }
        // A single page gets no dots; a count of 0 also adds none, because the loop never runs.
        if (count == 1) {
            return;//No need to paginate if only one page to view
        }
        ImageView imageView;
        Drawable drawable;
        for (int i = 0; i < count; i++) {
            imageView = new ImageView(getContext());
            // Each dot gets its own drawable, so tinting one does not change the others.
            drawable = ContextCompat.getDrawable(getContext(), R.drawable.pxpageindicator_indicator);
            drawable.setTintList(ContextCompat.getColorStateList(getContext(), tintColorRes));
            imageView.setImageDrawable(drawable);
            // For example, a count of 4 with position 2 gives four dots, and only the third is
            // activated.
            imageView.setActivated(i == position);
            // These sizes are raw pixels, not density-scaled units, while the side margins come
            // from a dimension resource.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(15, 15);
            int pad = getResources().getDimensionPixelSize(R.dimen.pxpageindicator_padding);
            layoutParams.setMargins(pad, 0, pad, 0);
            addView(imageView, layoutParams);
        }
    }

    @Override
    public void a(ViewPager viewPager, androidx.viewpager.widget.a oldAdapter, androidx.viewpager.widget.a newAdapter) {
        //Update the indicators when the adapter changes
        b_(viewPager.getCurrentItem());
    }
}
