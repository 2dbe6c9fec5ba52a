/*
 * Lets the user pick medications to request from an organisation. onLeave builds a sectioned list
 * from current templates and recent acute drugs, each split into requestable and non-requestable.
 * hideFabButton then loads that list into the adapter, so onLeave must run first or the adapter
 * receives null. "Next" passes the selection to MedicationRequestPage. The organisation's
 * isMedReqCustom setting decides the header text and whether an empty selection or an empty list
 * is allowed.
 */
package app.clinical;

import app.clinical.LayoutContainer.Orientation;
import java.util.ArrayList;
import java.util.Calendar;

public class SelectMedicationScreen extends SearchableListScreen<MedicationRequestAdapter> {

	public SelectMedicationScreen(Organisation org, MedicationRequestBundle source) {
		patientRecord = org;
		medicationSource = source;
		setTitleFormatted("Select Medication");
	}

	private StyledText buildHeaderText(Organisation org) {
		OrgSettings settings = org.getSpineSettings();
		if (settings.isMedReqCustom())
			return createTextWithLines("Select required medications below or click 'Next' without selecting any to create a custom request.", 0);
		else
			return createTextWithLines("Select required medications below.", 0);
	}

	private SmartList<Drug> getAcuteMedications() {
		SmartList<Drug> all = medicationSource.getDrugs();
		// Only drugs owned by this organisation are considered. They are then grouped by
		// MedicationBase.drugFilter so that each medicine yields at most one entry.
		SmartList<Drug> orgItems = SmartList.filterEquals(all, patientRecord, AbstractEventLink.OWNING_ORGANISATION_KEY_FUNCTION);

		SmartList<Drug> filtered = new SmartList<Drug>();
		MultiValueMap<MultiLexDrug, SmartList<Drug>> keyedItems = MultiValueMap.groupBy(orgItems, MedicationBase.drugFilter);

		// A window of 0 or less leaves the limit at DateTime.minValue. For 6, the limit is six
		// months ago, so a group whose newest drug is seven months old is left out.
		int months = patientRecord.getPreferenceIndex("AcuteMedicationRequestWindowMonths");
		DateTime limit = DateTime.minValue();
		if (months > 0) {
			limit = DateTime.offsetFromNow(-months, Calendar.MONTH);
		}

		ArrayList<SmartList<Drug>> groups = keyedItems.valueList();
		for (int i = 0; i < groups.size(); i++) {
			SmartList<Drug> thisGroup = groups.get(i);
			// Keeps only the group members whose uniqueIdFunction value equals the empty string.
			SmartList<Drug> list = SmartList.filterEquals(thisGroup, "", Drug.uniqueIdFunction);
			if (!SmartList.isNullOrEmpty(list)) {
				// The newest member by event date stands for the whole group.
				Drug topDrug = list.maxBy(AbstractEventLink.DT_EVENT_SORT_KEY);
				if (topDrug.getDtEvent().isAfter(limit))
					filtered.add(topDrug);
			}
		}

		filtered.sortBy(MedicationBase.nameComparator);
		return filtered;
	}

	private SmartList<Object> buildSectionedList() {
		SmartList<Object> objects = new SmartList<Object>();

		SmartList<DrugTemplate> templates = getAvailableMedications();

		// previous acute medications
		SmartList<Drug> acuteMeds = getAcuteMedications();

		SmartList<MedicationBase> availableMeds = new SmartList<MedicationBase>();
		SmartList<MedicationBase> unrequestable = new SmartList<MedicationBase>();

		// Templates are partitioned first, so they come before the acute drugs within each
		// section.
		partitionByAvailability(templates, availableMeds, unrequestable);
		partitionByAvailability(acuteMeds, availableMeds, unrequestable);

		objects.addLabelWithItems("Available for requesting", availableMeds);
		objects.addLabelWithItems("Cannot be requested", unrequestable);
		return objects;
	}

