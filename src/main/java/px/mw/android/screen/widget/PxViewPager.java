/*
 * ViewPager whose swiping can be switched off from XML or from code. When off, it neither
 * intercepts nor handles touches, so pages change only through code and touches reach the page
 * content.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import px.mw.android.R;

public class PxViewPager extends ViewPager
{
    private boolean swipingEnabled = true;

    public PxViewPager (Context context, AttributeSet attrs)
    {
        super (context, attrs);

        // get the style
        TypedArray attributes =  context.getTheme ().obtainStyledAttributes (attrs, R.styleable.PxViewPager, 0, 0);
        // Reads index 0 of the PxViewPager styleable, with swiping left on when the attribute is
        // absent; the array is recycled right after reading.
        swipingEnabled = attributes.getBoolean (0, true);
        attributes.recycle ();
    }

    @Override
    public boolean onInterceptTouchEvent (MotionEvent ev)
    {
        if (swipingEnabled)
        {
            return super.onInterceptTouchEvent (ev);
        }

        return false;
    }

    @Override
    public boolean onTouchEvent (MotionEvent ev)
    {
        if (swipingEnabled)
        {
            return super.onTouchEvent (ev);
        }

        return false;
    }

    public void setSwipingEnabled (boolean enabled)
    {
        swipingEnabled = enabled;
    }
}
