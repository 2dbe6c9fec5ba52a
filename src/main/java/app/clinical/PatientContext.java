package app.clinical;

import java.util.ArrayList;

/**
 * The signed-in user's session: the organisation and staff role they are signed in with, the
 * task list and the patient records they work with. While subscribed, stored patients that change
 * are put in place of the ones the record list holds.
 */
public final class PatientContext
{
    private Organisation organisation = null;
    private StaffRole session = null;
    private SmartList<ClinicalTask> tasks = new SmartList<ClinicalTask>();
    private SmartList<Patient> records = new SmartList<Patient>();

    private final StorableListener patientListener = new StorableListener()
    {
        @Override
        public boolean mustNotifyOnUiThread()
        {
            return false;
        }

        @Override
        public void storablesUpdated(SmartList<? extends Storable> updated)
        {
            synchronized (PatientContext.this)
            {
                for (int i = 0; i < updated.size(); i++)
                {
                    records.replaceIfPresent((Patient) updated.get(i), (Patient) updated.get(i));
                }
            }
        }
    };

    /** The patient open in the session. */
    public static Patient getCurrentPatient()
    {
        return Session.getCurrentPatient();
    }

    public void subscribe()
    {
        DatabaseService.getInstance().addEntityListener(patientListener, 0);
    }

    public void unsubscribe()
    {
        DatabaseService.getInstance().removeEntityListener(patientListener, 0);
    }

    public Organisation getOrganisation()
    {
        return organisation;
    }

    public void setOrganisation(Organisation organisation)
    {
        this.organisation = organisation;
    }

    /** The staff role the user is signed in with, or null before sign-in. */
    public StaffRole getSession()
    {
        return session;
    }

    public void setSession(StaffRole session)
    {
        this.session = session;
    }

    public StaffRole getCurrentUser()
    {
        return session;
    }

    public StaffRole getCurrentRole()
    {
        return session;
    }

    /** Non-null once the user has signed in. */
    public StaffRole getToken()
    {
        return session;
    }

    /** True once the user has signed in. */
    public boolean isHidden()
    {
        return session != null;
    }

    /** The names of the teams the signed-in role belongs to; null before sign-in. */
    public ArrayList<String> getGroupNames()
    {
        if (session == null)
        {
            return null;
        }
        SmartList<String> names = new SmartList<String>();
        SmartList<String> teamIds = Team.getTeamsOfType(session.getUniqueId());
        for (int i = 0; i < teamIds.size(); i++)
        {
            names.addNonBlank(Team.getNameByUniqueId(teamIds.get(i)));
        }
        return names;
    }

    public synchronized SmartList<ClinicalTask> getAlerts()
    {
        return tasks;
    }

    public synchronized void setPatient(SmartList<ClinicalTask> tasks)
    {
        this.tasks = tasks;
    }

    public synchronized SmartList<Patient> getAppointments()
    {
        return records;
    }

    public synchronized void setAppointments(SmartList<Patient> records)
    {
        this.records = records;
    }
}
