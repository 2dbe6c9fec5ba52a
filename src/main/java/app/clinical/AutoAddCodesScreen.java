/*
 * Runs OCR over a patient's selected documents, turns matched terms into new Diagnosis codes, lets
 * the user add, edit or remove codes, and saves them to the patient under the given event. onLeave
 * resets the code and file-outcome lists and starts runOcr, whose background task sorts each
 * document into codes, unsupported or failed, and whose completion callback refreshes the status
 * text and rebuilds one CodeReadingRow per code. codes stays null until that reset, which
 * updateStatus reports as extraction in progress. Saving, and confirming the cancel dialog, both
 * save the patient before the screen is popped.
 */
package app.clinical;

import java.util.ArrayList;

public final class AutoAddCodesScreen extends Screen {
    private Patient patient = null;
    private Event event = null;
    private SmartList<SelectedFile> documents = new SmartList<>();
    /**
     * Filled by extractText during OCR; failed documents can be retried through the Retry button,
     * unsupported ones cannot.
     */
    private SmartList<SelectedFile> unsupportedDocuments = new SmartList<>();
    private SmartList<SelectedFile> failedDocuments = new SmartList<>();
    /**
     * Null until onLeave first assigns it. Rows in codesList are kept in the same order as this
     * list, which removeCode relies on.
     */
    private SmartList<Diagnosis> codes = null;
    private StyledText statusLabel = null;
    private StyledText codesLabel = null;
    private LayoutContainer codesList = null;
    private TextDisplayable retryButton = null;
    private LayoutContainer statusRow = null;

    public AutoAddCodesScreen(Patient patient, Event event, SmartList<SelectedFile> documents) {
        setTitleFormatted("Automatically add codes");
        this.patient = patient;
        this.event = event;
        this.documents = documents;
    }

    /**
     * Swaps in an empty failed list before rerunning, so only documents that fail again are listed
     * afterwards; codes from documents that now succeed are appended to the existing codes.
     */
    private void retryFailedDocuments() {
        Logger.log("Retrying to extract text from failed documents:");
        SmartList.dumpVector(failedDocuments);

        SmartList<SelectedFile> retryList = failedDocuments;
        failedDocuments = new SmartList<>();

        runOcr(retryList);
    }

    /**
     * Copies each code's validator units onto it when a validator exists, ties it to the event and
     * appends it to the patient's diagnosis list; closeScreen then saves the patient.
     */
    private void saveCodes() {
        ArrayList<Diagnosis> diagnoses = patient.getDiagnoses();

        for (int i = 0; (i < SmartList.sizeOf(codes)); i++) {
            Diagnosis code = codes.get(i);
            NumberValidator validator = code.getNumberValidator();

            if (validator != null) {
                code.setUnits(validator.getUnits());
            }

            code.setEvent(event);
            diagnoses.add(code);
        }

        closeScreen();
    }

    /**
     * Saving happens first; popping the screen and refreshing ITEM_AK run only in the callback
     * handed to savePatientThen.
     */
    private void closeScreen() {
        Runnable closeScreen = new Runnable() {
            @Override
            public void run() {
                ScreenRouter.popScreen();
                ActionRegistry.ITEM_AK.refresh();
            }
        };

        Session.savePatientThen(patient, true, closeScreen);
    }

    /**
     * Returns true for Save, Add and Retry, including when isValid refuses the save; any other
     * command goes to the base screen.
     */
    @Override
    public boolean handleUnknownAction(String command) {
        if (command.equals("Save")) {
            if (isValid()) {
                saveCodes();
            }
        }
        else if (command.equals("Add")) {
            addNewCode();
        }
        else if (command.equals("Retry")) {
            retryFailedDocuments();
        }
        else {
            return super.handleUnknownAction(command);
        }

        return true;
    }

