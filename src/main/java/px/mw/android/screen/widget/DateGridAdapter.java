/*
 * Binds one page of day cells for CompactDateSelector. The selection and the available dates are
 * read from the owning selector on every bind, so when onFilterChanged calls notifyDataSetChanged,
 * every visible cell is redrawn with the latest state.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.HashSet;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.util.ViewUtils;

import app.clinical.DateTime;
import app.clinical.DataConnectComponent;
import app.clinical.FilterChangeListener;
import app.clinical.SmartList;

public class DateGridAdapter extends LayoutArrayAdapter<DateTime> implements FilterChangeListener {
    private CompactDateSelector dateSelector = null;

    public DateGridAdapter(Context context, SmartList<DateTime> dates, int layoutId, CompactDateSelector dateSelector) {
        super(context, dates, layoutId);
        this.dateSelector = dateSelector;
    }

    /**
     * Called through the selector's binder when the selection or the available dates change;
     * rebinding is enough because bindView reads both from the selector.
     */
    public void onFilterChanged(DataConnectComponent source) {
        this.notifyDataSetChanged();
    }

    @Override
    public void bindView(View view, int position) {
        int textColour;
        int backgroundColour;
        int color;
        // The selected cell is found by comparing each day with the selector's selection using
        // isSameDay; it is drawn in white on the accent background, while other cells use the
        // primary and black colours on a transparent background.
        DateTime selected = this.dateSelector.getSelectedDate();
        HashSet<DateTime> available = this.dateSelector.getAvailableDates();
        DateTime item = this.getItem(position);
        boolean isSelected = item.isSameDay(selected);
        if (isSelected) {
            textColour = R.color.white;
            backgroundColour = R.color.app_accent;
            color = R.color.white;
        } else {
            textColour = R.color.app_primary;
            backgroundColour = R.color.transparent;
            color = R.color.md_black_1000;
        }

        String day = item.getDayName();
        PxTextView titleView = (PxTextView)view.findViewById(R.id.pxcompactdateselector_item_text);
        titleView.setText(day);
        titleView.setTextColor(ContextCompat.getColor(this.getContext(), textColour));
        int date = item.getField(Calendar.DAY_OF_MONTH);
        PxTextView dateView = (PxTextView)view.findViewById(R.id.pxcompactdateselector_item_date);
        dateView.setText(String.valueOf(date));
        dateView.setTextColor(ContextCompat.getColor(this.getContext(), color));
        ViewUtils.setBackgroundTinted(view, backgroundColour);
        ImageView indicatorView = (PxImageView)view.findViewById(R.id.pxcompactdateselector_item_indicator);
        // A null set hides the indicator completely; otherwise the indicator is shown and tinted
        // with the light green resource when the day is in the set, and grey when it is not.
        if (available != null) {
            indicatorView.setVisibility(View.VISIBLE);
            boolean availableDate = available.contains(item);
            int highlightColor = availableDate ? R.color.md_light_green_600 : R.color.md_grey_600;
            ViewUtils.tintImage(indicatorView, highlightColor);
        } else {
            indicatorView.setVisibility(View.GONE);
        }

    }
}
