/*
 * Lists the organisations at which the foreground patient can book an appointment.
 * fetchRefreshData asks the server for the allowed organisations; onRefreshResult merges in the
 * organisations of the patient's active care episodes, sorts them by name and hands the list to
 * the UnitPicker adapter. Organisations that came only from care episodes are recorded in the
 * adapter, and tapping one of them shows a message instead of opening BookAppointmentScreen.
 */
package app.clinical;

import java.util.ArrayList;

public class BookAppointmentTask extends SearchableListScreen<BookAppointmentTask.UnitPicker>
{
    /**
     * Shows one CardPanel per organisation with its name as title; selectedUnits holds the
     * organisations that are listed but not bookable.
     */
    class UnitPicker extends ListAdapter<CardPanel, Organisation>
    {
        SmartList<Organisation> selectedUnits;

        public UnitPicker(Screen owner)
        {
            super(owner);

            selectedUnits = new SmartList<Organisation>();
        }

        @Override
        public CardPanel createLayout(Screen configurable, int concreteType)
        {
            return new CardPanel(configurable, false, true, true);
        }

        @Override
        public void bindItem(CardPanel itemView, Organisation organisation)
        {
            itemView.setTitleText(organisation.getName());
        }

        @Override
        public void onPrimaryAction(Organisation rowObject)
        {
            // Checked with the list's contains against the list last passed to setSelectedUnits.
            if (selectedUnits.contains(rowObject))
            {
                String message = OnlinePatientAccess.getDisabledMessage(rowObject, 2L);
                BookAppointmentTask.this.showMessageDialog("", message);
            }
            else
            {
                BookAppointmentScreen.open(rowObject);
            }
        }

        public void setSelectedUnits(SmartList<Organisation> units)
        {
            this.selectedUnits = units;
        }

        @Override
        public String getGhostText()
        {
            return Localizer.translateSimple("");
        }

        @Override
        public String getItemText(Organisation item)
        {
            return "SelectUnit";
        }
    }

    @Override
    public Object fetchRefreshData()
    {
        // Requests for the foreground patient, whose care episodes onRefreshResult reads.
        ListAppointmentOrgsRequest query = new ListAppointmentOrgsRequest(Session.getForegroundPatient().getUniqueId());
        ServerResponse reply = ApiClient.send(query);

        return reply;
    }

    @Override
    protected UnitPicker createAdapter()
    {
        return new UnitPicker(this);
    }

    public BookAppointmentTask()
    {
        setTitleFormatted("Book Appointment");
    }

    public static void launch()
    {
        ScreenRouter.showScreen(new BookAppointmentTask());
    }

    @Override
    public void onLeave()
    {
        reloadScreen();
    }

    @Override
    public void onRefreshResult(Object replyObject)
    {
        ServerResponse reply = (ServerResponse) replyObject;
        if (!ServerResponse.isSuccessful(reply))
        {
            // On failure the adapter keeps whatever items it already had.
            showErrorDialog("Offline", "You are only able to book appointments when online. Please check your connection and try again.");            
        }
        else
        {
            // The reply's payload is read as the same request type, which carries the organisation
            // list back.
            ListAppointmentOrgsRequest listQuery = (ListAppointmentOrgsRequest) reply.getPayload();
            SmartList<Organisation> allowedOrgs = listQuery.getOrgs();
            ArrayList<CareEpisode> careEpisodes = Session.getForegroundPatient().getActiveCareEpisodesFiltered(false);

            // Episode orgs missing from the allowed list are added and remembered as not bookable
            SmartList<Organisation> additionalOrgs = new SmartList<Organisation>();
            // Each episode organisation absent from the server list is added once per episode, so
            // two episodes at the same such organisation add it twice.
            for (int i = 0; i < careEpisodes.size(); i++)
            {
                Organisation episodeOrg = careEpisodes.get(i).getOwningOrganisation();
                if (!allowedOrgs.contains(episodeOrg))
                    additionalOrgs.add(episodeOrg);
            }

            allowedOrgs.addAll(additionalOrgs);
            // The adapter keeps this list and checks it on every tap.
            getListAdapter().setSelectedUnits(additionalOrgs);

            allowedOrgs.sortBy(Sorters.byName);

            // Empty here only when both the server list and the episode organisations were empty.
            if (SmartList.isNullOrEmpty(allowedOrgs))
            {
                showMessageDialog("", OnlinePatientAccess.getNoOrganisationsMessage(2L));
            }
            else
            {
                getListAdapter().setItems(allowedOrgs);
            }
        }
    }

    @Override
    public boolean getRefreshable()
    {
        return true;
    }
}
