/*
 * Date selector that lets the user clear the chosen date, and fulfils the DatePicker2 operations
 * by delegating to the base selector, its text input layout and ViewUtils.
 */
package android.screen.arch;

import android.content.Context;

import px.mw.android.screen.widget.PxDateSelector;

import app.clinical.DateTime;
import app.clinical.DatePicker2;

public final class ClearableDateSelector extends PxDateSelector implements DatePicker2 {

    public ClearableDateSelector(final Context context) {
        super(context, true);
        setAllowClearDate(true);
    }

    @Override
    protected DateTime getDateTimeToSave() {
        DateTime dt = super.getDateTimeToSave();

        // A cleared date can come back from the base class as null, so it is replaced by an empty
        // DateTime and callers that save always receive an object.
        if (dt == null) {
            return DateTime.createEmpty();
        }

        return dt;
    }

    @Override
    public boolean getPxEnabled() {
        return ViewUtils.isViewEnabled(this);
    }

    @Override
    public boolean getVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setHintText(final String hintText) {
        getTextInputLayout().setHint(hintText);
    }

    @Override
    public void setPxEnabled(final boolean enabled) {
        // Enabling is applied recursively, so child views follow the selector's state.
        ViewUtils.setEnabledRecursive(this, enabled);
    }

    @Override
    public void setSelectYearFirst(boolean yearFirst) {
        setShowYearSelectorFirst(yearFirst);
    }

    @Override
    public void setVisible(final boolean visible) {
        ViewUtils.applyVisibility(this, visible);
    }
}