    /**
     * Failed files are listed before unsupported ones, each block ending in a blank line, and the
     * Retry button shows only when some files failed. The whole status row is hidden when neither
     * list has entries.
     */
    private void updateStatus() {
        StringBuilder statusMessage = StringBuilders.newBuilder();

        if (SmartList.isNullOrEmpty(failedDocuments) == false) {
            statusMessage.append(Localizer.translateSimple("There was an error processing the following files:"));
            appendDocumentNames(statusMessage, failedDocuments);

            statusMessage.append("\r\n\r\n");
            retryButton.setVisible(true);
        }
        else {
            retryButton.setVisible(false);
        }

        if (SmartList.isNullOrEmpty(unsupportedDocuments) == false) {
            statusMessage.append(Localizer.translateSimple("The following files were not processed as they are unsupported:"));
            appendDocumentNames(statusMessage, unsupportedDocuments);
            statusMessage.append("\r\n\r\n");
        }

        String statusText = StringBuilders.toStringAndWipe(statusMessage);
        statusLabel.setText(statusText);
        statusRow.setVisible(StringUtils.isNullOrEmpty(statusText) == false);

        String codesText = "";

        // Three code states: null before extraction has been started, empty when nothing matched,
        // otherwise the guidance for checking found codes.
        if (codes == null) {
            codesText = Localizer.translateSimple("Extracting codes from documents...");
        }
        else if (SmartList.isNullOrEmpty(codes)) {
            codesText = Localizer.translateSimple("There were no codes found in the selected documents. You should add any codes manually before saving. NB you can only add pathology codes via this screen. To add other codes, use the Add Data button in the record.");
        }
        else {
            codesText = Localizer.translateSimple("The following codes were found in the selected documents. You should check that these code have been identified correctly, removing or changing any that are incorrect. If any codes are missing then you should add these manually. NB you can only add pathology codes via this screen. To add other codes, use the Add Data button in the record.");
        }

        codesLabel.setTextOrHide(codesText);
    }

    /**
     * Each name starts with a CRLF and a bullet, so the list begins on the line after its heading.
     */
    private void appendDocumentNames(StringBuilder output, SmartList<SelectedFile> documents) {
        for (int i = 0; (i < documents.size()); i++) {
            SelectedFile document = documents.get(i);
            String storageName = document.getStorageName();
            output.append("\r\n");
            output.append("\u2022 ");
            output.append(storageName);
        }
    }

    /**
     * Sorts one document into exactly one outcome: no handler found means unsupported, a null text
     * from getKind means failed, otherwise its codes are added.
     */
    private void extractText(SelectedFile document) {
        String storageName = document.getStorageName();
        BinaryPayload validator = document.findValidator();

        if (validator == null) {
            Logger.log("Not extracting diagnoses on " + storageName + " as I couldn't find an ocr implementation to handle it");
            unsupportedDocuments.add(document);
            return;
        }

        String ocrText = validator.getKind();

        if (ocrText == null) {
            Logger.log("Failed to extract text from " + storageName);
            failedDocuments.add(document);
            return;
        }

        // Raw OCR text is logged only in dev environments.
        if (AppState.isDevEnvironment()) {
            Logger.log(ocrText);
        }

        addCodesFromText(ocrText);
    }

    private void extractAll(final SmartList<SelectedFile> documents) {
        for (int i = 0; (i < documents.size()); i++) {
            SelectedFile document = documents.get(i);
            extractText(document);
        }
    }

    private void addCodesFromText(String ocrText) {
        // Every key of the term index built from the text and all OCR mapping rules becomes a new
        // Diagnosis with that read code. Nothing here skips a code already added from another
        // document.
        MultiValueMap<String, SmartList<String>> matcher = TextMatcher.buildTermIndex(ocrText, OcrMappingRule.loadAll());
        ArrayList<String> matchedCodes = matcher.keyList();

        for (int i = 0; (i < matchedCodes.size()); i++) {
            String code = matchedCodes.get(i);
            Diagnosis newCode = Diagnosis.createNew();
            newCode.setReadCode(code);

            codes.add(newCode);
        }
    }

    /**
     * Extraction runs through BackgroundTasks; status and rows are refreshed only in the
     * completion callback, after every document in the batch has been processed.
     */
    private void runOcr(final SmartList<SelectedFile> documents) {
        Runnable ocrTask = new Runnable() {
            @Override
            public void run() {
                extractAll(documents);
            }
        };

        Runnable onComplete = new Runnable() {
            @Override
            public void run() {
                updateStatus();
                refreshCodeRows();
            }
        };

        BackgroundTasks.runAsync(ocrTask, onComplete, "Performing OCR on documents");
    }

