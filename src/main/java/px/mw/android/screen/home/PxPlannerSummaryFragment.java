/*
 * Shows today's planner summary: the date, the done and total counts, the next due item for visits
 * and for appointments, and a list of the day's events. refreshSummary rebuilds all of it from
 * PlannerEvents during setup and on every event bus notification. Pull-to-refresh and the refresh
 * action both ask PlannerEvents for new data. Redrawing happens through onDataChanged, not in
 * onRefresh itself.
 */
package px.mw.android.screen.home;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.screen.BaseFragment;

import tpp.ActionListener;
import tpp.Analytics;
import tpp.Appointment;
import tpp.DataEvent;
import tpp.DataSource;
import tpp.EventBus;
import tpp.EventDateTime;
import tpp.EventListener;
import tpp.ItemList;
import tpp.ObjectUtils;
import tpp.PlannerEvents;
import tpp.Visit;

public class PxPlannerSummaryFragment
    extends BaseFragment
    implements 
        SwipeRefreshLayout.OnRefreshListener,
        ActionListener,
        DataSource,
        EventListener
{
    @Override
    public void setupState( Bundle savedInstanceState )
    {
        // Draws the summary during setup instead of waiting for the first bus event.
        refreshSummary();
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.pxplannersummaryfragment;
    }

    @Override
    public boolean hasBackButton()
    {
        return true;
    }

    @Override
    public void registerListeners()
    {
        // Listens for event types 33 and 1, the same codes later passed to filterByType;
        // unregisterListeners removes both.
        EventBus.getInstance().addListener(this, 33);
        EventBus.getInstance().addListener(this, 1);

        // The fragment's root view must be the SwipeRefreshLayout, or this cast throws.
        SwipeRefreshLayout v = (SwipeRefreshLayout)getView();
        v.setOnRefreshListener(this);
    }

    @Override
    public void unregisterListeners()
    {
        EventBus.getInstance().removeListener(this, 33);
        EventBus.getInstance().removeListener(this, 1);
    }

    private void refreshSummary()
    {
        PxTextView dateText = (PxTextView)findView(
            R.id.pxplannersummaryfragment_date_today);
        // One timestamp feeds both the date label and the event query, so the two agree.
        EventDateTime now = EventDateTime.now();
        dateText.setText(EventDateTime.format(
            now, 
            1));
        // All events are fetched once and then split in memory by type.
        ItemList<PlannerEvents> plannerEvents = PlannerEvents.getEvents(
            "All",
            now );

        View visitsEventPanel = 
            findView(R.id.pxplannersummaryfragment_visits_event_panel);
        // Type 1 events fill the visits panel and type 33 events fill the appointments panel. Both
        // panels reuse the same child ids, which are looked up inside each panel.
        ItemList<PlannerEvents> visitsEvents = PlannerEvents.filterByType(
            plannerEvents,
            1);

        View appssEventPanel =
            findView(R.id.pxplannersummaryfragment_appts_event_panel);
        ItemList<PlannerEvents> apptsEvents = PlannerEvents.filterByType(
            plannerEvents, 
            33);
        
        updateCounts(visitsEventPanel, visitsEvents);
        updateCounts(appssEventPanel, apptsEvents);

        updateNextVisit(visitsEventPanel, visitsEvents);
        updateNextAppointment(appssEventPanel, apptsEvents);

        ItemList<PlannerEvents> events = PlannerEvents.getDisplayEvents(plannerEvents);

        ListView eventList = 
            (ListView)findView(R.id.pxplannersummaryfragment_event_list);
        PxTextView ghostText =
            (PxTextView)findView(R.id.pxplannersummaryfragment_ghost_text);
        // ghostText is shown in place of the list whenever the adapter has no items.
        eventList.setEmptyView(ghostText);

        // Each refresh sets a new adapter, replacing the earlier one.
        PlannerEventAdapter adapter = new PlannerEventAdapter(
            getPxActivity(),
            events,
            R.layout.pxplannersummaryfragment_eventpanel);
        eventList.setAdapter(adapter);
    }

    private void updateCounts( 
        View eventPanel, 
        ItemList<PlannerEvents> events )
    {
        PxTextView doneCountView =
            (PxTextView)eventPanel.findViewById(R.id.pxplannersummaryfragment_eventpanelcount_donecount);
        PxTextView totalCountView =
            (PxTextView)eventPanel.findViewById(R.id.pxplannersummaryfragment_eventpanelcount_totalcount);
        // For example, 5 visits of which 2 are done show a total of 5 and a done count of 2.
        int total = events.size();
        int done = PlannerEvents.countDone(events);
        totalCountView.setText(String.valueOf(total));
        doneCountView.setText(String.valueOf(done));
    }

    private void updateNextVisit(
        View visitsEventPanel,
        ItemList<PlannerEvents> visitsEvents )
    {
        PxTextView eventPanelCountSummaryLabel = 
            (PxTextView)visitsEventPanel.findViewById(
                R.id.pxplannersummaryfragment_eventpanelcount_summarylabel);
        // The cast assumes that getNext with type 1 returns either a Visit or null.
        Visit nextVisit = (Visit)PlannerEvents.getNext(
            1,
            visitsEvents);
        if (null != nextVisit)
        {
            eventPanelCountSummaryLabel.setText(
                getString(
                    R.string.pxplannersummaryfragment_next_visit_in,
                    PlannerEvents.getTimeUntil(nextVisit)));
        }
        else
        {
            // A null result shows the no-visits-today text.
            eventPanelCountSummaryLabel.setText(R.string.pxplannersummaryfragment_no_visits_today);
        }
    }

    private void updateNextAppointment(
        View apptsEventPanel,
        ItemList<PlannerEvents> apptsEvents )
    {
        PxTextView eventPanelCountSummaryLabel = 
            (PxTextView)apptsEventPanel.findViewById(
                R.id.pxplannersummaryfragment_eventpanelcount_summarylabel);
        Appointment nextAppointment = (Appointment)PlannerEvents.getNext(
            33,
            apptsEvents);
        if (null != nextAppointment)
        {
            String dateAndTime = PlannerEvents.getTimeUntil(nextAppointment);
            String text = getString(
                R.string.pxplannersummaryfragment_next_appointment_in,
                dateAndTime);

            String rotaName = nextAppointment.getRotaName();
            // The rota variant replaces the plain text rather than extending it, and it is used
            // only when the rota name is not empty.
            if (! ObjectUtils.isEmpty(rotaName))
            {
                text = getString(
                    R.string.pxplannersummaryfragment_next_appointment_in_with_rota,
                    dateAndTime,
                    rotaName);
            }

            eventPanelCountSummaryLabel.setText(text);
        }
        else
        {
            eventPanelCountSummaryLabel.setText(R.string.pxplannersummaryfragment_no_appointments_today);
        }
    }

    @Override
    public void onDataChanged(ItemList<? extends DataEvent> data)
    {
        refreshSummary();
    }

    @Override
    public void onActionCommand(String actionCommand)
    {
        // Compares against the localized label, so the command string must come from the same
        // resource.
        if (actionCommand.equals(getString(R.string.pxplannersummaryfragment_refresh)))
        {
            onRefresh();
        }
        else
        {
            Analytics.logError("Unexpected actionCommand " + actionCommand);
        }
    }

    @Override
    public void onRefresh()
    {
        // The spinner is cleared right away rather than when data arrives; new data redraws the
        // screen through onDataChanged.
        PlannerEvents.requestRefresh();
        SwipeRefreshLayout v = (SwipeRefreshLayout)getView();
        v.setRefreshing(false);
    }
}
