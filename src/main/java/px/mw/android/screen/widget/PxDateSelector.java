/*
 * Date-only form of PxDateTimeSelector. It returns date type 1 and forwards each DatePicker
 * selection to onDateChosen.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

@SuppressWarnings("unused")
public class PxDateSelector extends PxDateTimeSelector {
	@Override
	protected byte getDateType() {
		return 1;
	}

	public PxDateSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PxDateSelector(Context context, boolean trial) {
		super(context, trial);
	}

	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {
		// The month arrives from DatePicker zero-based (January is 0) and is passed on unchanged.
		onDateChosen(year, month, day);
	}
}
