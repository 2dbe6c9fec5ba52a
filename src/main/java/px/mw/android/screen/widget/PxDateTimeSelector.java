/*
 * Lets the user pick a date and then a time through two chained platform dialogs, holding the
 * choice in dateTimeToSave and mirroring it to a bound source object through a
 * ViewDataConnectAdapter. A tap on the field opens the date dialog. onDateSet stores the date,
 * writes it to the source, reloads it and then opens the time dialog. The time dialog's onTimeSet
 * checks the past and future limits before merging in the hour and minute. Each change runs
 * pushChoiceToSource and then loadChoiceFromSource, so dateStr and the edit text are refreshed
 * from what the source returns. Dialogs that are still open are saved with the instance state and
 * reopened when it is restored.
 */
package px.mw.android.screen.widget;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.google.android.material.textfield.TextInputLayout;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;

import px.mw.android.PxApplication;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.ClearableDatePickerDialog;
import px.mw.android.screen.PxBaseFragment;
import px.mw.android.screen.util.ViewUtils;

import app.clinical.SourcePropertyBinder;
import app.clinical.DateTime;
import app.clinical.ErrorField;
import app.clinical.FilterChangeListener;
import app.clinical.Lockable;
import app.clinical.Marker;
import app.clinical.Dialogs;
import app.clinical.StringUtils;

