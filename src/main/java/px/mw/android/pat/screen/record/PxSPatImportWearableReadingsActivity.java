/*
 * Lets the patient import readings from the Google Fit history into their record. On the first
 * start an empty list is shown and a polling fragment is attached, asking for every fitness data
 * type since the last sync date kept as the date value of feature flag 23. Its result arrives
 * through onResult and is turned into WearableReading rows, one per data point whose type maps to
 * a code with a number validator of matching units; the rows are sorted, reversed and shown. The
 * menu saves the selected rows for the current task, then moves the stored last sync date to the
 * latest polled date. Swipe-to-refresh polls again, and the poll result and rows survive
 * recreation through BundleStore.
 */
package px.mw.android.pat.screen.record;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.data.Value;

import java.util.concurrent.TimeUnit;

import px.and.utils.views.PxTextView;
import px.mw.android.aihealth.patient.chnlive.production.R;
import px.mw.android.pat.screen.PxSPatBaseActivity;
import px.mw.android.screen.PxActivity;
import px.mw.android.screen.widget.PxRecyclerView;
import px.mw.android.util.BundleStore;

import tpp.ClinicalEntry;
import tpp.WearableReading;
import tpp.TaskType;
import tpp.FeatureFlag;
import tpp.NumberValidator;
import tpp.RecordManager;
import tpp.DateDefaults;
import tpp.FeatureFlags;
import tpp.EventDateTime;
import tpp.ItemMap;
import tpp.Log;
import tpp.ItemList;
import tpp.AttrReader;

public class PxSPatImportWearableReadingsActivity extends PxSPatBaseActivity implements SwipeRefreshLayout.OnRefreshListener
{
    /**
     * Latest poll result; loadReadings converts it, and importSelected takes its latest date as
     * the new last sync date.
     */
    private FitnessPollResult m_aPendingPollResult = null;
    /**
     * Null until showReadings first runs; onStart uses null to decide that a poll is needed.
     */
    private ReadingsAdapter m_aAdapter = null;

    @Override
    public int getLayoutResourceId()
    {
        return R.layout.pxrecyclerview;
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState)
    {
        // Restored rows are shown here, which also creates the adapter, so onStart will not poll
        // again after recreation.
        restoreState(savedInstanceState);
        
        PxRecyclerView aRecyclerView = findView(R.id.pxrecyclerview_recyclerview);
        PxTextView aEmptyView = findView(R.id.pxrecyclerview_ghosttext);
        aEmptyView.setText(R.string.no_data_message);
        aRecyclerView.setEmptyView(aEmptyView);
        aRecyclerView.initialise();
        
        SwipeRefreshLayout aRefreshLayout = findView(R.id.pxswiperefreshlayout);
        aRefreshLayout.setOnRefreshListener(this);
        
        m_aPendingPollResult = (FitnessPollResult) BundleStore.get(PENDING_POLL_RESULT, savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Each value is stored only when present; on restore a missing key means nothing to show
        // or convert.
        if (m_aPendingPollResult != null)
        {
            BundleStore.put(PENDING_POLL_RESULT, m_aPendingPollResult, outState);
        }
        if (m_aAdapter != null)
        {
            BundleStore.put(ACTIVITY_READINGS, m_aAdapter.getItems(), outState);
        }
    }

    private void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState == null)
        {
            return;
        }
        
