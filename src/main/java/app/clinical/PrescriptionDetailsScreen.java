/*
 * Shows either one prescription or one medication request, depending on which static opener built
 * the screen. showPrescriptionDetails sets prescription, showRequestDetails sets requestItem and
 * requestList, and both set repository before opening. createLayout branches on whether
 * prescription is null. It adds a date card and the organisation's contact details, then either
 * the prescribed-medication section or the request section. The collection card's press runs
 * pharmacy commands when the prescription has an ETP UUID, and opens contact details when it does
 * not. The request section can offer "Request Again", which rebuilds the drug list and opens the
 * request page.
 */
package app.clinical;

import java.util.ArrayList;

import app.clinical.TextDisplayable.Emphasis;
import app.clinical.IconWidget.IconSize;
import app.clinical.LayoutContainer.Alignment;
import app.clinical.LayoutContainer.Orientation;
import app.clinical.MedicationRequestsScreen.MedicationDetailsView;
import app.clinical.Prescription.PrescriptionIssue;

public class PrescriptionDetailsScreen extends Screen {

	/**
	 * Set only by showRequestDetails; null on the prescription path.
	 */
	private PrescriptionRequestHeader requestItem = null;
	/**
	 * Starts empty and stays empty on the prescription path.
	 */
	private SmartList<MedicationChangeRequest> requestList = new SmartList<MedicationChangeRequest>();
	private MedicationRequestBundle repository = null;
	/**
	 * Set only by showPrescriptionDetails; createLayout uses whether it is null to pick the view
	 * it builds.
	 */
	private Prescription prescription = null;
	/**
	 * Created in createLayout; handleUnknownAction uses it for presses on prescriptions without an
	 * ETP UUID.
	 */
	private ContactDetailsItem contactDetails = null;
	/**
	 * Created in addPrescribedMedication and filled by addCollectionInfo; pharmacy commands are
	 * dispatched from it.
	 */
	private CardPanel collectionCard = null;

	/**
	 * With no authorisation date set, only "not ready" text is shown and no barcode is added. Once
	 * the prescription is authorised, a barcode of the ETP UUID and the UUID as text go below the
	 * card. A blank pharmacy name chooses the generic wording.
	 */
	private void addCollectionInfo(RowWrapper row) {
		String pharmacyName = prescription.getPharmacyName();
		if (prescription.getDtAuthorised().isUnset()) {
			collectionCard.setTitleText(Localizer.translateSimple("Not ready for collection"));
			String notReady = Localizer.translateSimple("This prescription needs signing by a clinician before it can be collected. Once this is done, you will be able to collect it from any pharmacy.");
			if (!StringUtils.isBlank(pharmacyName)) {
				notReady = Localizer.formatObject("This prescription needs signing by a clinician before it can be collected. Once this is done, you will be able to collect it from {0}.", pharmacyName);
			}
			collectionCard.setCaptionText(notReady);
		} else {
			if (!StringUtils.isBlank(pharmacyName)) {
				collectionCard.setTitleText(Localizer.formatObject("Collect from {0}", pharmacyName));
				String pharmacyAddrDisplay = prescription.getPharmacyAddress();
				SmartList<String> pharmacyInfo = new SmartList<String>();
				// addNonBlank skips a blank address, which leaves only the barcode instruction.
				pharmacyInfo.addNonBlank(pharmacyAddrDisplay);
				pharmacyInfo.add(Localizer.translateSimple("Show this barcode to collect your prescription."));
				collectionCard.setCaptionLines(pharmacyInfo);
			} else {
				collectionCard.setTitleText(Localizer.translateSimple("Pharmacy Collection"));
				collectionCard.setCaptionText(Localizer.translateSimple("Go to a pharmacy and show this barcode to collect your prescription."));
			}

			String etpUuid = prescription.getEtpUuid();
			BarcodeControl barcode = createBarcode(BarcodeControl.BarcodeType.CODE128, etpUuid);
			// The barcode spans the full width but is cropped to the height of a large icon.
			barcode.setFullWidthCropHeight(IconSize.LARGE.getHeight());
			row.addChild(barcode);
			row.addAligned(createTextLines(etpUuid, 0), Alignment.CENTRED);
		}
	}

