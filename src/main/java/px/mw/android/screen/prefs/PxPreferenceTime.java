package px.mw.android.screen.prefs;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import tpp.Setting;
import tpp.EventDateTime;

/**
 * PxPreference that shows a time picker and saves the chosen time as a setting.
 */
public class PxPreferenceTime extends PxAbstractAndroidClickablePreference implements TimePickerDialog.OnTimeSetListener {
	private long settingId;
	

    @Override
    protected void onClick() {
    	// Opens the picker on the stored time, or on the current time while nothing is stored yet.
    	// The final true selects the 24-hour clock.
    	EventDateTime t = getTime();
        TimePickerDialog d = new TimePickerDialog(getContext(), this, t.getHour(), t.getMinute(), true);
        d.show();
    }


	@Override
    public void onTimeSet(TimePicker view, int hour, int minute) {
		EventDateTime t = EventDateTime.of(hour, minute);
		Setting.store(settingId, t);
		// The summary is refreshed after storing so that it reads back the value just saved.
		refreshSummary();
    }

    
    
	/** 
	 * Refresh the value summary to show the stored time
	 */
	protected void refreshSummary() {
		setSummaryText(formatTime());
	}
	
	
	/**
	 * @return the desired time (now if this is the first time the user has seen this preference)
	 */
	protected EventDateTime getTime() {
		return Setting.load(settingId, EventDateTime.now());	
	}
	
	/** The current setting in text format */
	protected String formatTime() {
		return getTime().toTimeString();
	}

	protected PxPreferenceTime() {
		super(null, 0);
	}
}
