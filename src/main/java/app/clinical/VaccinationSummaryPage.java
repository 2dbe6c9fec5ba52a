/*
 * A screen that summarises a vaccination's patient and offers the vaccination certificate. The
 * layout shows an icon, the part title, the name, the date of birth and an optional national id.
 * It adds a View Certificate card only when certificate HTML or a save reply is present, and a
 * floating Next Patient button that closes the screen. Viewing uses the HTML already held when
 * there is some. Otherwise it fetches the certificate in the background by the last saved data id
 * and the patient id, stores the decoded HTML and hands it to the record exporter.
 */
package app.clinical;

import app.clinical.IconWidget.IconColour;
import app.clinical.IconWidget.IconSize;
import app.clinical.LayoutContainer.Alignment;
import app.clinical.LayoutContainer.Orientation;
import app.clinical.StyledText.TextStyle;

public class VaccinationSummaryPage extends Screen {

	private VaccinationPending patient = null;
	/**
	 * Filled by the constructor or by a successful fetch. After a fetch, later views reuse it
	 * without sending another request.
	 */
	private String certificateHtml = "";
	private SavePatientReply certificateHandler = null;

	public VaccinationSummaryPage(VaccinationPending patient, String certificateHtml, SavePatientReply savePatientReply) {

		this.setTitleFormatted("Vaccination Summary");
		this.certificateHtml = certificateHtml;
		this.certificateHandler = savePatientReply;
		this.patient = patient;
	}

	private void onCertificateResult(ServerResponse input){

		// The outer response status must be 0 and the payload status must be 101. Any other value
		// ends with the same error message.
		if (input.getStatus() != 0) {
			Dialogs.showLegacyShort("There was an error retrieving the vaccination certificate. You can view it manually from within the patient record.");
			return;
		}

		GetBinaryDataReply payload = (GetBinaryDataReply) input.getPayload();

		if (payload.getStatus() != 101) {
			Dialogs.showLegacyShort("There was an error retrieving the vaccination certificate. You can view it manually from within the patient record.");
			return;
		}

		SmartList<AttachmentData> attachments = payload.getAttachments();
		AttachmentData singleAttachment = attachments.getSingle();

		// A missing single attachment shows the error message instead of saving anything.
		if (singleAttachment == null) {
			Dialogs.showLegacyShort("There was an error retrieving the vaccination certificate. You can view it manually from within the patient record.");
		} else {
			// Keeping the decoded HTML lets a later tap open it directly through the first branch
			// of viewCertificate.
			this.certificateHtml = StringUtils.bytesToString(singleAttachment.getData());
			RecordExporter.saveFileToRecords(this.certificateHtml, "VaccCertificate",
				Localizer.translateSimple("There was an error retrieving the vaccination certificate. You can view it manually from within the patient record."));
		}
	}

	public static void showVaccinationSummary(VaccinationPending patient, String certificateHtml, SavePatientReply certificateHandler) {
		VaccinationSummaryPage page = new VaccinationSummaryPage(patient, certificateHtml, certificateHandler);
		ScreenRouter.openScreen(page);
	}

	private void viewCertificate(){
		if (!StringUtils.isNullOrBlank(this.certificateHtml)) {
			RecordExporter.saveFileToRecords(this.certificateHtml, "VaccCertificate",
					Localizer.translateSimple("Failed to open certificate."));
		} else if (this.certificateHandler != null) {

			final String patientId = this.certificateHandler.getSavedPatientId();
			// Uses the most recently saved data id. A null or blank id shows an error, and no
			// request is sent.
			final String unscId = this.certificateHandler.getSavedDataIds().peekLast();

			if(StringUtils.isNullOrBlank(unscId)){
				Dialogs.showLegacyShort("No vaccination certificate could be created for this vaccination. Contact Example Systems if this problem persists.");
				return;
			}

			// The provider sends the request in the background; the consumer then passes the
			// response to onCertificateResult.
			Provider<ServerResponse> provider = new Provider<ServerResponse>() {
				@Override
				public ServerResponse get() {
					return ApiClient.sendById(unscId, patientId);
				}
			};

			Consumer<ServerResponse> consumers = new Consumer<ServerResponse>() {

				@Override
				public void accept(ServerResponse input) {
					onCertificateResult(input);
				}
			};

			BackgroundTasks.execute(provider, consumers, "getting vacc certificate");
		} else {
			// createLayout adds the card only when one of the two exists, so this branch only
			// logs.
			Logger.logWarning("The certificate HTML is empty and the handler is null. The View Certificate button shouldn't have shown to enable you to get here, since you can't get the certificate.");
		}
	}

	@Override
	public boolean canRefresh() {
		// A refresh is treated as leaving: the screen is popped and false is returned.
		ScreenRouter.popScreen();
		return false;
	}

	@Override
	public boolean onButtonPressed(String action) {
		// Next Patient is the floating button's command and pops this screen. Commands not handled
		// here go to Screen.
		if(action.equals("Next Patient")){
			ScreenRouter.popScreen();
		} else if(action.equals("ViewCertificate")) {
			this.viewCertificate();
		} else {
			return super.onButtonPressed(action);
		}
		return true;
	}

	@Override
	protected ViewItem createLayout() {

		Orientation vertical = Orientation.VERTICAL;
		LayoutContainer layout = this.createHorizontalPanel(vertical);
		layout.setTopGap(Spacing.MEDIUM);
		layout.setItemGap(Spacing.MEDIUM);

		layout.setStartGap(Spacing.SMALL);
		layout.setEndGap(Spacing.SMALL);

		LayoutContainer mainContent = this.createPanel(vertical);
		layout.addChild(mainContent);
		mainContent.setTopGap(Spacing.MEDIUM);
		mainContent.setBottomGap(Spacing.MEDIUM);

		IconWidget icon = this.createImageButton("patientrecord_vaccination",
				IconSize.LARGE, IconColour.ACCENT);
		mainContent.addAligned(icon, Alignment.CENTRED);

		StyledText instructionsTitle = mainContent.addAligned(this.createTextLines(this.patient.getPartTitle(), 0), Alignment.CENTRED);
		instructionsTitle.setStyle(TextStyle.TITLE);

		mainContent.addAligned(this.createTextLines(this.patient.getName(), 0), Alignment.CENTRED).setStyle(TextStyle.TITLE);

		mainContent.addAligned(this.createBodyLabel(this.patient.getDateOfBirthText()), Alignment.CENTRED);

		// The id type is narrowed to short for the suffix lookup, and the label is added only when
		// the result is not blank.
		String context = PasIdTypes.withPasIdSuffix((short) this.patient.getIdType(), this.patient.getNationalId());
		if(StringUtils.isNotBlank(context)) {
			mainContent.addAligned(this.createBodyLabel(context), Alignment.CENTRED);
		}

		if(!StringUtils.isNullOrBlank(this.certificateHtml) || this.certificateHandler != null) {
			CardPanel cardButton = layout.addChild(new CardPanel(this, true, true, false, false));
			cardButton.setTitleText("View Certificate");
			cardButton.setImage("circle_tick");
			cardButton.setImageTint(Colour.SLATE_BLUE);
			cardButton.setActionCommand("ViewCertificate");
		}

		//Add a floating action button to perform the next patient action and to pop the view
		this.setFloatingActionButtonTx("Next Patient");

		return layout;
	}
}
