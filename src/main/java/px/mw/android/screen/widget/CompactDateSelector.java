/*
 * Shows a range of days as a paged strip of tappable day cells and stores the tapped day through a
 * SourcePropertyBinder. setDateRange fills allDates with one entry per day, and updatePages cuts
 * that list into pages of `columns` days sized to the current width. The ViewPager turns each page
 * into a GridPageFragment backed by its own DateGridAdapter, and each of those adapters is
 * registered as a data listener on the binder. onAttachedToWindow must run before updatePages does
 * anything, because it creates the adapter, pager and buttons. A width change seen in
 * onGlobalLayout causes a repage, and the dates, selection and column count are kept across
 * instance-state save and restore.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.Calendar;
import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseActivity;
import px.mw.android.screen.PxBaseFragment;
import android.screen.arch.ViewUtils;
import px.mw.android.util.AppContextHelper;

import app.clinical.DateTime;
import app.clinical.DateRangePicker;
import app.clinical.FilterChangeListener;
import app.clinical.SmartList;
import app.clinical.Logger;
import app.clinical.Marker;
import app.clinical.ExtendedHashSet;
import app.clinical.SourcePropertyBinder;
import app.clinical.ThreadUtils;

public class CompactDateSelector extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener, DateRangePicker {
    /**
     * Loads and saves the selected date against the bound source property and holds the
     * FilterChangeListeners, including one DateGridAdapter per created page.
     */
    private final SourcePropertyBinder dataConnectAdapter = new SourcePropertyBinder(this);
    /**
     * Consecutive days, start inclusive and end exclusive; onItemClick maps a cell position to a
     * date by adding days to a page's first date, so gaps here would give wrong dates.
     */
    private SmartList<DateTime> allDates = new SmartList<>();
    /**
     * Read by each DateGridAdapter at bind time to colour the cell indicator.
     */
    private ExtendedHashSet<DateTime> availableDates = new ExtendedHashSet<>();
    /**
     * Days per page; stays 0 until updatePages runs with an adapter, and is saved with the
     * instance state.
     */
    private int columns = 0;
    private DateTime selectedDate = null;
    /**
     * Width at the last repaging; it starts at 0, so the first layout with a real width triggers
     * paging.
     */
    private int lastWidth = 0;
    private PxTextView titleView = null;
    private ViewPager pager = null;
    private FragmentPageAdapter adapter = null;
    private ConstraintLayout dateContainer = null;
    private PxImageView prevButton = null;
    private PxImageView nextButton = null;

    public CompactDateSelector(@NonNull Context context) {
        super(context);
    }

    /**
     * Scales the item dimension by the user's font scale and truncates, e.g. 48px at fontScale 1.3
     * gives 62.
     */
    private int getColumnWidth() {
        return (int) ((float) this.getResources().getDimensionPixelSize(R.dimen.pxcompactdateselector_itemwidth) * this.getResources().getConfiguration().fontScale);
    }

    /**
     * Counts the whole columns that fit, never fewer than 1: a 400px width with 62px columns gives
     * 6, and a width of 0 before layout gives 1.
     */
    private int getColumnsPerPage() {
        int width = this.getColumnWidth();
        return Math.max(this.getWidth() / width, 1);
    }

    /**
     * Rebuilds the same batches updatePages made and returns the first page holding the date;
     * null, or a date on no page, falls back to page 0. Example: 10 days in 4 columns gives pages
     * of 4, 4 and 2 days, so the seventh day is on page 1.
     */
    private int findPageIndex(DateTime date) {
        if (date == null) {
            return 0;
        }

        SmartList<SmartList<DateTime>> pages = SmartList.batches(this.allDates, this.columns);

        for (int i = 0; i < pages.size(); ++i) {
            if (pages.get(i).contains(date)) {
                return i;
            }
        }
        Logger.logWarning("Can't find page for date " + date.getDisplayText());
        return 0;
    }

    /**
     * The page's first day is the base that onItemClick adds the tapped position to.
     */
    private DateTime getPageDate(int pageIndex) {
        SmartList<DateTime> page = SmartList.batches(this.allDates, this.columns).get(pageIndex);

        return page.first();
    }

    /**
     * The range runs from the page's first day to its last, so a short final page shows a shorter
     * range.
     */
    private String getPageTitle(int pageIndex) {
        SmartList<DateTime> page = SmartList.batches(this.allDates, this.columns).get(pageIndex);
        DateTime start = page.first();
        DateTime end = page.peekLast();

        return DateTime.formatRange(start, end);
    }

    private void updatePages() {
        if (this.adapter != null) {
            // With fewer days than fit, the column count drops to the number of days, e.g. 3 days
            // on a 6-column width gives 3 columns, so the row has no empty cells.
            this.columns = this.getColumnsPerPage();
            if (this.allDates.size() < this.columns) {
                this.columns = this.allDates.size();
            }

            // Centre the visible columns and navigation buttons within the container
            var navWidth = this.columns * this.getColumnWidth() + this.prevButton.getMeasuredWidth() + this.nextButton.getMeasuredWidth();
            // The leftover width is split evenly as left and right padding: a 420px container,
            // three 62px columns and two 40px buttons leave 134px, which gives 67px on each side.
            var extraWidth = this.dateContainer.getMeasuredWidth() - navWidth;
            this.dateContainer.setPadding(extraWidth / 2, dateContainer.getPaddingTop(), extraWidth / 2, dateContainer.getPaddingBottom());
            // The batches are made here on the calling thread and captured by the runnable, so the
            // pages match the column count just computed.
            SmartList<SmartList<DateTime>> dates = SmartList.batches(this.allDates, this.columns);
            ThreadUtils.executeInBackground(new Runnable() {
                @Override
                public void run() {
                    // The new pages are set before showDate, so that findPageIndex and the pager
                    // work on the same batches.
                    CompactDateSelector.this.adapter.setItems(dates);
                    CompactDateSelector.this.showDate(CompactDateSelector.this.selectedDate);
                    // The previous and next buttons are shown only when there is more than one
                    // page.
                    boolean hasMulti = dates.size() > 1;
                    prevButton.setVisible(hasMulti);
                    nextButton.setVisible(hasMulti);
                }
            });
        }
    }

    /**
     * Moves one page back or forward; a move past the first or last page is ignored rather than
     * wrapping.
     */
    private void turnPage(boolean back) {
        int index = this.pager.getCurrentItem();
        if (back) {
            --index;
        } else {
            ++index;
        }

        if (index >= 0 && index < this.adapter.getCount()) {
            this.pager.setCurrentItem(index);
        }
    }

    /**
     * Sets the title directly instead of waiting for onPageSelected, so it is correct even when
     * the pager stays on the page it already shows.
     */
    private void showDate(DateTime target) {
        int page = this.findPageIndex(target);
        this.pager.setCurrentItem(page);
        this.setTitleForPage(page);
    }

    private void setTitleForPage(int position) {
        String pageTitle = this.getPageTitle(position);
        this.titleView.setText(pageTitle);
    }

    /**
     * Replaces the selection with the bound value without repaging or redrawing the cells.
     */
    public void loadChoiceFromSource() {
        selectedDate = (DateTime) this.dataConnectAdapter.loadData();
    }

    /**
     * Adds one entry per day from `from` up to but not including `to`; when `from` is not before
     * `to` the list stays empty. A selection outside the new range, or a null one, is replaced by
     * the first day and saved back to the source before repaging.
     */
    public void setDateRange(DateTime from, DateTime to) {
        this.allDates = new SmartList();

        while(from.isBefore(to)) {
            this.allDates.add(from);
            from = DateTime.add(from, 1, Calendar.DATE);
        }

        if (!this.allDates.contains(this.selectedDate)) {
            this.selectedDate = this.allDates.first();
            this.pushChoiceToSource();
        }

        this.updatePages();
    }

    public void removeDataListener(FilterChangeListener listener) {
        this.dataConnectAdapter.removeListener(listener);
    }

    public ExtendedHashSet<DateTime> getAvailableDates() {
        return this.availableDates;
    }

    public SourcePropertyBinder getDataConnectAdapter() {
        return this.dataConnectAdapter;
    }

    public boolean getPxEnabled() {
        return ViewUtils.isViewEnabled(this);
    }

    public DateTime getSelectedDate() {
        return this.selectedDate;
    }

    public Marker getSourceObject() {
        return this.dataConnectAdapter.getSourceObject();
    }

    public String getSourceProperty() {
        return this.dataConnectAdapter.getSourceProperty();
    }

    public boolean getVisible() {
        return ViewUtils.isVisible(this);
    }

    public void addDataListener(FilterChangeListener listener) {
        this.dataConnectAdapter.addListener(listener);
    }

    /**
     * Inflates the layout and wires the buttons, pager and layout listener on each attach. The
     * context must be a BaseActivity, because its support FragmentManager hosts the pages.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LayoutInflater.from(this.getContext()).inflate(R.layout.pxcompactdateselector, this);
        this.dateContainer = (ConstraintLayout) this.findViewById(R.id.pxcompactdateselector);
        this.titleView = (PxTextView) this.findViewById(R.id.pxcompactdateselector_month);
        this.pager = (ViewPager) this.findViewById(R.id.pxcompactdateselector_viewpager);
        this.nextButton = (PxImageView) this.findViewById(R.id.pxcompactdateselector_buttonnext);
        this.nextButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                CompactDateSelector.this.turnPage(false);
            }
        });

        this.prevButton = (PxImageView) this.findViewById(R.id.pxcompactdateselector_buttonprev);

        this.prevButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                CompactDateSelector.this.turnPage(true);
            }
        });

        FragmentManager fm = ((BaseActivity) this.getContext()).getSupportFragmentManager();
        // Each page gets its own DateGridAdapter, registered as a binder listener so it redraws
        // when the selection or the available dates change; destroyItem unregisters it before the
        // fragment is torn down.
        this.adapter = new FragmentPageAdapter<SmartList<DateTime>>(fm, new SmartList<>()) {
            public PxBaseFragment createFragment(SmartList<DateTime> items) {
                DateGridAdapter pageAdapter = new DateGridAdapter(CompactDateSelector.this.getContext(), items, R.layout.pxcompactdateselector_item, CompactDateSelector.this);
                CompactDateSelector.this.addDataListener(pageAdapter);
                // The page grid takes the column count in effect when the fragment is created.
                return new GridPageFragment(CompactDateSelector.this.columns, pageAdapter, CompactDateSelector.this);
            }

            public void destroyItem(ViewGroup container, int position, Object object) {
                DateGridAdapter pageAdapter = (DateGridAdapter) ((GridPageFragment) object).getPageAdapter();
                CompactDateSelector.this.removeDataListener(pageAdapter);
                super.destroyItem(container, position, object);
            }

            // POSITION_NONE, so pages are rebuilt whenever the data set changes
            public int getItemPosition(@NonNull Object object) {
                return -2;
            }
        };
        this.pager.setAdapter(this.adapter);
        this.pager.addOnPageChangeListener(this);
        // Width changes reach updatePages through onGlobalLayout.
        this.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    protected void onDetachedFromWindow() {
        // Removes the listeners that onAttachedToWindow added.
        this.pager.removeOnPageChangeListener(this);
        this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Layout passes happen often, so paging is redone only when the width has actually changed.
     */
    public void onGlobalLayout() {
        if (this.lastWidth != this.getWidth()) {
            this.updatePages();
            this.lastWidth = this.getWidth();
        }

    }

    /**
     * Taps on disabled cells are ignored. Otherwise the date is the current page's first day plus
     * the cell position, e.g. a page starting on the 10th with position 2 gives the 12th, and it
     * is saved through the binder.
     */
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        if (!PxButton.isViewDisabled(view)) {
            this.selectedDate = DateTime.add(this.getPageDate(this.pager.getCurrentItem()), position, Calendar.DATE);
            this.pushChoiceToSource();
        }
    }

    public void onPageScrollStateChanged(int state) {
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Keeps the title in step with swiping between pages.
     */
    public void onPageSelected(int position) {
        this.setTitleForPage(position);
    }

    /**
     * Reads back what onSaveInstanceState stored under the same keys and unwraps the parent's
     * state for super; a state that is not a Bundle goes to super unchanged.
     */
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle savedState = (Bundle)state;
            this.allDates = (SmartList)AppContextHelper.getBundleValue("px.mw.android.PxCompactDateSelector.TAG_ALL_DATES", savedState);
            this.availableDates = (ExtendedHashSet)AppContextHelper.getBundleValue("px.mw.android.PxCompactDateSelector.TAG_AVAILABLE_DATES", savedState);
            this.selectedDate = (DateTime)AppContextHelper.getBundleValue("px.mw.android.PxCompactDateSelector.TAG_SELECTED_DATE", savedState);
            this.columns = savedState.getInt("px.mw.android.PxCompactDateSelector.TAG_COLUMNS");
            state = savedState.getParcelable("px.mw.android.PxCompactDateSelector.TAG_SUPER");
        }

        super.onRestoreInstanceState(state);
    }

    /**
     * Wraps the parent's state in a Bundle together with the column count, all days, the available
     * days and the selection.
     */
    public Parcelable onSaveInstanceState() {
        Bundle savedState = new Bundle();
        savedState.putParcelable("px.mw.android.PxCompactDateSelector.TAG_SUPER", super.onSaveInstanceState());
        savedState.putInt("px.mw.android.PxCompactDateSelector.TAG_COLUMNS", this.columns);
        AppContextHelper.putObjectInBundle("px.mw.android.PxCompactDateSelector.TAG_ALL_DATES", this.allDates, savedState);
        AppContextHelper.putObjectInBundle("px.mw.android.PxCompactDateSelector.TAG_AVAILABLE_DATES", this.availableDates, savedState);
        AppContextHelper.putObjectInBundle("px.mw.android.PxCompactDateSelector.TAG_SELECTED_DATE", this.selectedDate, savedState);
        return savedState;
    }

    /**
     * Replaces the set and notifies the binder listeners, so the page adapters rebind and recolour
     * their indicators.
     */
    public void setAvailableDates(ExtendedHashSet<DateTime> availableDates) {
        this.availableDates = availableDates;
        this.dataConnectAdapter.notifyListeners();
    }

    public void setPxEnabled(boolean enabled) {
        ViewUtils.setEnabledRecursive(this, enabled);
    }

    public void setSourceObject(Marker source) {
        this.dataConnectAdapter.setSourceObject(source);
    }

    public void setSourceProperty(String property) {
        this.dataConnectAdapter.setSourceProperty(property);
    }

    public void setVisible(boolean value) {
        ViewUtils.applyVisibility(this, value);
    }

    /**
     * Writes the current selection, possibly null, to the bound source property.
     */
    public void pushChoiceToSource() {
        this.dataConnectAdapter.save(this.selectedDate);
    }

    public short getComponentType() {
        return 5;
    }

    public boolean getDataSaved() {
        return true;
    }
}
