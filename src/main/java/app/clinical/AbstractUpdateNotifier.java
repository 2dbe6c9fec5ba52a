/*
 * Collects patient IDs from saved or updated patient events and caches them, and turns events
 * keyed to the signed-in staff member into one stored HTML notification. After a save, onAfterSave
 * passes the list to refreshPatients, which acts only while patient retrieval is offline.
 * sendNotifications casts each update to PatientEvent and hands the list to notifyEventUpdates.
 * Subclasses supply the request through createScreen, which getDataSource calls with the current
 * staff member's user unique ID.
 */
package app.clinical;

import java.util.ArrayList;

public abstract class AbstractUpdateNotifier<T extends BaseEntity & PatientSession> extends IndexedRefreshTable<T>
{
    public static void refreshPatients(SmartList<? extends PatientEvent> list)
    {
        // Only offline use needs the local patient-ID cache, so nothing is gathered when online.
        if (PatientRetrieval.isOffline() == false)
        {
            return;
        }
        final ExtendedHashSet patientUniqueIds = new ExtendedHashSet();
        for (int i = 0, sz = list.size(); i < sz; ++i)
        {
            final PatientEvent patientEvent = list.get(i);
            final String uniqueId = patientEvent.getPatientUniqueId();
            // The set removes duplicates, so several events for one patient give a single ID. The
            // duplicate check runs before the other tests, but an ID is added only after they all
            // pass.
            if (patientUniqueIds.contains(uniqueId))
            {
                continue;
            }
            if (patientEvent.isDownloadable() == false)
            {
                continue;
            }
            if (patientEvent.hasPendingChanges() == false)
            {
                // don't need to bother to cache if we haven't got any changes.
                continue;
            }
            patientUniqueIds.add(uniqueId);
        }
        // Session.cachePatientIds is called only when at least one event passed every test.
        if (patientUniqueIds.isEmpty() == false)
        {
            Session.cachePatientIds(patientUniqueIds.toAl(), Session.isCacheEnabled());
        }
    }

    @Override
    public void onAfterSave(SmartList<T> list)
    {
        CollectionUtils.castList(list);
        // The raw cast lets a list of T be passed where a list of PatientEvent subtypes is
        // expected; the elements must really be PatientEvents.
        refreshPatients((SmartList) list);
    }

    @Override
    public void sendNotifications(SmartList<T> rubricUpdates)
    {
        final SmartList<PatientEvent> list = new SmartList<PatientEvent>();
        for (int i = 0, sz = rubricUpdates.size(); i < sz; ++i)
        {
            // Throws ClassCastException if an update is not a PatientEvent.
            list.add((PatientEvent) rubricUpdates.get(i));
        }
        notifyEventUpdates(list);
    }

    public void notifyEventUpdates(SmartList<PatientEvent> patientEvent)
    {
        // null check
        if (CollectionUtils.isNullOrEmpty(patientEvent))
        {
            return;
        }

        String eventKey = "";
        String statusText = "";
        ArrayList patientEventForCurrentStaffUniqueId = new SmartList<PatientEvent>();

        for (int i = 0, sz = patientEvent.size(); i < sz; ++i)
        {
            final PatientEvent item = patientEvent.get(i);

            // statusText is overwritten on every pass, so the heading uses the status text of the
            // last event in the input list, whether or not that event matched.
            statusText = item.getStatusText();
            String currentStaffUniqueId = AppState.getCurrentStaffMember().getUserUniqueId();
            eventKey = item.getEventKey();

            // An event is kept only when its event key equals the current staff member's user
            // unique ID. A null key never matches.
            if (eventKey != null && eventKey.equals(currentStaffUniqueId))
            {
                patientEventForCurrentStaffUniqueId.add(item);
            }
        }

        final int sz = patientEventForCurrentStaffUniqueId.size();

        if (CollectionUtils.isNullOrEmpty(patientEventForCurrentStaffUniqueId))
        {
            return;
        }

        Notification2 notification = Notification2.createNew();
        notification.setType(1);

        // build the message
        StringBuffer message = new StringBuffer();
        // With a status text of "Appointment", the heading reads "<b>Appointments have been
        // updated</b><br/>".
        message.append("<b>");
        message.append(statusText);
        message.append("s");
        message.append(" have been updated");
        message.append("</b>");
        message.append("<br/>");
        for (int i = 0; i < sz; ++i)
        {
            final PatientEvent item = (PatientEvent) patientEventForCurrentStaffUniqueId.get(i);
            String patientName = item.getDisplayName();
            DateTime eventDateTime = item.getDtEvent();
            String eventName = item.getStatusText().toLowerCase();

            // Patient and event names are HTML-encoded before being inserted into the markup.
            String html_patientName = HtmlEntities.encodeHtml(patientName);
            String html_eventName = HtmlEntities.encodeHtml(eventName);

            message.append("<br>");
            // The DateTime is appended through its string form.
            message.append("The ").append(html_eventName).append(" for ").append(html_patientName).append(" at ").append(eventDateTime).append(" has been updated.");
        }
        notification.setMessage(message.toString());
        DatabaseService.getInstance().saveStorable(notification);
    }

    @Override
    public EntityRequest getDataSource()
    {
        final StaffRole staffMember = AppState.getCurrentStaffMember();
        return createScreen(staffMember.getUserUniqueId());
    }

    public abstract EntityRequest createScreen(String staffUniqueId);

    @Override
    public boolean shouldRun()
    {
        // won't work in the patient app.
        if (AppState.isPatientApp())
        {
            return false;
        }

        if (AppState.isAirmidEnvironment())
        {
            return false;
        }
        return true;
    }
}