	private void addRequestSection(LayoutContainer parent) {
		// The heading appears only when there are requests, but the panel below is added in every
		// case.
		if (!SmartList.isNullOrEmpty(requestList)) {
			HeadingPanel hp = new HeadingPanel(this);
			hp.setLocalizedHeading("Requested Medication");
			parent.addChild(hp);
		}
		int idx = 0;
		RowWrapper rw = createPanel(Orientation.VERTICAL);
		rw.setMargins(Spacing.NONE, Spacing.NONE, Spacing.NONE, Spacing.NONE);
		rw.setItemGap(Spacing.NONE);
		parent.addChild(rw);
		for (idx = 0; idx < requestList.size(); idx++) {
			MedicationChangeRequest mcr = requestList.get(idx);
			CardPanel request = new CardPanel(this, false, false, false);
			bindRequestItem(request, mcr);
			rw.addChild(request);
		}

		// Reads requestItem without a null check, so this section relies on showRequestDetails
		// having set it.
		String notes = requestItem.getNotesText();
		if (!StringUtils.isBlank(notes)) {
			CardPanel notesPanel = new CardPanel(this, false, false, false);
			notesPanel.setTitleText(Localizer.translateSimple("Medication request notes"));
			notesPanel.setCaptionText(notes);
			notesPanel.setImageOrHide("patientrecord_notes");
			notesPanel.applyStyle(IconSize.MEDIUM);
			rw.addChild(notesPanel);
		}

		// Collects distinct, non-blank prescription IDs. For example, requests carrying P1, P1, a
		// blank and P2 give [P1, P2].
		SmartList<String> presIds = new SmartList<String>();
		for (idx = 0; idx < requestList.size(); idx++) {
			MedicationChangeRequest mcr = requestList.get(idx);
			String pId = mcr.getPrescriptionId();
			if (!StringUtils.isBlank(pId)) {
				presIds.addIfAbsent(pId);
			}
		}

		SmartList<Prescription> linkedItems = new SmartList<Prescription>();
		for (int y = 0; y < presIds.size(); y++) {
			String pId = presIds.get(y);
			// IDs the repository cannot find are dropped, so they get no linked card.
			Prescription p = repository.findPrescription(pId);
			if (p != null) {
				linkedItems.add(p);
			}
		}

		// With offset 0, the loop covers every linked prescription.
		int offset = 0;
		if (!SmartList.isNullOrEmpty(linkedItems)) {
			HeadingPanel hp = new HeadingPanel(this);
			hp.setLocalizedHeading("Linked Prescriptions");
			parent.addChild(hp);

			rw = createPanel(Orientation.VERTICAL);
			rw.setMargins(Spacing.NONE, Spacing.NONE, Spacing.NONE, Spacing.NONE);
			rw.setItemGap(Spacing.NONE);
			parent.addChild(rw);
			for (idx = offset; idx < linkedItems.size(); idx++) {
				Prescription p = linkedItems.get(idx);
				MedicationDetailsView mdv = new MedicationDetailsView(this);
				mdv.showPrescription(p, repository);
				rw.addChild(mdv);
				mdv.setAction(IconSize.MEDIUM);
			}
		}

		// "Request Again" is offered only when the request has items and none of them are pending.
		if (!SmartList.isNullOrEmpty(requestList)) {
			if (!requestItem.hasPendingRequests(repository)) {
				parent.addChild(createButtonTx(Emphasis.HIGH_EMPHASIS, "Request Again"));
			}
		}
	}

