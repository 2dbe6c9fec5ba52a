/*
 * A date-time selector used as a form date field whose date can be cleared. Empty date-times are
 * shown as blank, and saving a cleared value writes a default date-time rather than null. Enable,
 * visibility and hint calls go to shared view helpers and the text input layout.
 */
package android.screen.arch;

import android.content.Context;

import app.clinical.DateTime;
import app.clinical.DatePicker2;

import px.mw.android.screen.widget.PxTimeSelector;

public final class DateTimeField extends PxTimeSelector implements DatePicker2
{
    public DateTimeField(Context context)
    {
        super(context, true);

        setAllowClearDate(true);
    }

    @Override
    protected DateTime toDisplayDateTime(DateTime dateTime)
    {
        // Returning null here keeps empty values away from the base display conversion, leaving
        // the display blank.
        if (DateTime.isEmpty(dateTime))
            return null;

        return super.toDisplayDateTime(dateTime);
    }

    @Override
    protected DateTime getDateTimeToSave()
    {
        DateTime dateTime = super.getDateTimeToSave();

        if (dateTime == null)
            dateTime = DateTime.createDefault();

        return dateTime;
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
    public void setHintText(String value)
    {
        getTextInputLayout().setHint(value);
    }

    @Override
    public void setPxEnabled(boolean enabled)
    {
        ViewUtils.setEnabledRecursive(this, enabled);
    }

    @Override
    public void setSelectYearFirst(boolean selectYearFirst)
    {
        setShowYearSelectorFirst(selectYearFirst);
    }

    @Override
    public void setVisible(boolean value)
    {
        ViewUtils.applyVisibility(this, value);
    }
}