	private SmartList<DrugTemplate> getAvailableMedications() {
		// get all the medications from this org
		SmartList<DrugTemplate> all = medicationSource.getDrugTemplates();
		SmartList<DrugTemplate> orgMedications = SmartList.filterEquals(all, patientRecord, AbstractEventLink.OWNING_ORGANISATION_KEY_FUNCTION);

		// only show current drugs
		SmartList<DrugTemplate> result = SmartList.filterEquals(orgMedications, false, MedicationBase.endedFilter);

		result.sortBy(MedicationBase.nameComparator);

		return result;
	}

	public static void open(Organisation org, MedicationRequestBundle source) {
		ScreenRouter.openScreen(new SelectMedicationScreen(org, source));
	}

	private void submitRequest() {
		MedicationRequestAdapter adapter = getListAdapter();

		ExtendedHashSet items = adapter.getSelectedItems();
		SmartList<PrescriptionRequestWrapper> requestItems = PrescriptionRequestWrapper.wrapAll(items);

		// An empty selection is rejected only when custom requests are off; with them on, the page
		// opens with an empty list.
		if (!patientRecord.getSpineSettings().isMedReqCustom() && SmartList.isNullOrEmpty(requestItems)) {
			Dialogs.showLegacyLocalizedKeyed("Select at least one medication to request.");
		} else {
			MedicationRequestPage.open(requestItems, patientRecord, medicationSource);
		}
	}

	private void partitionByAvailability(SmartList<? extends MedicationBase> drugs, SmartList<MedicationBase> availableList, SmartList<MedicationBase> unrequestableList) {
		for (int i = 0, size = drugs.size(); i < size; i++) {
			MedicationBase drug = drugs.get(i);
			// Only items with no reason against a request can be requested.
			if (drug.canBeRequested()) {
				availableList.add(drug);
			} else {
				unrequestableList.add(drug);
			}
		}
	}

	@Override
	public boolean handleUnknownAction(String action) {
		if (action.equals("Next")) {
			submitRequest();
			return true;
		}
		return false;
	}

	@Override
	protected ViewItem createHeader() {
		LayoutContainer layout = createHorizontalPanel(Orientation.VERTICAL);
		// A non-blank "Medication" message from the org settings is shown as expandable text above
		// the instructions.
		String spineMedication = patientRecord.getSpineSettings().getServletMessage("Medication");
		if (!StringUtils.isNullOrBlank(spineMedication)) {
			ExpandableTextWidget childWidget = new ExpandableTextWidget(this, true);
			childWidget.setText(spineMedication);
			layout.addChild(childWidget);
		}

		layout.addChild(buildHeaderText(patientRecord));
		return layout;
	}

	@Override
	public void onLeave() {
		boolean allowAnyRequest = patientRecord.getSpineSettings().isMedReqCustom();
		// The list is rebuilt each time this hook runs.
		availableItems = buildSectionedList();

		// Without custom requests, an empty result shows an error naming the organisation.
		if (!allowAnyRequest && SmartList.isNullOrEmpty(availableItems)) {
			String orgName = patientRecord.getName();
			String title = Localizer.translateSimple("Error");
			String message = Localizer.formatObject("You have no medication available to request from {0}.", orgName);
			showMessageDialog(title, message);
		}
	}

	@Override
	protected boolean isSearchEnabled() {
		return false;
	}

	@Override
	public ViewItem createLayout() {
		showSnackbarTx("Next", "patientrecord_medications");
		return super.createLayout();
	}

	@Override
	public Object fetchRefreshData() {
		return null;
	}

	@Override
	public void onRefreshResult(Object result) {

	}

	@Override
	public boolean getRefreshable() {
		return false;
	}

	@Override
	public void hideFabButton() {
		super.hideFabButton();
		// The divider is turned off before the sectioned items are loaded.
		getListView().setHasDivider(false);
		MedicationRequestAdapter adapter = getListAdapter();
		adapter.setItems(availableItems);
	}

	@Override
	protected MedicationRequestAdapter createAdapter() {
		return new MedicationRequestAdapter(this);
	}

	private MedicationRequestBundle medicationSource = null;
	private Organisation patientRecord = null;
	private SmartList<Object> availableItems = null;
}
