/*
 * Horizontal date picker that splits a run of dates into pages with as many columns as fit the
 * view's width and shows those pages in a ViewPager. Callers supply the dates with setDates or
 * setDateRange, and allDates must be set before the first layout with a non-zero width, because
 * that layout paginates it. The pager is rebuilt on every width change and then scrolled to the
 * page holding the selected date. While a page exists, its grid adapter is registered as a
 * listener, so a new selection reaches both outside listeners and every live page. The dates, the
 * column count and the selection are kept in saved instance state.
 */
package px.mw.android.screen.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.PxActivity;
import px.mw.android.screen.PxEntryFragment;
import px.mw.android.util.BundleStore;

import tpp.DateSet;
import tpp.EventDateTime;
import tpp.ItemList;
import tpp.Log;
import tpp.VaccSelectionListener;

public class PxCompactDateSelector extends LinearLayout implements ViewTreeObserver.OnGlobalLayoutListener,
        AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener {

    /**
     * Every date from the range start to its end inclusive; pages are consecutive slices of this
     * list.
     */
    private ItemList<EventDateTime> allDates = null;
    /**
     * Dates passed to setDates, handed to the grid adapter of each page.
     */
    private DateSet<EventDateTime> availableDates = null;
    /**
     * Dates per page; 0 until the first layout with a width sets it.
     */
    private int columns = 0;
    private EventDateTime selectedDate = null;
    /**
     * Receives the selected date through onDateChanged, including the grid adapters of pages that
     * currently exist.
     */
    private ItemList<VaccSelectionListener<EventDateTime>> listeners = new ItemList<VaccSelectionListener<EventDateTime>>();
    /**
     * Starts at 0, so a layout pass that still reports width 0 builds nothing.
     */
    private int lastWidth = 0;
    private PxTextView monthLabel = null;
    private ViewPager viewPager = null;
    private PagerAdapter pagerAdapter = null;

    public PxCompactDateSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        //inflate and execute the XML
        LayoutInflater.from(this.getContext()).inflate(R.layout.pxcompactdateselector, this);

        monthLabel = findViewById(R.id.pxcompactdateselector_month);
        viewPager = findViewById(R.id.pxcompactdateselector_viewpager);

        PxImageView next = findViewById(R.id.pxcompactdateselector_buttonnext);
        // Next scrolls forward and prev scrolls back; scrollPage ignores a move past either end.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollPage(false);
            }
        });

        PxImageView prev = findViewById(R.id.pxcompactdateselector_buttonprev);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollPage(true);
            }
        });

        // Pages are built in onGlobalLayout, once the view has a width to divide into columns.
        getViewTreeObserver().addOnGlobalLayoutListener(this);

    }

    @Override
    protected void onDetachedFromWindow() {
        viewPager.b(this);
        // Removes the global layout listener that onAttachedToWindow added.
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onGlobalLayout() {
        int currentWidth = getWidth();
        // Layout passes happen often; rebuilding only on a width change avoids recreating the
        // pages on every pass.
        if (currentWidth == lastWidth) {
            return;
        } 

        lastWidth = currentWidth;
        columns = getColumnsPerPage();
        ItemList<ItemList<EventDateTime>> pages = ItemList.paginate(allDates, columns);
        FragmentManager f = ((PxActivity) getContext()).getSupportFragmentManager();
        // A new adapter is made on each rebuild, and its pages take the selectedDate and
        // availableDates current at the time each page is created.
        pagerAdapter = new DatePagerAdapter(f, pages) {

            @Override
            public PxEntryFragment createFragment(Object dateWindow) {
                return createPage((ItemList<EventDateTime>) dateWindow);
            }

            public PxEntryFragment createPage(ItemList<EventDateTime> dateWindow) {
                DateGridAdapter dgadapter = new DateGridAdapter(getContext(), dateWindow, R.layout.pxcompactdateselector_item, selectedDate, availableDates);
                // Registering the grid adapter means pages that already exist hear about later
                // selection changes.
                addListener(dgadapter);
                return new DatePageFragment(columns, dgadapter, PxCompactDateSelector.this);
            }

            @Override
            public void a(ViewGroup container, int position, Object object) {
                // Drops this page's grid adapter from the listeners before the superclass handles
                // the page.
                DateGridAdapter adapter = (DateGridAdapter) ((DatePageFragment) object).getGridAdapter();
                removeListener(adapter);
                super.a(container, position, object);
            }

        };
        viewPager.setAdapter(pagerAdapter);
        // Scrolls back to the selected date after every rebuild; with no selection it goes to page
        // 0.
        scrollToDate(selectedDate);
        viewPager.b(this);
        viewPager.a(this);

    }

    /**
     * Integer division of the view width by the item width, with a floor of 1. For example, a
     * width of 250 px with 100 px items gives 2 columns, and a width of 80 px still gives 1.
     */
    private int getColumnsPerPage() {
        int idealWidth = getResources().getDimensionPixelSize(R.dimen.pxcompactdateselector_itemwidth);
        int output = getWidth() / idealWidth;
        if (output < 1) {
            return 1;
        } else {
            return output;
        }
    }
    /**
     * Keys for the saved instance state bundle.
     */
    private final String TAG_SUPER = "px.mw.android.PxCompactDateSelector.TAG_SUPER";
    private final String TAG_COLUMNS = "px.mw.android.PxCompactDateSelector.TAG_COLUMNS";
    private final String TAG_ALL_DATES = "px.mw.android.PxCompactDateSelector.TAG_ALL_DATES";
    private final String TAG_AVAILABLE_DATES = "px.mw.android.PxCompactDateSelector.TAG_AVAILABLE_DATES";
    private final String TAG_SELECTED_DATE = "px.mw.android.PxCompactDateSelector.TAG_SELECTED_DATE";

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The superclass state is nested so onRestoreInstanceState can pass it back as it was.
        bundle.putParcelable(TAG_SUPER, super.onSaveInstanceState());
        bundle.putInt(TAG_COLUMNS, columns);
        BundleStore.put(TAG_ALL_DATES, allDates, bundle);
        BundleStore.put(TAG_AVAILABLE_DATES, availableDates, bundle);
        BundleStore.put(TAG_SELECTED_DATE, selectedDate, bundle);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) // implicit null check
        {
            Bundle bundle = (Bundle) state;
            allDates = (ItemList<EventDateTime>) BundleStore.get(TAG_ALL_DATES, bundle);
            availableDates = (DateSet<EventDateTime>) BundleStore.get(TAG_AVAILABLE_DATES, bundle);
            selectedDate = (EventDateTime) BundleStore.get(TAG_SELECTED_DATE, bundle);
            columns = bundle.getInt(TAG_COLUMNS);
            // Only the nested superclass state goes to super; a state that is not a Bundle passes
            // through unchanged.
            state = bundle.getParcelable(TAG_SUPER);
        }
        super.onRestoreInstanceState(state);
    }

    public void setDateRange(EventDateTime startDate, EventDateTime endDate) {
        allDates = new ItemList<EventDateTime>();
        // Steps with addUnits(d, 1, 5), the same step onItemClick uses; if startDate is after
        // endDate, the list stays empty.
        for (EventDateTime d = startDate; d.isOnOrBefore(endDate); d = EventDateTime.addUnits(d, 1, 5)) {
            allDates.add(d);
        }
        // A selection inside the range is kept. A range set while nothing in it is selected picks
        // startDate and notifies listeners.
        if (selectedDate == null || !allDates.contains(selectedDate)) {
            selectedDate = startDate;
            notifyListeners();
        }
    }

    public void setDates(ItemList<EventDateTime> dates) {
        // Sorts the caller's list in place so its first and last entries bound the range. Every
        // date between them gets a column, but only the listed dates go into availableDates.
        dates.sort();
        availableDates = new DateSet<EventDateTime>(dates);
        setDateRange(dates.first(), dates.last());
    }

    @Override
    public void b_(int position) {
        updateMonthLabel(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    private void updateMonthLabel(int pageIndex) {
        String labelText = monthLabelFor(pageIndex);
        monthLabel.setText(labelText);
    }

    private String monthLabelFor(int pageIndex) {
        // Must paginate with the same columns as the pager so the index matches the page shown;
        // the label spans the page's first to last date.
        ItemList<ItemList<EventDateTime>> pages = ItemList.paginate(allDates, columns);
        ItemList<EventDateTime> week = pages.get(pageIndex);
        String output = EventDateTime.formatRange(week.first(), week.last());
        return output;
    }
    @Override
    public void b(int i) {
    }

    private void scrollToDate(EventDateTime date) {
        int pageIndex = pageForDate(date);
        viewPager.setCurrentItem(pageIndex);
        updateMonthLabel(pageIndex);
    }

    /**
     * Returns 0 for a null date, and -1 with a warning when the date falls on no page.
     */
    private int pageForDate(EventDateTime date) {
        if (date == null) {
            return 0;
        }
        ItemList<ItemList<EventDateTime>> pages = ItemList.paginate(allDates, columns);
        for (int i = 0; i < pages.size(); i++) {
            ItemList<EventDateTime> page = pages.get(i);
            if (page.contains(date)) {
                return i;
            }
        }
        Log.warn("Can't find page for date " + date.toDateString());
        return -1;
    }

    private void scrollPage(boolean backwards) {
        int pageIndex = viewPager.getCurrentItem();
        if (backwards) {
            pageIndex--;
        } else {
            pageIndex++;
        }
        // A move before page 0 or past the last page is ignored.
        if (pageIndex >= 0 && pageIndex < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(pageIndex);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int pageIndex = viewPager.getCurrentItem();
        EventDateTime firstDateInPage = dateOnPage(pageIndex);
        // Maps the grid position to a date by offsetting the page's first date with the range's
        // own step. For example, position 3 on a page starting at D gives addUnits(D, 3, 5).
        selectedDate = EventDateTime.addUnits(firstDateInPage, position, 5);
        notifyListeners();
    }

    private EventDateTime dateOnPage(int pageIndex) {
        return ItemList.paginate(allDates, columns).get(pageIndex).first();
    }

    public void addListener(VaccSelectionListener<EventDateTime> listener) {
        listeners.add(listener);
    }

    public void removeListener(VaccSelectionListener<EventDateTime> listener) {
        listeners.remove(listener);
    }

    public void notifyListeners() {
        // Sends the current selectedDate to each listener in the order they were added.
        for (int i = 0; i < listeners.size(); i++) {
            VaccSelectionListener<EventDateTime> listener = listeners.get(i);
            listener.onDateChanged(selectedDate);
        }
    }

    public EventDateTime getSelectedDate() {
        return selectedDate;
    }

}
