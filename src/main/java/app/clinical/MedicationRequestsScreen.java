/*
 * Lists a patient's medication requests and prescriptions. fetchRefreshData loads a
 * MedicationRequestBundle, and onRefreshResult keeps it in medicationData and calls showRequests.
 * showRequests builds a flat list of heading strings and items: a pending-requests section, then
 * past requests mixed with prescriptions. The adapter chooses a row view from each item's class.
 * The floating button is hidden in createLayout and shown only once a bundle has loaded, and
 * submitNewRequest needs that bundle before it lets the user choose an organisation and open
 * SelectMedicationScreen.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;

public class MedicationRequestsScreen extends SearchableListScreen
{

    /**
     * View type numbers are 0 for a request header, 1 for a String heading and 2 for a
     * prescription. getItemViewType, createLayout, bindItem and getItemTypes must all use the
     * same numbers.
     */
    private class MedicationRequestAdapter extends ListAdapter<ViewItem, Object>
    {

        /**
         * Starts with an empty list; showRequests supplies the rows through setItems.
         */
        public MedicationRequestAdapter(Screen p)
        {
            super(p, new SmartList<Object>());
        }

        /**
         * Each row is given the outer screen's medicationData, so rows always show data from the
         * bundle loaded last.
         */
        public void bindItem(ViewItem view, Object item)
        {
            int type = getItemType(item);
            if(type == 0)
                ((MedicationDetailsView)view).showRequest((PrescriptionRequestHeader)item, medicationData);
            else
            if(type == 1)
                ((HeadingPanel)view).setHeading((String)item);
            else
            if(type == 2)
                ((MedicationDetailsView)view).showPrescription((Prescription)item, medicationData);
            else
                Logger.logWarning((new StringBuilder()).append("Unhandled type ").
                        append(type).
                        toString());
        }

        public String getGhostText()
        {
            return Localizer.translateSimple("There are no medication requests");
        }

        public int[] getItemTypes()
        {
            return (new int[] {
                0, 1, 2
            });
        }

        /**
         * Types 0 and 2 share MedicationDetailsView, which shows a request or a prescription
         * according to which show method bindItem calls. An unknown type gets a logged warning and
         * null.
         */
        public ViewItem createLayout(Screen p, int type)
        {
            if(type == 0)
                return new MedicationDetailsView(p);
            if(type == 1)
                return new HeadingPanel(p);
            if(type == 2)
                return new MedicationDetailsView(p);
            Logger.logWarning((new StringBuilder()).append("Unexpected item type: ").
                    append(type).
                    toString());
            return null;
        }

        /**
         * Anything else is logged and given type 1.
         */
        public int getItemViewType(Object item)
        {
            if(item instanceof PrescriptionRequestHeader)
                return 0;
            if(item instanceof String)
                return 1;
            if(item instanceof Prescription)
                return 2;
            Logger.logWarning((new StringBuilder()).append("Unexpected item: ").
                    append(item).
                    toString());
            return 1;
        }

        /**
         * Returns no tags for any row.
         */
        protected SmartList<String> getItemTags(Object obj)
        {
            return null;
        }

        /** The rows take their own press (MedicationDetailsView's DETAILS_TAG), so the list adds none. */
        public boolean isDraggable()
        {
            return true;
        }

    }

    /**
     * One card that shows either a request header or a prescription. It remembers what it shows,
     * together with the bundle, so a press on the card can open the matching details screen.
     */
    public static class MedicationDetailsView extends AbstractCompoundWidget
    {

        public void showPrescription(Prescription prescription, MedicationRequestBundle medicationData)
        {
            this.prescription = prescription;
            medication = medicationData;
            // Prescriptions that have an ETP UUID get the electronic title and all others the
            // paper title.
            if(prescription.hasEtpUuid())
                m_panel.setTitleText(Localizer.translateSimple("Electronic Prescription"));
            else
                m_panel.setTitleText(Localizer.translateSimple("Paper Prescription"));
            m_panel.setImage("pat_prescription");
            m_panel.setImageTint(Colour.SLATE_BLUE);
            SmartList<String> captions = new SmartList<String>();
            // The first caption is "date+time - practice name". It is followed by one caption per
            // issue, holding that issue's drug.
            captions.add(Localizer.formatTwoObjectsInContext("{0} - {1}", "{date+time} - {practice name}", 
                prescription.getDtEvent().toDisplayString(), prescription.getOrganisation().getName()));
            ArrayList issues = prescription.getIssues();
            for(int i = 0; i < issues.size(); i++)
            {
                Prescription.PrescriptionIssue issue = (Prescription.PrescriptionIssue)issues.get(i);
                captions.add(issue.getDrug());
            }

            m_panel.setCaptionLines(captions);
        }

        public void showRequest(PrescriptionRequestHeader request, MedicationRequestBundle medicationData)
        {
            this.request = request;
            medication = medicationData;
            m_panel.setTitleText(Localizer.translateSimple("Request"));
            m_panel.setImage("pat_request_medication");
            SmartList<String> captions = new SmartList<String>();
            captions.add(Localizer.formatTwoObjectsInContext("{0} - {1}", "{date+time} - {practice name}", 
                request.getDtEvent().toDisplayString(), request.getOwningOrganisation().getName()));
            // With no change requests, the only other caption is the user's free-text notes.
            // Otherwise each change request adds the name of its medication, looked up in the
            // bundle.
            SmartList<MedicationChangeRequest> items = medicationData.getChangeRequestsFor(request);
            if(SmartList.isNullOrEmpty(items))
            {
                captions.add(Localizer.formatObjectInContext("Custom request: {0}", "The parameter is the custom request that the user entered.", 
                    request.getNotesText()));
            } else
            {
                for(int i = 0; i < items.size(); i++)
                {
                    MedicationChangeRequest cr = items.get(i);
                    captions.add(cr.findMedication(medicationData).getName());
                }

            }
            m_panel.setCaptionLines(captions);
        }

        /**
         * Handles only DETAILS_TAG. Any other action returns false so it can be handled elsewhere.
         */
        public boolean onButtonPressed(String actionRef)
        {
            if(actionRef.equals(DETAILS_TAG))
            {
                // request is checked before prescription.
                if(request != null)
                    PrescriptionDetailsScreen.showRequestDetails(request, medication);
                else
                if(prescription != null)
                    PrescriptionDetailsScreen.showPrescriptionDetails(prescription, medication);
                // Returns true for DETAILS_TAG even when neither a request nor a prescription is
                // set.
                return true;
            } else
            {
                return false;
            }
        }

        /**
         * Passes the icon size through to the card's style.
         */
        public void setAction(IconWidget.IconSize size)
        {
            m_panel.applyStyle(size);
        }

        /**
         * Called by initLayout from the constructor; this is where m_panel gets its value.
         */
        protected ActionContainer createLayout(Screen p)
        {
            m_panel = new CardPanel(p, true, true, false);
            return m_panel;
        }

        private CardPanel m_panel;
        private MedicationRequestBundle medication;
        private PrescriptionRequestHeader request;
        private Prescription prescription;
        public static String DETAILS_TAG = "ViewDetails";


        public MedicationDetailsView(Screen p)
        {
            super(p);
            // The fields are cleared before initLayout. Clearing them afterwards would null the
            // panel that createLayout has just built.
            m_panel = null;
            medication = null;
            request = null;
            prescription = null;
            initLayout();
            // Card presses come back to this view's onButtonPressed with DETAILS_TAG.
            setActionAndLabel(this, DETAILS_TAG);
        }
    }


    /**
     * Null until a refresh succeeds. submitNewRequest and refreshRequests test it to tell whether
     * data is available.
     */
    private MedicationRequestBundle medicationData;



    public MedicationRequestsScreen()
    {
        medicationData = null;
        setTitleFormatted("Medication Requests");
    }

    /**
     * Needs medicationData to be loaded. A header with pending requests is always listed as
     * pending, whatever its age. Any other header is shown only when it is dated after cutOff;
     * older ones appear in neither section.
     */
    private void showRequests()
    {
        // The list is sorted, then walked from the end. For example, on 15 June the cutOff is 15
        // March: a non-pending header from 10 March is dropped, while a pending one from last year
        // is still listed.
        SmartList<PrescriptionRequestHeader> allRequests = medicationData.getHeaders();
        allRequests.sortCaseInsensitive();
        DateTime cutOff = DateTime.offsetFromNow(-3, Calendar.MONTH);
        SmartList<Object> pendingRequests = new SmartList<Object>();
        SmartList<HasDtEvent> pastRequests = new SmartList<HasDtEvent>();
        for(int i = allRequests.size() - 1; i >= 0; i--)
        {
            PrescriptionRequestHeader header = allRequests.get(i);
            DateTime date = header.getDtEvent();
            if(header.hasPendingRequests(medicationData))
                pendingRequests.add(header);
            else
            if(date.isAfter(cutOff))
                pastRequests.add(header);
        }

        // Prescriptions are added in full and the three-month cutOff does not apply to them.
        SmartList<Prescription> allPrescriptions = medicationData.getPrescriptions();
        pastRequests.addAll(allPrescriptions);
        // Requests and prescriptions now share one section, so they are ordered together by event
        // date.
        pastRequests.sortAndMaybeReverse(new Comparator<HasDtEvent>() {

            public int compare(HasDtEvent o1, HasDtEvent o2)
            {
                return o1.getDtEvent().compareTo(o2.getDtEvent());
            }

        }, true);
        // Each label string becomes a type-1 heading row before its items. The past heading
        // mentions prescriptions only when the bundle has some.
        SmartList<Object> sections = new SmartList<Object>();
        sections.addLabelWithItems("Pending requests", pendingRequests);
        if(!SmartList.isNullOrEmpty(allPrescriptions))
            sections.addLabelWithItems("Past requests and prescriptions", pastRequests);
else
            sections.addLabelWithItems("Past requests", pastRequests);
        ((MedicationRequestAdapter)getListAdapter()).setItems(sections);
    }

    private void submitNewRequest()
    {
        // No bundle means no data has loaded, so the user is told to refresh instead.
        if(medicationData == null)
        {
            Dialogs.showLegacyLocalizedKeyed("Requesting medication can only be done when online, drag down to refresh if you are now online.");
            return;
        }
        // 4L is the service id passed to every OnlinePatientAccess call in this method, for the
        // empty-list message, the service check and the disabled message alike.
        SmartList<Organisation> organisations = Session.getBackgroundPatient().getOrganisationsByStatus(false);
        if(SmartList.isNullOrEmpty(organisations))
        {
            Dialogs.showLegacyDefaultKeyed(OnlinePatientAccess.getNoOrganisationsMessage(4L));
            return;
        }
        Consumer<Organisation> onSelected = new Consumer<Organisation>() {

            public void accept(Organisation organisation)
            {
                if(!OnlinePatientAccess.orgHasService(organisation, 4L))
                    Dialogs.showLegacyDefault(OnlinePatientAccess.getDisabledMessage(organisation, 4L));
                else
                    SelectMedicationScreen.open(organisation, medicationData);
            }

        };
        // With a single organisation the picker is skipped. With several, they are sorted by name
        // and the chosen one goes to the same onSelected check.
        if(organisations.size() == 1)
        {
            onSelected.accept(organisations.first());
        } else
        {
            organisations.sortBy(Organisation.NAME_EXTRACTOR);
            SmartList<KeyValueItem<Organisation, String>> choices = KeyValueItem.fromItems(organisations);
            AppFacade.getController().pickFromList(Localizer.translateSimple("Select an Organisation"), choices, onSelected);
        }
    }

    /**
     * Each time this runs the list is refreshed: a full reload if nothing has loaded yet,
     * otherwise a rebuild from the bundle already held.
     */
    public void hideFabButton()
    {
        super.hideFabButton();
        refreshRequests();
        getListView().setHasDivider(false);
    }

    /**
     * Its result reaches onRefreshResult, where null is treated as being offline.
     */
    public Object fetchRefreshData()
    {
        return MedicationRequestBundle.load();
    }

    public void refreshRequests()
    {
        if(medicationData == null)
            reloadScreen();
        else
            showRequests();
    }

    /**
     * Returns false for any action other than these two, so the base screen can handle it.
     */
    public boolean handleUnknownAction(String actionRef)
    {
        if(actionRef.equals("New Request"))
            submitNewRequest();
else
        if(actionRef.equals("Pharmacy details"))
            NominatedPharmacyScreen.open();
else
            return false;
        return true;
    }

    protected ListAdapter createAdapter()
    {
        return new MedicationRequestAdapter(this);
    }

    /**
     * The pharmacy button header appears only when ChangePharmacyScreen reports a visible
     * organisation; otherwise there is no header.
     */
    protected ViewItem createHeader()
    {
        if(ChangePharmacyScreen.hasVisibleOrganisation())
            return createButtonTx(TextDisplayable.Emphasis.MEDIUM_EMPHASIS, "Pharmacy details");
else
            return null;
    }

    /**
     * The floating button stays hidden until onRefreshResult has data, so a new request cannot
     * start before medicationData is set.
     */
    public ViewItem createLayout()
    {
        showSnackbarTx("New Request", "patientrecord_medications");
        setFabVisible(false);
        return super.createLayout();
    }

    public void onRefreshResult(Object result)
    {
        // A failed load leaves medicationData as it was and the button hidden.
        if(result == null)
        {
            Dialogs.showLegacyLocalizedKeyed("Medication Requests can only be viewed when online.");
        } else
        {
            medicationData = (MedicationRequestBundle)result;
            showRequests();
            setFabVisible(true);
        }
    }

    public boolean getRefreshable()
    {
        return true;
    }

    public SmartList<MenuEntry> getToolbarButtonsImpl()
    {
        return null;
    }

    protected boolean isSearchEnabled()
    {
        return false;
    }
}
