/*
 * Combined date-and-time picker for the DatePicker2 interface, built on PxDateTimeSelector with
 * clearing allowed. Enabled and visible state go through ViewUtils helpers, hint text goes to the
 * selector's text input layout, and the year-first option maps to setShowYearSelectorFirst.
 */
package android.screen.arch;

import android.content.Context;

import px.mw.android.screen.widget.PxDateTimeSelector;

import app.clinical.DatePicker2;
import app.clinical.DateTime;

/**
 * The class that implements {@link DatePicker2} for date and time together.
 */
public final class PxDateTimeFragment extends PxDateTimeSelector implements DatePicker2
{
    public PxDateTimeFragment(Context context)
    {
        super(context, true);
        setAllowClearDate(true);
    }

    //region Semantic Interface
    //region SemanticComponent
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
    public void setPxEnabled(boolean isEnabled)
    {
        ViewUtils.setEnabledRecursive(this, isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible)
    {
        ViewUtils.applyVisibility(this, isVisible);
    }
    //endregion

    //region DateTimeField
    @Override
    public void setHintText(String text)
    {
        getTextInputLayout().setHint(text);
    }

    @Override
    public void setSelectYearFirst(boolean isSelectFirst)
    {
        setShowYearSelectorFirst(isSelectFirst);
    }
    //endregion
    //endregion

    @Override
    protected DateTime getDateTimeToSave()
    {
        DateTime value = super.getDateTimeToSave();
        // A null from the base selector becomes DateTime.now(), so saving never passes on a null
        // value.
        return value == null ? DateTime.now() : value;
    }
}