    public static void show(Patient patient, Event event, SmartList<SelectedFile> documents) {
        AutoAddCodesScreen screen = new AutoAddCodesScreen(patient, event, documents);
        ScreenRouter.openScreen(screen);
    }

    /**
     * Each call throws away previous codes and file outcomes and reruns OCR over every document
     * passed to the constructor.
     */
    @Override
    public void onLeave() {
        super.onLeave();

        codes = new SmartList<>();
        unsupportedDocuments = new SmartList<>();
        failedDocuments = new SmartList<>();
        runOcr(documents);
    }

    /**
     * Needs codes to be non-null. The blank row is appended to the end of codesList to match the
     * code's position in codes, then scrolled into view.
     */
    public void addNewCode() {
        Diagnosis newCode = Diagnosis.createNew();
        codes.add(newCode);
        CodeReadingRow newRow = addCodeRow(newCode);
        scrollToWidget(newRow);
    }

    private CodeReadingRow addCodeRow(Diagnosis code) {
        CodeReadingRow row = new CodeReadingRow(this, code);
        codesList.addChild(row);
        return row;
    }

    /**
     * createLayout calls this while codes may still be null, so the loop bound comes from
     * SmartList.sizeOf rather than codes.size(). Every row is cleared and rebuilt so codesList
     * mirrors codes index by index.
     */
    private void refreshCodeRows() {
        codesList.removeAllChildren();
        for (int i = 0; (i < SmartList.sizeOf(codes)); i++) {
            Diagnosis code = codes.get(i);
            addCodeRow(code);
        }
    }

    /**
     * Refreshes the status text each time the floating button is hidden, after the base behaviour.
     */
    @Override
    public void hideFabButton() {
        super.hideFabButton();
        updateStatus();
    }

    @Override
    public ViewItem createLayout() {
        LayoutContainer column = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        column.setPadding(Spacing.SMALL, Spacing.NONE, Spacing.SMALL, Spacing.NONE);

        statusRow = createHorizontalPanel(LayoutContainer.Orientation.HORIZONTAL);
        statusRow.setStretchColumn(1);
        column.addChild(statusRow);

        statusLabel = createTextWithLines(0);
        statusLabel.setStyle(StyledText.TextStyle.CAPTION_WARNING);
        statusRow.addChild(statusLabel);

        retryButton = createButtonTx(TextDisplayable.Emphasis.LOW_EMPHASIS, "Retry");
        statusRow.addChild(retryButton);

        codesLabel = createTextWithLines(0);
        codesLabel.setStyle(StyledText.TextStyle.CAPTION_SUMMARY);
        column.addChild(codesLabel);

        IconWidget addIcon = createIconWidget(IconWidget.IconSize.MEDIUM_LARGE, "circle_add");
        addIcon.setTint(Colour.DEFAULT_TINT);
        // The Add command reaches handleUnknownAction, which routes it to addNewCode.
        addIcon.setActionCommand("Add");
        column.addAligned(addIcon, LayoutContainer.Alignment.END);

        codesList = createHorizontalPanel(LayoutContainer.Orientation.VERTICAL);
        column.addChild(codesList);
        refreshCodeRows();

        showSnackbarTx("Save", "fab_save");
        return column;
    }

    @Override
    public Colour resolveBackground(ViewItem widget) {
        return Colour.OFF_WHITE;
    }

    /**
     * Shows a confirmation instead of refreshing; confirming runs closeScreen, which saves the
     * patient and pops the screen. Always returns false.
     */
    @Override
    public boolean canRefresh() {
        Startable close = new Startable() {
            @Override
            public void onStart() {
                closeScreen();
            }

            @Override
            public void onStop() {}
        };


        Dialogs.showLegacyYesNoAction(close, "Are you sure you want to cancel without adding these codes to the record? The documents will still be saved.", new SmartList<String>());
        return false;
    }

    /**
     * Removes by position from both lists, so the code must be present in codes and the rows must
     * still be in codes order.
     */
    public void removeCode(Diagnosis code) {
        int indexToRemove = codes.indexOf(code);
        codes.remove(indexToRemove);
        codesList.remove(indexToRemove);
    }

}
