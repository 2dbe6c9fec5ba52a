/*
 * Base class for a fitness-data source. A subclass fetches pending entries for the window from the
 * last saved refresh time up to now, and the poller applies them to a patient and saves it. The
 * last refresh time is kept in AppState item 23. Polling requires database id 2 and flag item 24.
 * schedulePoll runs pollFitness on a pool thread, and an atomic flag keeps at most one poll
 * running; every exit path, including both save callbacks, clears that flag. The shared instance
 * is set through setInstance and read through getInstance.
 */
package app.clinical;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class FitnessPoller
{
    private static FitnessPoller instance;
    /**
     * Set by compareAndSet when a poll starts and cleared on every return path and in both save
     * callbacks.
     */
    private AtomicBoolean pollInProgress = new AtomicBoolean(false);

    public static DateTime getFitnessState()
    {
        Preference2 item = AppState.findItemByType(23L);

        // When item 23 has never been saved, the value built by DateTime.of(-1, Calendar.YEAR)
        // becomes the start of the fetch window.
        DateTime defaultTime = DateTime.of(-1, Calendar.YEAR);
        return item != null ?
            item.getDate() :
            defaultTime;
    }

    public static String getLastUpdatedText()
    {
        Preference2 item = AppState.findItemByType(23L);

        if (item != null)
            return item.getDate().toDisplayString();
        else
            return Localizer.translateSimple("Never");
    }

    public abstract SmartList<PendingAutoEntry> fetchItems(DateTime lastUpdated, DateTime now);

    public abstract String getServiceName();

    public static void setInstance(FitnessPoller instance)
    {
        FitnessPoller.instance = instance;
    }

    public static void saveFitness(DateTime refreshTime)
    {
        Preference2 item = AppState.findOrCreateItem(23L);
        item.setDate(refreshTime);
        AppState.saveItem(item);
    }

    public static FitnessPoller getInstance()
    {
        return instance;
    }

    public Pair<SmartList<PendingAutoEntry>, DateTime> buildFitnessRequest()
    {
        DateTime state = getFitnessState();
        // now is captured once, so the time saved after a successful save is exactly the end of
        // the window that was fetched.
        DateTime now = DateTime.now();

        SmartList<PendingAutoEntry> entries = fetchItems(state, now);
        // A null from fetchItems means there is nothing to apply, and null is passed up to the
        // caller.
        if(entries == null)
            return null;

        // Satisfied entries are removed before the list is returned, so pollFitness applies only
        // what remains.
        PendingAutoEntry.removeSatisfied(entries);
        return new Pair<>(entries, now);
    }

    public boolean isPollingEnabled()
    {
        return DatabaseService.getInstance().hasDatabaseId(2) && AppState.getItemFlag(24L, false);
    }

    public void schedulePoll()
    {
        if(!isPollingEnabled())
            return;
        ThreadUtils.executeOnPool(new Runnable()
        {
            @Override
            public void run()
            {
                pollFitness();
            }
        });
    }

    private void pollFitness()
    {
        // The setting is checked again on the pool thread, since it can change between scheduling
        // and running.
        if(!isPollingEnabled())
            return;

        // compareAndSet claims the flag; a concurrent caller only logs and returns, leaving the
        // flag for the running poll.
        if(!pollInProgress.compareAndSet(false, true))
        {
            Logger.log("Fitness poll already running, skipping");
            return;
        }

        try
        {
            final Pair<SmartList<PendingAutoEntry>, DateTime> result = buildFitnessRequest();
            if(result == null)
            {
                pollInProgress.set(false);
                return;
            }

            SmartList<PendingAutoEntry> entries = result.getFirst();
            if(CollectionUtils.isNullOrEmpty(entries))
            {
                pollInProgress.set(false);
                return;
            }

            Patient patient = Session.promoteBackgroundPatient();
            PendingAutoEntry.applyAll(patient, entries);

            // The flag is cleared inside the callbacks rather than after this call. On success the
            // refresh time is saved and the flag is then cleared in finally. On failure the flag
            // is only cleared, so the old refresh time remains and the next poll fetches from the
            // same start.
            Session.savePatientWithFallback(
                patient,
                true,
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            saveFitness(result.getSecond());
                        }
                        finally
                        {
                            pollInProgress.set(false);
                        }
                    }
                },
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pollInProgress.set(false);
                    }
                    });
        }
        catch(Throwable t)
        {
            // Covers anything that throws before a callback is handed over, so the flag is never
            // left set.
            pollInProgress.set(false);
            AppLogger.logThrowable(t);
        }
    }
}
