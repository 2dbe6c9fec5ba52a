/*
 * Time-only variant of PxDateTimeSelector that shows a clock icon, does not allow clearing the
 * value, and opens the time picker when tapped.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import px.mw.android.aihealth.patient.chnlive.production.R;

public class PxTimeSelector extends PxDateTimeSelector {

    public PxTimeSelector (Context context, AttributeSet attrs)
    {
        super (context, attrs);
    }

    public PxTimeSelector (Context context, boolean isDateEntry)
    {
        super (context, isDateEntry);
    }

    @Override
    public boolean getAllowClearDate ()
    {
        return false;
    }

    @Override
    protected byte getDateType ()
    {
        return 2;
    }

    @Override
    protected int getIcon ()
    {
        return R.drawable.clock;
    }

    @Override
    public void onClick (View view)
    {
        showTimePicker ();
    }
}