public class PxDateTimeSelector extends LinearLayout implements FragmentHost, TimePickerDialog.OnTimeSetListener, DatePickerDialog.OnDateSetListener,
        View.OnClickListener, ErrorField, Marker, Lockable {

    /**
     * Binds this view to a source object and property; every save and load of the chosen value
     * goes through it, as do data listeners and the page factory.
     */
    private ViewDataConnectAdapter dataConnector;
    /**
     * Display text of the held value, empty when none is held; refreshed only in
     * loadChoiceFromSource.
     */
    private String dateStr = "";
    /**
     * The current choice, where null or blank means no date; after a load it holds the result of
     * toDisplayDateTime.
     */
    protected DateTime dateTimeToSave = null;
    /**
     * Non-null only while the dialog is showing, because the dismiss listener nulls it;
     * onSaveInstanceState uses this to decide whether to save the dialog's state.
     */
    private DatePickerDialog datePickerDialog = null;
    private TimePickerDialog timePickerDialog = null;
    /**
     * With allowPast and allowFuture these can come from XML attributes or the setters; the
     * setters affect only dialogs opened afterwards.
     */
    private boolean showYearSelectorFirst = false;
    private boolean allowPast = true;
    private boolean allowFuture = true;
    /**
     * Enables the clear path in both dialogs: a negative month from the date dialog, or the
     * neutral Clear button in the time dialog.
     */
    private boolean allowClearDate = false;
    /**
     * Read only by isLocked, which reports an error when this is set and no date is held.
     */
    private boolean mandatory = false;

    //region Instantiation
    public PxDateTimeSelector(Context context, boolean addBorderDefault) {
        this(context, null, addBorderDefault);
    }
    public PxDateTimeSelector(Context context, AttributeSet attrs) {
        this(context, attrs, false);
    }
    @SuppressLint("WrongConstant")
    private PxDateTimeSelector(Context context, AttributeSet attrs, boolean addBorderDefault) {
        super(context, attrs);
        this.dataConnector = new ViewDataConnectAdapter(this);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        boolean addBorder = ViewUtils.getBooleanAttribute(context, attrs, R.attr.addBorder, addBorderDefault);

        if (addBorder) inflater.inflate(R.layout.pxdatetimeselectorwithoutline, this);
        else inflater.inflate(R.layout.pxdatetimeselector, this);

        // In the layout editor preview the source binding, the click wiring and the picker flags
        // are skipped, so the flags keep their field defaults.
        if (!this.isInEditMode()) {
            ViewUtils.applySourceProperty(context, attrs, this);
            // Registers this view as click listener on the inflated root, which routes taps to
            // onClick and so to the date dialog.
            ViewUtils.setClickListeners((ViewGroup)this.findViewById(R.id.pxdatetimeselector), this);
            showYearSelectorFirst = ViewUtils.getBooleanAttribute(context, attrs, R.attr.showYearSelectorFirst, false);
            allowPast = ViewUtils.getBooleanAttribute(context, attrs, R.attr.allowPast, true);
            allowFuture = ViewUtils.getBooleanAttribute(context, attrs, R.attr.allowFuture, true);
        }

        int hint = ViewUtils.getIntAttribute(context, attrs, R.attr.hint);
        this.getTextInputLayout().setHint(PxApplication.getStringById(hint));
        this.getTextInputLayout().setEndIconMode(TextInputLayout.END_ICON_NONE);

        PxEditText editText = this.getEditText();
        // The leading icon is shown only for the borderless layout and only when includeIcon is
        // not turned off (its default is true); otherwise all compound drawables are cleared.
        if (ViewUtils.getBooleanAttribute(context, attrs, R.attr.includeIcon, true) && !addBorder) {
            editText.setCompoundDrawablesRelativeWithIntrinsicBounds(this.getIcon(), 0, 0, 0);
        } else {
            editText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        }
        editText.setShouldSkipDatabaseCharsetCheck(true);
    }
    //endregion

    //region Private Utils
    private boolean isClearValue(int month) {
        return month < 0 && this.getAllowClearDate();
    }
    /**
     * Opens the date dialog on the held date, or on today when none is held. With allowPast false
     * the earliest selectable date is today, and with allowFuture false the latest is, so with
     * both false only today can be picked.
     */
    private void showDatePicker() {
        DateTime dateTime = this.dateTimeToSave;
        int year, month, day;
        if (dateTime == null || dateTime.isBlank()) {
            DateTime now = DateTime.today();
            year = now.getYear();
            month = now.getMonth();
            day = now.getDay();
        } else {
            year = dateTime.getYear();
            month = dateTime.getMonth();
            day = dateTime.getDay();
        }
        this.datePickerDialog = new ClearableDatePickerDialog(this.getContext(), this, year, month, day, this.allowClearDate);
        long nowInMillis = DateTime.today().getTimeInMillis();
        DatePicker datePicker = this.datePickerDialog.getDatePicker();
        if (!this.allowPast) {
            datePicker.setMinDate(nowInMillis);
        }
        if (!this.allowFuture) {
            datePicker.setMaxDate(nowInMillis);
        }
        if (this.showYearSelectorFirst) {
            this.setShowYearSelectorFirst(this.datePickerDialog);
        }
        this.datePickerDialog.show();
        // Dismissing clears the field, so a closed dialog is not written into the saved instance
        // state.
        this.datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                datePickerDialog = null;
            }
        });
    }
    /**
     * Compares the chosen hour and minute on today's date with the current time, both truncated to
     * the minute, so the current minute passes either check. For example, at 14:30:45 with
     * allowPast false, 14:30 is accepted, while 14:29 shows the past-error text and returns false.
     */
    private boolean isValidDateTime(int hour, int minute) {
        DateTime now = DateTime.now();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        DateTime chosenDateTime = DateTime.todayAt(hour, minute);
        chosenDateTime.set(Calendar.SECOND, 0);
        chosenDateTime.set(Calendar.MILLISECOND, 0);
        if (!this.allowPast && chosenDateTime.isBefore(now)) {
            Dialogs.showLegacyText(this.getResources().getString(R.string.pxdatetimestring_validationerrorpast));
            return false;
        }
        if (!this.allowFuture && chosenDateTime.isAfter(now)) {
            Dialogs.showLegacyText(this.getResources().getString(R.string.pxdatetimestring_validationerrorfuture));
            return false;
        }
        return true;
    }
    /**
     * Uses reflection on the DatePicker's private delegate to open its year view. If the field or
     * method is missing or the call throws, the exception is swallowed and the dialog keeps its
     * normal view.
     */
    private void setShowYearSelectorFirst(DatePickerDialog datePickerDialog) {
        try {
            DatePicker datePicker = datePickerDialog.getDatePicker();
            Field field = datePicker.getClass().getDeclaredField("mDelegate");
            field.setAccessible(true);
            Object calendarDelegate = field.get(datePicker);
            Method method = calendarDelegate.getClass().getDeclaredMethod("setCurrentView", int.class);
            method.setAccessible(true);
            method.invoke(calendarDelegate, 1); //1 = Year Picker
        }
        catch (NoSuchFieldException nsfe) {
        }
        catch (IllegalAccessException iae) {
        }
        catch (NoSuchMethodException nsme) {
        }
        catch (InvocationTargetException ite) {
        }
    }
    /**
     * Fills a Calendar taken from DateTime's pool with the given fields, reads its millis and
     * hands it back to the pool before building a DateTime of getDateType(). The month is
     * zero-based, as in Calendar and DatePicker.
     */
    private DateTime createDateTime(int year, int month, int day, int hour, int minute) {
        Calendar cal = DateTime.obtainCalendar();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        long timeInMillis = cal.getTimeInMillis();
        DateTime.releaseCalendar(cal);
        return DateTime.create(this.getDateType(), timeInMillis);
    }
    //endregion Private Utils

    @Override
    public boolean getDataSaved() {
        return true;
    }

    //region Accessors
    @Override
    public SourcePropertyBinder getDataConnectAdapter() {
        return this.dataConnector;
    }
    public String getDateStr() {
        return dateStr;
    }
    protected DateTime getDateTimeToSave() {
        return this.dateTimeToSave;
    }
    /**
     * Type code passed to DateTime.create for every value built here; subclasses can override it.
     */
    protected byte getDateType() {
        return 0;
    }
    /**
     * Looked up by id on every call rather than cached; getTextInputLayout below works the same
     * way.
     */
    protected PxEditText getEditText() {
        return this.findViewById(R.id.pxdatetimeselector_edittext);
    }

    @Override
    public CharSequence getError() {
        return this.getTextInputLayout().getError();
    }

    protected int getIcon() {return R.drawable.calender;}

    protected PxTextInputLayout getTextInputLayout() {
        return this.findViewById(R.id.pxdatetimeselector_textinputlayout);
    }
    @Override
    public short getComponentType() {
        return 5;
    }
    @Override
    public Marker getSourceObject() {
        return this.dataConnector.getSourceObject();
    }
    @Override
    public String getSourceProperty() {
        return this.dataConnector.getSourceProperty();
    }
    public boolean getAllowClearDate() {
        return allowClearDate;
    }
    public boolean getShowYearSelectorFirst() {
        return showYearSelectorFirst;
    }
    //endregion Accessors

    //region Mutators
    @Override
    public void addDataListener(FilterChangeListener filterChangeListener) {
        this.dataConnector.addListener(filterChangeListener);
    }
    /**
     * Hook applied to each loaded value before it is held; it returns the value unchanged here.
     */
    protected DateTime toDisplayDateTime(DateTime dateTime) {
        return dateTime;
    }
    public void setAllowClearDate(boolean value) {
        this.allowClearDate = value;
    }
    public void setAllowFuture(boolean allowFuture) {
        this.allowFuture = allowFuture;
    }
    public void setAllowPast(boolean allowPast) {
        this.allowPast = allowPast;
    }
    public void setDateStr(String dateStr) {
        this.dateStr = dateStr;
    }
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.getEditText().setEnabled(enabled);
    }

    @Override
    public void setErrorText(String errorMessage) {
        PxTextInputLayout textInputLayout = this.getTextInputLayout();
        textInputLayout.setError(errorMessage);
        if (errorMessage == null) {
            textInputLayout.setErrorEnabled(false);
        }
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }
    @Override
    public void setPageFactory(PxBaseFragment pxBaseFragment) {
        this.dataConnector.setPageFactory(pxBaseFragment);
    }
    public void setShowYearSelectorFirst(boolean showYearSelectorFirst) {
        this.showYearSelectorFirst = showYearSelectorFirst;
    }
    @Override
    public void setSourceObject(Marker marker) {
        this.dataConnector.setSourceObject(marker);
    }
    @Override
    public void setSourceProperty(String sourceProperty) {
        this.dataConnector.setSourceProperty(sourceProperty);
    }
    //endregion Mutators

    //region Public Methods
    public boolean hasDateTime() {
        return !DateTime.isNullOrBlank(this.dateTimeToSave);
    }
    @Override
    public boolean isLocked() {

        String error = null;

        if (this.mandatory && !this.hasDateTime()) {
            error = this.getContext().getString(R.string.error_enter_a_value);
        }

        this.setErrorText(error);

        return StringUtils.isNullOrEmpty(error);
    }
    @Override
    public void loadChoiceFromSource() {
        this.dateTimeToSave = this.toDisplayDateTime((DateTime)this.dataConnector.loadData());
        if (!this.hasDateTime()) {
            this.dateStr = "";
        } else {
            this.dateStr = this.dateTimeToSave.toDisplayString();
        }
        this.getEditText().loadChoiceFromSource();
    }
    @Override
    public void pushChoiceToSource() {
        this.dataConnector.save(this.getDateTimeToSave());
    }
    @Override
    public void removeDataListener(FilterChangeListener filterChangeListener) {
        this.dataConnector.removeListener(filterChangeListener);
    }
    //endregion Public Methods

    //region Event Handlers
    protected void onDateChosen(int year, int month, int day) {
        if (this.isClearValue(month)) {
            this.dateTimeToSave = null;
        } else if (this.dateTimeToSave == null) {
            this.dateTimeToSave = this.createDateTime(year, month, day, 0, 0);
        } else {
            this.dateTimeToSave = this.createDateTime(year, month, day, this.dateTimeToSave.getHour(), this.dateTimeToSave.getMinute());
        }
        this.pushChoiceToSource();
        this.loadChoiceFromSource();
    }
    /**
     * Opens a 24-hour time dialog at the held time, or at the current time when none is held.
     */
    protected void showTimePicker() {
        DateTime dateTime = this.dateTimeToSave;
        int hour, minute;
        if (dateTime != null) {
            hour = dateTime.getHour();
            minute = dateTime.getMinute();
        } else {
            DateTime now = DateTime.now();
            hour = now.getHour();
            minute = now.getMinute();
        }
        this.timePickerDialog = new TimePickerDialog(this.getContext(), this, hour, minute, true);
        if (this.allowClearDate) {
            String clear = this.getContext().getString(R.string.pxdatetimeselector_clear);
            // The Clear button empties the value and writes null to the source, bypassing
            // onTimeSet.
            this.timePickerDialog.setButton(TimePickerDialog.BUTTON_NEUTRAL, clear, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dateTimeToSave = null;
                    pushChoiceToSource();
                    loadChoiceFromSource();
                }
            });
        }
        this.timePickerDialog.show();
        this.timePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clears the field only if the dismissed dialog is still the current one, because
                // a new dialog may already have replaced it, as when onTimeSet reopens the picker
                // after a rejected time.
                if (timePickerDialog == dialog) {
                    timePickerDialog = null;
                }
            }
        });
    }
    //endregion Event Handlers

    //region Overrides
    @Override
    public void onClick(View v) {
        // Taps are ignored while the view is disabled.
        if (this.isEnabled()) {
            this.showDatePicker();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The date is saved first; the time dialog follows only for a real date, not after a
        // clear.
        this.onDateChosen(year, month, dayOfMonth);
        if (!this.isClearValue(month)) {
            this.showTimePicker();
        }
    }
    @Override
    protected void onRestoreInstanceState(Parcelable state)
    {
        // Expects the Bundle built by onSaveInstanceState. It restores the held value and passes
        // the wrapped parent state to super. It then writes the value to the source, reloads the
        // display and reopens whichever dialogs were open with their saved state.
        Bundle bundle = (Bundle)state;
        this.dateTimeToSave = (DateTime)bundle.getSerializable("px.mw.android.date_time_selector.datetime");
        Parcelable superState = bundle.getParcelable("px.mw.android.date_time_selector.bundle");
        super.onRestoreInstanceState(superState);
        this.pushChoiceToSource();
        this.loadChoiceFromSource();
        Bundle datePickerBundle = bundle.getBundle("px.mw.android.date_time_selector.DatePicker");
        if (datePickerBundle != null) {
            this.showDatePicker();
            this.datePickerDialog.onRestoreInstanceState(datePickerBundle);
        }
        Bundle timePickerBundle = bundle.getBundle("px.mw.android.date_time_selector.TimePicker");
        if (timePickerBundle != null) {
            this.showTimePicker();
            this.timePickerDialog.onRestoreInstanceState(timePickerBundle);
        }
    }
    @Override
    protected Parcelable onSaveInstanceState()
    {
        // Wraps the parent state and the held value in a Bundle; a dialog's state is added only
        // while that dialog is showing.
        Bundle bundle = new Bundle();
        bundle.putParcelable("px.mw.android.date_time_selector.bundle", super.onSaveInstanceState());
        bundle.putSerializable("px.mw.android.date_time_selector.datetime", this.dateTimeToSave);
        if (this.datePickerDialog != null) {
            bundle.putBundle("px.mw.android.date_time_selector.DatePicker", this.datePickerDialog.onSaveInstanceState());
        }
        if (this.timePickerDialog != null) {
            bundle.putBundle("px.mw.android.date_time_selector.TimePicker", this.timePickerDialog.onSaveInstanceState());
        }
        return bundle;
    }
    @Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
        // The past and future check runs only when nothing is held, when the held value's type is
        // 2, or when the held date is today; times on other days are accepted as chosen.
        boolean isValidDateTime = true;
        if (this.dateTimeToSave == null || this.dateTimeToSave.getType() == 2 || this.dateTimeToSave.isToday()) {
            isValidDateTime = this.isValidDateTime(hour, minute);
        }
        if (!isValidDateTime) {
            // A rejected time reopens the dialog instead of saving anything.
            this.showTimePicker();
        } else {
            if (this.dateTimeToSave == null) {
                this.dateTimeToSave = this.createDateTime(0,0,0, hour, minute);
            } else {
                // Replaces the hour and minute and zeroes the seconds and milliseconds in place,
                // then saves and reloads.
                this.dateTimeToSave.setTime(hour, minute, 0, 0);
            }
            this.pushChoiceToSource();
            this.loadChoiceFromSource();
        }
    }
    //endregion Overrides
}