	private void addPrescribedMedication(LayoutContainer parent) {
		HeadingPanel hp = new HeadingPanel(this);
		hp.setLocalizedHeading("Prescribed Medication");
		parent.addChild(hp);

		int idx;
		boolean hasCollectionInfo = false;
		RowWrapper row = createPanel(Orientation.VERTICAL);
		row.setMargins(Spacing.NONE, Spacing.NONE, Spacing.NONE, Spacing.NONE);
		row.setItemGap(Spacing.NONE);
		parent.addChild(row);
		ArrayList<PrescriptionIssue> issues = prescription.getIssues();
		for (idx = 0; idx < issues.size(); idx++) {
			PrescriptionIssue issue = issues.get(idx);
			CardPanel card = new CardPanel(this, false, false, false);
			bindPrescriptionItem(card, issue);
			row.addChild(card);
		}

		row = createPanel(Orientation.VERTICAL);
		row.setMargins(Spacing.NONE, Spacing.SMALL, Spacing.NONE, Spacing.NONE);
		parent.addChild(row);
		// createPharmacyLink adds one entry on either of its branches. For other prescriptions,
		// the flag depends on whether the contact menu has entries.
		if (prescription.hasEtpUuid()) {
			hasCollectionInfo = !CommandQueue2.isEmpty(createPharmacyLink());

		} else {
			hasCollectionInfo = !CommandQueue2.isEmpty(contactDetails.getContactMenu());
		}

		// The flag becomes the card's second constructor argument. The card's action string is
		// handled in handleUnknownAction.
		collectionCard = new CardPanel(this, false, hasCollectionInfo, false);
		collectionCard.setImageOrHide("pharmacy");
		collectionCard.applyStyle(IconSize.MEDIUM);
		collectionCard.setActionAndLabel(this, "Collection info pressed");

		row.addChild(collectionCard);
		if (prescription.hasEtpUuid()) {
			addCollectionInfo(row);
		} else {
			// Without an ETP UUID there is no barcode, so the caption points the patient to the
			// issuing organisation instead.
			String organisation = prescription.getOrganisation().getName();
			collectionCard.setCaptionText(Localizer.formatObject("If you haven't already, you need to pick up the paper prescription from {0} before going to a pharmacy to collect your medication.", organisation));
		}

		// Now look for the 'Originating' prescription request
		SmartList<String> requestIds = new SmartList<String>();
		ArrayList<MedicationChangeRequest> changeRequestBundle = repository.getChangeRequests();
		// Every change request tied to this prescription adds its header ID once. For example, two
		// items from one request give a single header.
		for (idx = 0; idx < changeRequestBundle.size(); idx++) {
			MedicationChangeRequest mcr = changeRequestBundle.get(idx);
			if (mcr.getPrescriptionId().equals(prescription.getUniqueId())) {
				requestIds.addIfAbsent(mcr.getRequestHeaderId());
			}
		}

		int requestOffset = 0;
		if (!SmartList.isNullOrEmpty(requestIds)) {
			HeadingPanel requestsHeading = new HeadingPanel(this);
			requestsHeading.setLocalizedHeading("Original Medication Requests");
			parent.addChild(requestsHeading);
			row = createPanel(Orientation.VERTICAL);
			row.setMargins(Spacing.NONE, Spacing.NONE, Spacing.NONE, Spacing.NONE);
			row.setItemGap(Spacing.NONE);
			parent.addChild(row);
			for (idx = requestOffset; idx < requestIds.size(); idx++) {
				String requestId = requestIds.get(idx);
				// The found header is passed straight to showRequest.
				PrescriptionRequestHeader prh = repository.findHeader(requestId);
				MedicationDetailsView mdv = new MedicationDetailsView(this);
				mdv.showRequest(prh, repository);
				row.addChild(mdv);
				mdv.setAction(IconSize.MEDIUM);
			}
		}
	}

	private CommandQueue2 createPharmacyLink() {
		CommandQueue2 mb = new CommandQueue2();
		// A blank pharmacy address gives the "Find a Pharmacy Near Me" entry, otherwise "View
		// Pharmacy on Map". Each name is the action string handleUnknownAction receives.
		if (StringUtils.isBlank(prescription.getPharmacyAddress())) {
			mb.enqueueWithSummary(this, "Find a Pharmacy Near Me", "map");
		} else {
			mb.enqueueWithSummary(this, "View Pharmacy on Map", "map");
		}
		return mb;
	}

	public static void showPrescriptionDetails(Prescription prescription,
			MedicationRequestBundle repository) {
		// Both openers assign fields before openScreen, so createLayout sees them when it builds
		// the view.
		PrescriptionDetailsScreen pds = new PrescriptionDetailsScreen();
		pds.prescription = prescription;
		pds.repository = repository;
		pds.setTitleFormatted("Prescription Details");
		ScreenRouter.openScreen(pds);
	}

	public static void showRequestDetails(PrescriptionRequestHeader requestItem,
			MedicationRequestBundle repository) {
		PrescriptionDetailsScreen pds = new PrescriptionDetailsScreen();
		pds.requestItem = requestItem;
		// The request's items come from the repository's change requests for this header.
		pds.requestList = repository.getChangeRequestsFor(requestItem);
		pds.repository = repository;
		pds.setTitleFormatted("Request Details");
		ScreenRouter.openScreen(pds);
	}

	private void styleMedicationButton(CardPanel button) {
		button.setImageOrHide("pat_add_medication");
		button.applyStyle(IconSize.MEDIUM);
	}