        ItemList<WearableReading> aReadings = (ItemList<WearableReading>) BundleStore.get(ACTIVITY_READINGS, savedInstanceState);
        if (aReadings != null)
        {
            showReadings(aReadings);
        }
    }

    private void loadReadings()
    {
        FitnessPollResult aResult = m_aPendingPollResult;
        // Without a poll result there is nothing to convert, so the error toast is shown and the
        // screen closes.
        if (aResult == null)
        {
            AttrReader.showToastWithLength(R.string.error_importing, Toast.LENGTH_LONG);
            finish();
            return;
        }
        
        ItemMap<FitnessDataType, ItemList<DataPoint>> aDataByDataType = aResult.getDataByType();
        
        ItemList<WearableReading> aReadings = buildReadings(aDataByDataType);
        
        // Sorting and then reversing lists rows in the opposite of WearableReading's natural
        // order, e.g. natural order A, B, C is shown as C, B, A.
        aReadings.sort();
        aReadings.reverse();
        
        showReadings(aReadings);
    }

    private void showReadings(ItemList<WearableReading> aReadings)
    {
        // Only copy selection state if we're reloading the same data
        if (m_aAdapter != null)
        {
            ItemList<WearableReading> aOldReadings = m_aAdapter.getItems();
            int iReadingCount = aReadings.size();
            for (int iIndex = 0; iIndex < iReadingCount; iIndex++)
            {
                WearableReading aReading = aReadings.get(iIndex);
                int iIndexInOldReadings = aOldReadings.indexOf(aReading);
                if (iIndexInOldReadings > -1)
                {
                    boolean bSelectedState = aOldReadings.get(iIndexInOldReadings).isSelected();
                    aReading.setSelected(bSelectedState);
                }
            }
        }
        
        PxRecyclerView aRecyclerView = findView(R.id.pxrecyclerview_recyclerview);
        // A fresh adapter is created each time, replacing the old one rather than updating it.
        m_aAdapter = new ReadingsAdapter(this, aReadings);
        aRecyclerView.setAdapter(m_aAdapter);
    }

    public static ItemList<WearableReading> buildReadings(ItemMap<FitnessDataType, ItemList<DataPoint>> aDataByDataType)
    {
        ItemList<WearableReading> aReadings = new ItemList<WearableReading>();
        
        // Each data type key adds its readings in turn; types with no mapping add none, and empty
        // readings are removed at the end.
        ItemList<FitnessDataType> aDataTypes = ItemList.keysOf(aDataByDataType);
        int iDataTypeCount = aDataTypes.size();
        for (int iIndex = 0; iIndex < iDataTypeCount; iIndex++)
        {
            FitnessDataType eFitnessDataType = aDataTypes.get(iIndex);
            ItemList<DataPoint> aDataPoints = aDataByDataType.get(eFitnessDataType);
            
            addReadings(aReadings, eFitnessDataType, aDataPoints);
        }
        
        removeEmptyReadings(aReadings);
            
        return aReadings;
    }

    private static void removeEmptyReadings(ItemList<WearableReading> aReadings)
    {
        // Remove blank readings so they are not imported
        for (int iPass = aReadings.size() - 1; iPass >= 0; iPass--)
        {
            if (aReadings.get(iPass).isEmpty())
            {
                aReadings.remove(iPass);
            }
        }
    }

    private static void addReadings(ItemList<WearableReading> aBigReadingList, FitnessDataType eFitnessDataType, ItemList<DataPoint> aDataPoints)
    {
        // Three checks run in order: a code mapping, a number validator for that code, and
        // matching units; failing any one skips every data point of this type.
        String sCode = eFitnessDataType.getCode();
        
        if (sCode == null)
        {
            Log.debug("Can't import readings because there is no code mapping for data type " + eFitnessDataType);
            return;
        }
        
        NumberValidator aNumberValidator = NumberValidator.forCode(sCode);
        if (aNumberValidator == null)
        {
            Log.debug("Missing number validator for code " + sCode);
            return;
        }                        

        if (!unitsMatch(eFitnessDataType, aNumberValidator))
        {
            return;
        }
                        
        Field fField = eFitnessDataType.getField();
        
        // Prepared once per data type, before any reading that shares this validator is built.
        aNumberValidator.prepare();

        int iDataPointCount = aDataPoints.size();
        for (int iIndex = 0; iIndex < iDataPointCount; iIndex++)
        {
            DataPoint aDataPoint = aDataPoints.get(iIndex);
            
            // The reading's date comes from the point's timestamp; the start and end times are
            // only logged.
            long iMillis = aDataPoint.getTimestamp(TimeUnit.MILLISECONDS);
            Value aValue = aDataPoint.getValue(fField);
            EventDateTime aDate = EventDateTime.fromMillis(iMillis);
            
            EventDateTime aStartTime = EventDateTime.fromMillis(aDataPoint.getStartTime(TimeUnit.MILLISECONDS));
            EventDateTime aEndTime = EventDateTime.fromMillis(aDataPoint.getEndTime(TimeUnit.MILLISECONDS));
            
            Log.debug("Data points from: " + aStartTime + " to: " + aEndTime);

            float fResult;
            int iFormat = aValue.getFormat();
            
            // Float and int32 values are accepted, ints converted to float; any other format skips
            // just that point, not the whole type.
            if (iFormat == Field.FORMAT_FLOAT)
            {
                fResult = aValue.asFloat();
            }
            else if (iFormat == Field.FORMAT_INT32)
            {
                fResult = aValue.asInt();
            }
            else
            {
                Log.error("Unhandled format " + iFormat + " for dataType " + eFitnessDataType.getDataType());
                continue;
            }
            
            // For daily-total types the date is copied and its precision set to 1, and today's
            // value is left out.
            if (eFitnessDataType.isDailyTotal())
            {
                // Don't add readings for today
                aDate = EventDateTime.copyOf(aDate);
                aDate.setPrecision((byte) 1);

                if (aDate.isToday())
                {
                    DataType aDataType = eFitnessDataType.getDataType();
                    Log.debug("Ignoring reading of " + fResult + " on " + aDate + " for dataType " + aDataType + " because it's today's value.");
                    continue;
                }
            }
            else
            {
                // On other readings we set the time to the start of the day.
                aDate.clearTime();
            }

            aBigReadingList.add(new WearableReading(aDate, fResult, aNumberValidator));
        }
    }

    private static boolean unitsMatch(FitnessDataType eFitnessDataType, NumberValidator aNumberValidator)
    {
        ItemList<String> aUnits = eFitnessDataType.getUnits();
        String sUnits = aNumberValidator.getUnits();
        // Units match when the validator's unit string appears in the type's list, e.g. list [kg,
        // g] with validator "kg" matches; a mismatch is logged and the type is skipped.
        boolean bMatch = aUnits.contains(sUnits);
        if (!bMatch)
        {
            Log.error("Units mismatch for " + eFitnessDataType.getCode() + ", unitsForDataType=" + aUnits + ", unitsFromNumberValidator=" + sUnits);
        }
        return bMatch;
    }

    public static void startPolling(PxActivity aActivity)
    {
        FeatureFlag aFeatureFlag = FeatureFlags.find(23L);
        EventDateTime aDefaultLastSyncDate = DateDefaults.MIN_DATE;
        // With no flag yet, polling starts from DateDefaults.MIN_DATE.
        EventDateTime aLastSyncDate = aFeatureFlag == null ? aDefaultLastSyncDate : aFeatureFlag.getDateValue();
        
        ItemList<FitnessDataType> aDataTypesToPoll = FitnessDataType.getAll();

        // Attached under POLLING_TAG, which onResult checks to pick up this fragment's result.
        FitnessPollingFragment aFrag = new FitnessPollingFragment(R.id.pxswiperefreshlayout, aLastSyncDate, aDataTypesToPoll);
        attachFragment(aFrag, aActivity.getSupportFragmentManager(), POLLING_TAG);
    }
    
    @Override
    public boolean onResult(Object aValue, String sResultTag)
    {
        // Results with any other tag are left unhandled by returning false.
        if (sResultTag.equals(POLLING_TAG))
        {
            m_aPendingPollResult = (FitnessPollResult) aValue;
            loadReadings();
            return true;
        }
        
        return false;
    }
    
    public static Api getFitnessHistoryApi()
    {
        return Fitness.HISTORY_API;
    }

    public static ItemList<Scope> getFitnessApiScopes()
    {
        // Two read-only OAuth scopes, one for body data and one for activity data.
        return ItemList.of(
                new Scope("https://www.googleapis.com/auth/fitness.body.read"),
                new Scope("https://www.googleapis.com/auth/fitness.activity.read"));
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        
        // A null adapter means no restored rows, so an empty list is shown straight away while the
        // poll runs.
        if (m_aAdapter == null)
        {
            showReadings(new ItemList<WearableReading>());
            startPolling(this);
        }
    }
    
    //================================================================================================================
    //----- Menu and action button handling ----------------------------------------------------------------------------
    //================================================================================================================
    
    @Override
    public final boolean onCreateOptionsMenu(Menu menu)
    {
        // Save is always shown in the action bar, and select-all and clear sit in the overflow
        // menu.
        MenuItem aMenuItem = menu.add(R.string.pxpatientrecordmenu_save);

        aMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        aMenuItem.setVisible(true);

        menu.add(R.string.pxspatimportwearablereadingsactivity_select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(R.string.pxspatimportwearablereadingsactivity_clear).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item)
    {
        // Items are told apart by their title strings, not by ids.
        String sItemTitle = getMenuItemTitle(item);
        if (sItemTitle.equals(getString(R.string.pxpatientrecordmenu_save)))
        {
            // With nothing selected, save only shows a toast and stays on the screen.
            if (hasSelection())
            {
                importSelected();
            }
        }
        else if (sItemTitle.equals(getString(R.string.pxspatimportwearablereadingsactivity_select_all)))
        {
            setAllSelected(true);
        }
        else if (sItemTitle.equals(getString(R.string.pxspatimportwearablereadingsactivity_clear)))
        {
            setAllSelected(false);
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
        
        return true;
    }

    private void setAllSelected(boolean bSelected)
    {
        // Sets every row's selected flag, then redraws the whole list.
        int iItemCount = m_aAdapter.getItemCount();
        for (int iIndex = 0; iIndex < iItemCount; iIndex++)
        {
            WearableReading aHolder = (WearableReading) m_aAdapter.getItem(iIndex);
            aHolder.setSelected(bSelected);
        }
        
        m_aAdapter.notifyDataSetChanged();
    }

    private boolean hasSelection()
    {
        if (m_aAdapter.getSelectedCount() > 0)
        {
            return true;
        }
        else
        {
            AttrReader.showToast(R.string.error_empty_selection);
            return false;
        }
    }

    private void importSelected()
    {
        Log.debug("About to import new fitness readings");
        
        TaskType eTaskType = RecordManager.getCurrentTask();
        // One map is shared by the importReading calls of all selected rows.
        ItemMap<EventDateTime, ClinicalEntry> aTransactions = new ItemMap<EventDateTime, ClinicalEntry>();
        int iItemCount = m_aAdapter.getItemCount();
        for (int iIndex = 0; iIndex < iItemCount; iIndex++)
        {
            WearableReading aHolder = (WearableReading) m_aAdapter.getItem(iIndex);
            if (aHolder.isSelected())
            {
                aHolder.importReading(eTaskType, aTransactions);
            }
        }
        
        // The sync date moves to the latest polled date even when only some rows were selected, so
        // the next poll starts from there.
        saveAndFinish();
        
        updateLastSyncDate(m_aPendingPollResult);
        
        Log.debug("Finished importing new fitness readings");
    }

    public static void updateLastSyncDate(FitnessPollResult aPollResult)
    {
        EventDateTime aLatestPolledDate = aPollResult.getLatestDate();
        // getOrCreate lets the first import create the flag; it is saved straight away.
        FeatureFlag aFeatureFlag = FeatureFlags.getOrCreate(23L);
        aFeatureFlag.setDateValue(aLatestPolledDate);
        FeatureFlags.save(aFeatureFlag);
    }

    @Override
    public void onRefresh()
    {
        startPolling(this);
    }

    /**
     * Fragment tag for the poll and BundleStore keys for the poll result and the shown rows.
     */
    private static final String POLLING_TAG = "px.mw.android.google_fit_polling";
    private static final String PENDING_POLL_RESULT = "px.mw.android.pxspatimportwearablereadingsactivity_result";
    private static final String ACTIVITY_READINGS = "px.mw.android.pxspatimportwearablereadingsactivity_data";
}
