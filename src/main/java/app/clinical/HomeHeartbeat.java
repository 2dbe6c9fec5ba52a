/*
 * Keeps sync and download jobs flowing into the JobQueue. startHeartbeat queues one batch at once,
 * then schedules repeated batches and a ten-second check that adds a FitnessCheckJob when
 * MobileTimedCache needs refreshing. Each batch comes from getHomeCards. For the patient app it
 * picks a reduced set built around template downloads. In the clinical app it adds the obs cache
 * loaders when obs mode is on, plus the download jobs.
 */
package app.clinical;

import java.util.ArrayList;

public class HomeHeartbeat {

    /**
     * Equal to the period, so after the immediate send the first scheduled send comes one full
     * period later. That is 30 s when isOnlineOrBrigid is true and an hour otherwise.
     */
    private static long getHeartbeatDelay() {
        return getHeartbeatPeriod();
    }

    /**
     * The patient app gets the reduced set. In the clinical app, the obs loaders come first when
     * obs is enabled, then the download jobs. New job objects are built each call; addIfNotQueued
     * drops those already queued.
     */
    public static SmartList<Job> getHomeCards() {
        if(AppState.isPatientApp())
            return getReducedCards();

        SmartList<Job> cards = new SmartList<Job>();

        // These loaders are listed before the download jobs, so sendHeartbeat hands them to the
        // queue first.
        if(ObsMode.isObsEnabled()) {
            cards.add(CacheLoader.createHospitalAdmissionsLoader());
            cards.add(CacheLoader.createWardStaysLoader());
            cards.add(CacheLoader.createHospitalBedOccupanciesLoader());
            cards.add(CacheLoader.createHospitalBedPlaceLinksLoader());
            cards.add(CacheLoader.createScheduledObsActionsLoader());
            cards.add(CacheLoader.createEscalationsLoader());
            cards.add(CacheLoader.createWardAttendersLoader());
            cards.add(CacheLoader.createPatientLocationLinksLoader());
            cards.add(CacheLoader.createShiftDetailsLoader());
            cards.add(CacheLoader.createHospitalAdmissionStatusesLoader());
            cards.add(CacheLoader.createVitalObservationsLoader());
            cards.add(CacheLoader.createTaskNotificationSubscriptionsLoader());
            cards.add(CacheLoader.createEscalationStepStatusesLoader());
        }

        // filterVac is true unless the ShowVaccinationScreenClinicianApp flag is set, and only the
        // appointment download receives it.
        boolean filterVac = !AppState.hasFlag("ShowVaccinationScreenClinicianApp");

        cards.add(new AppointmentDownloadTask(filterVac));
        cards.add(new VisitDownloadTask(true));
        cards.add(new TaskUpdateDownloader(true));
        cards.add(new VehicleDownloadTask());
        cards.add(new CaseDownloadJob());
        cards.add(new PatientDeductionsCheckTask());
        cards.add(new SystmOneMessageSync(true));

        cards.add(new ListDownloadTask());

        return cards;
    }

    private static SmartList<Job> getReducedCards() {
        SmartList<Job> cards = new SmartList<Job>();

        // Template download tasks are listed in the order 0, 3, 4, 1, 5, 2, which is the order
        // sendHeartbeat passes them to the queue.
        cards.add(new TemplateDownloadTask(0));
        cards.add(new TemplateDownloadTask(3));
        cards.add(new TemplateDownloadTask(4));
        cards.add(new TemplateDownloadTask(1));
        cards.add(new TemplateDownloadTask(5));
        cards.add(new TemplateDownloadTask(2));
        cards.add(new TaskUpdateDownloader(true));
        cards.add(new SystmOneMessageSync(true));

        return cards;
    }

    private static long getHeartbeatPeriod() {
        // Read once when startHeartbeat schedules the task, so a later change in online state does
        // not alter the running period.
        return AppState.isOnlineOrBrigid() ? 30000L : 3600000L;
    }

    public static void startHeartbeat() {
        // Have a job run on start-up to make sure that we're not waiting for the next heartbeat
        Logger.log("HEARTBEAT: Doing initial post-auth heartbeat");
        // This first send runs on the caller's thread before either timer exists.
        sendHeartbeat();

        TaskScheduler.scheduleTask(new SafeTimerTask() {
            @Override
            public void doWork() {
                Logger.log("HEARTBEAT: Doing standard foreground heartbeat");
                sendHeartbeat();
            }
        }, getHeartbeatDelay(), getHeartbeatPeriod());

        // Queue a fitness check whenever the cache needs refreshing and none is queued yet
        TaskScheduler.scheduleTask(new SafeTimerTask() {
            @Override
            public void doWork() {
                JobQueue queue = JobQueue.getInstance();

                if(MobileTimedCache.needsRefresh() && !queue.hasJob(284, "")) {
                    queue.addJob(new FitnessCheckJob());
                }
            }
        }, 10000, 10000);
    }

    public static void sendHeartbeat() {
        JobQueue queue = JobQueue.getInstance();
        ArrayList<Job> cards = HomeHeartbeat.getHomeCards();

        for (int i = 0; i < cards.size(); i++) {
            Job card = cards.get(i);

            queue.addIfNotQueued(card);
        }
    }

}