	/**
	 * Resolves each requested item back to its medication in the repository and opens the request
	 * page for the same organisation.
	 */
	private void requestAgain() {
		Organisation organisation = requestItem.getOwningOrganisation();
		SmartList<PrescriptionRequestWrapper> drugList = new SmartList<PrescriptionRequestWrapper>();
		for (int idx = 0; idx < requestList.size(); idx++) {
			MedicationChangeRequest mcr = requestList.get(idx);
			MedicationBase base = mcr.findMedication(repository);
			drugList.add(new PrescriptionRequestWrapper(base));
		}

		MedicationRequestPage.open(drugList, organisation, repository);
	}

	@Override
	public SmartList<MenuEntry> getToolbarButtonsImpl() {
		return null;
	}

	@Override
	public boolean handleUnknownAction(String action) {
		if (action.equals("Request Again")) {
			requestAgain();
		} else if (action.equals("Collection info pressed")) {
			// Follows the same hasEtpUuid split that addPrescribedMedication used, so the press
			// matches the way the card was built.
			if (prescription.hasEtpUuid()) {
				createPharmacyLink().dispatchIfPending(collectionCard);
			} else {
				contactDetails.onButtonPressed(ContactDetailsItem.detailsPressedAction);
			}
		} else if (action.equals("View Pharmacy on Map")) {
			String address = prescription.getPharmacyAddress();
			AppFacade.getController().deleteFile(address);
		} else if (action.equals("Find a Pharmacy Near Me")) {
			AppFacade.getController().deleteFile(Localizer.translateSimple("Pharmacy"));
		} else {
			return false;
		}
		// Every matched action returns true; only the final else returns false.
		return true;
	}

	public void bindPrescriptionItem(CardPanel button, PrescriptionIssue issue) {
		button.setTitleText(issue.getDrug());
		// Joins quantity and dose with " - ". For example, "28 tablets" and "one daily" give "28
		// tablets - one daily".
		button.setCaptionText(SmartList.joinWith(SmartList.of(new String[] { issue.getQuantity(), issue.getDose() }), " - ", "", false));
		styleMedicationButton(button);
	}

	public void bindRequestItem(CardPanel card, MedicationChangeRequest mcr) {
		// The caption lines run in this order: description, optional notes, outcome, non-blank
		// collection details, last issued, and last requested date.
		MedicationBase base = mcr.findMedication(repository);
		card.setTitleText(base.getName());

		SmartList<String> childStrings = new SmartList<String>();
		childStrings.add(base.getDrugDescription());
		String notes = mcr.getRequestDetails();
		if (!StringUtils.isBlank(notes)) {
			childStrings.add(Localizer.formatObject("Notes: {0}", notes));
		}
		childStrings.add(mcr.describeOutcome());
		childStrings.addNonBlank(mcr.getCollectionDetails());
		childStrings.add(base.getLastIssuedText());
		childStrings.add(Localizer.formatObject("Last requested: {0}", mcr.getDEvent().formatDate()));
		card.setCaptionLines(childStrings);

		styleMedicationButton(card);
	}

	@Override
	public ViewItem createLayout() {
		// The date and organisation come from whichever of prescription or requestItem the opener
		// set.
		DateTime dtEvent = null;
		Organisation owningOrganisation = null;
		if (prescription != null) {
			dtEvent = prescription.getDtEvent();
			owningOrganisation = prescription.getOrganisation();
		} else {
			dtEvent = requestItem.getDtEvent();
			owningOrganisation = requestItem.getOwningOrganisation();
		}
		LayoutContainer lc = createHorizontalPanel(Orientation.VERTICAL);
		CardPanel button = new CardPanel(this, true, false, false);
		button.applyStyle(IconSize.MEDIUM);
		button.setImageOrHide("appointment_datetime");
		button.setTitleText(dtEvent.formatDateTime());
		lc.addChild(button);

		contactDetails = new ContactDetailsItem(this, owningOrganisation, true, true);
		contactDetails.setDetailsListener(IconSize.MEDIUM);
		lc.addChild(contactDetails);

		if (prescription != null) {
			addPrescribedMedication(lc);
		} else {
			addRequestSection(lc);
		}

		return lc;
	}

	@Override
	public Object fetchRefreshData() {
		return null;
	}

	@Override
	public boolean getRefreshable() {
		return false;
	}

	@Override
	public void onRefreshResult(Object data) {
	}

}
