/*
 * Base for seek bar preferences whose value is read and stored by the subclass through
 * getProgressValue and saveProgressValue. When a row is bound, it finds the value label and seek
 * bar, registers itself as the bar's listener, and shows the value text with an optional unit
 * suffix. The label follows the thumb while dragging, but the value is saved only when the touch
 * ends.
 */
package px.mw.android.screen.prefs;

import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SeekBarPreference;

import px.mw.android.aihealth.patient.chnlive.production.R;

import tpp.ObjectUtils;

public abstract class PxAbstractAndroidSeekBarPreference extends SeekBarPreference
        implements SeekBar.OnSeekBarChangeListener, PxPreferenceCallback {

    /**
     * Optional unit, appended to the label after a space; when it is non-empty, the label width
     * switches to wrap content.
     */
    private String unit;
    /**
     * Set in onBindViewHolder; updateValueText writes to it, so it depends on a bind having
     * happened first.
     */
    private TextView valueLabel;

    protected PxAbstractAndroidSeekBarPreference() {
        super(null, null);
    }

    public abstract int getProgressValue();

    public abstract void saveProgressValue(int val);

    @Override
    public void refresh() {
        final int value = getProgressValue();
        j(value);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        valueLabel = (TextView) holder.findViewById(R.id.seekbar_value);

        if (!ObjectUtils.isEmpty(unit)) {
            valueLabel.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        SeekBar seekbar = (SeekBar) holder.findViewById(R.id.seekbar);
        // The preference itself becomes the bar's listener, replacing any listener set earlier on
        // that bar.
        seekbar.setOnSeekBarChangeListener(this);
        updateLabel();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int val, boolean fromUser) {
        // The label shows the raw progress plus b(), the same sum that onStopTrackingTouch saves,
        // so the label and the stored value agree.
        updateValueText(val + b());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Saving happens only on release, so storage is written once per drag rather than on every
        // step; j() is given the value before saveProgressValue stores it.
        final int val = seekBar.getProgress() + b();
        j(val);
        saveProgressValue(val);
    }

    private void updateLabel() {
        updateValueText(c());
    }

    private void updateValueText(int val) {
        String text = String.valueOf(val);
        if (!ObjectUtils.isEmpty(unit)) {
            text += " " + unit;
        }
        valueLabel.setText(text);
        valueLabel.invalidate();
    }

    @Override
    public Parcelable saveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void restoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

}
