/*
 * Lets the user attach files to the active patient's record as documents with one shared date and
 * document type, and optionally asks for codes to be added to them automatically. createLayout
 * builds the input fields and binds each one by property name to a getter/setter pair on this
 * screen, so user input lands in the fields below. A "Save" action validates the layout and then
 * saveDocuments writes everything. Changing the auto-code toggle calls runAutoCoding, which may
 * ask for one-time consent before cloud processing. The toggle's listener is attached in
 * hideFabButton and removed in showFabButton.
 */
package app.clinical;

public final class AddDocumentsScreen extends Screen implements FilterChangeListener
{
   /**
    * Starts at the moment the screen is built; the date picker bound to "DocumentDate" overwrites
    * it.
    */
   private DateTime documentDate = DateTime.now();
   /**
    * Replaced as a whole through setSelectedFiles by the file slot bound to "SelectedFiles".
    * saveDocuments iterates it, and it is passed on to the auto-coding screen.
    */
   private SmartList<SelectedFile> selectedFiles = new SmartList<SelectedFile>();
   private PrunitChoice documentType = null;
   private boolean automaticallyCodeDocuments = false;

   private LayoutContainer rootLayout = null;
   private RowWrapper rowLayout = null;
   private DatePicker2 documentDateField = null;
   private PrunitChoiceField documentTypeField = null;
   private FileUploadPage fileSelector = null;
   /**
    * Stays null when the OCR mode flag is 0, because createLayout then never builds it; the
    * listener methods check for null for that reason.
    */
   private LabelledView autoCodeField = null;

   public AddDocumentsScreen()
   {
      super();

      setTitleFormatted("Add Documents");
   }

   public static void open()
   {
      ScreenRouter.openScreen(new AddDocumentsScreen());
   }

   /**
    * All files share one event created for the chosen date. Each file becomes its own
    * communication carrying that file's content, storage name and the chosen type's id.
    */
   private void saveDocuments()
   {
      Patient activePatient = Session.getActivePatient();

      Event event = Event.createForDate(activePatient, null, documentDate);

      int numFiles = SmartList.sizeOf(selectedFiles);

      for (int i = 0; i < numFiles; i++)
      {
         SelectedFile selectedFile = selectedFiles.get(i);
         // Relies on a document type having been chosen; documentType starts as null and is only
         // set through the bound type field.
         Communication.create(event, activePatient, selectedFile.getContent(), selectedFile.getStorageName(), documentType.getUniqueId());
      }

      // With auto-coding on, control passes to the auto-code screen with the new event and files,
      // and the patient is not saved here. Otherwise the patient is saved, and only after that
      // save finishes is the screen popped or finished.
      if (automaticallyCodeDocuments)
         AutoAddCodesScreen.show(activePatient, event, selectedFiles);
      else
         Session.savePatientThen(activePatient, true, new Runnable()
         {
            public void run()
            {
               popOrFinish();
            }
         });
   }

   /**
    * Runs each time the auto-code toggle changes, and does nothing when it has just been switched
    * off. Only OCR mode 1 checks for consent. Other non-zero modes show the toggle but never
    * prompt.
    */
   private void runAutoCoding()
   {
      if (!automaticallyCodeDocuments)
         return;

      final int OCRMode = ClientProperties.getInt(FeatureFlag.AIRMID_OCR_MODE);

      if (OCRMode == 1)// Cloud
      {
         // The record's boolean holds whether consent was already given. Once it is true, the
         // warning is skipped on every later change of the toggle.
         final MiscellaneousRecord info = AppState.findOrCreateInfo(17L);

         if (info.getBooleanDefaultFalse() == false)
         {
            String attributeWarning = "Automatically adding codes will mean that these documents are temporarily stored and processed on Alibaba Cloud. Are you sure that you want to continue?";

            Dialogs.showLegacyFormattedEvent(new ButtonHandler()
            {
               @Override public void onStop()
               {
                  // Declining turns auto-coding back off and reloads the toggle from the source
                  // property, so the control shows the reverted value.
                  automaticallyCodeDocuments = false;
                  autoCodeField.loadChoiceFromSource();
               }

               @Override public void onStart()
               {
                  // Accepting stores the consent flag, so the warning is not shown again.
                  info.setBoolean(true);
                  AppState.saveInfo(info);
               }

               @Override public void onAction()
               {
                  // The third button opens the configured privacy policy. The callback re-runs
                  // this method, which shows the warning again because consent is still unset.
                  String ocrPrivacyPolicy = ClientProperties.getString(FeatureFlag.AIRMID_ALI_OCR_PRIVACY_POLICY_URL);
                  AppFacade.canAccessScreen(ocrPrivacyPolicy, new Runnable()
                  {
                     public void run()
                     {
                        runAutoCoding();
                     }
                  }, false);
               }
            }, "", attributeWarning, new SmartList<String>(), "Yes", "No", "Alibaba Privacy Policy", -1);
         }
      }
   }

   @Override
   public void hideFabButton()
   {
      // Adds a showcase hint for the file selector, then listens to the auto-code toggle while the
      // screen is in this state.
      super.hideFabButton();

      String showCaseIdSuffix = "fileSelector";
      String uniqueId = AddDocumentsScreen.class.getSimpleName() + "_" + showCaseIdSuffix;
      String description = "Here you can upload copies of your paper record, such as X-ray images, test results, or hospital letters";
      addShowcaseItemTx(fileSelector, uniqueId, description, false);

      if (autoCodeField != null)
         autoCodeField.addDataListener(this);
   }

   @Override
   public void showFabButton()
   {
      // Detaches the listener attached in hideFabButton before the base class continues.
      if (autoCodeField != null)
         autoCodeField.removeDataListener(this);

      super.showFabButton();
   }

   public boolean getAutomaticallyCodeDocuments()
   {
      return automaticallyCodeDocuments;
   }

   public DateTime getDocumentDate()
   {
      return documentDate;
   }

   public PrunitChoice getDocumentType()
   {
      return documentType;
   }

   public SmartList<SelectedFile> getSelectedFiles()
   {
      return selectedFiles;
   }

   @Override
   public boolean handleUnknownAction(String actionKey)
   {
      // Returns true even when validation fails, so "Save" is always treated as handled and never
      // passed on.
      if (actionKey.equals("Save"))
      {
         if (validateLayout())
            saveDocuments();

         return true;
      }
      else
         return false;
   }

   public void setAutomaticallyCodeDocuments(boolean autoCodeDocuments)
   {
      automaticallyCodeDocuments = autoCodeDocuments;
   }

   public void setDocumentDate(DateTime documentDate)
   {
      this.documentDate = documentDate;
   }

   public void setDocumentType(PrunitChoice documentType)
   {
      this.documentType = documentType;
   }

   public void setSelectedFiles(SmartList<SelectedFile> selectedFiles)
   {
      this.selectedFiles = selectedFiles;
   }

   @Override
   public ViewItem createLayout()
   {
      LayoutContainer.Orientation verticalOrien = LayoutContainer.Orientation.VERTICAL;

      rootLayout = createHorizontalPanel(verticalOrien);

      RowWrapper layout = createPanel(verticalOrien);
      rowLayout = layout;
      rootLayout.addChild(layout);

      documentDateField = createDatePickerTx(DatePicker2.PickerMode.DATE_TIME, "Document date");
      documentDateField.setSourceProperty("DocumentDate");
      layout.addChild(documentDateField);

      // The type choices come from the "CommunicationType" list and are stored through
      // setDocumentType.
      documentTypeField = createOptionsButtonWithHint("Document type", "CommunicationType", "PRUNIT_CHOICE_PATIENT_APP_DOCUMENT_TYPE", true);
      documentTypeField.setSourceProperty("DocumentType");
      layout.addChild(documentTypeField);

      int OCRMode = ClientProperties.getInt(FeatureFlag.AIRMID_OCR_MODE);

      // The auto-code toggle is created only when OCR mode is non-zero. Mode 1 also asks for
      // consent in runAutoCoding.
      if (OCRMode != 0)
      {
         autoCodeField = createLabelTx("Automatically add codes found in documents");
         autoCodeField.setSourceProperty("AutomaticallyCodeDocuments");
         layout.addChild(autoCodeField);
      }

      // The file slot writes its list back through setSelectedFiles, which replaces the whole
      // list.
      fileSelector = createItemSlot(1000);
      fileSelector.setSourceProperty("SelectedFiles");
      layout.addChild(fileSelector);

      CodedEntryScreen.addDisclaimer(this, rootLayout);

      // Shows the save button, whose "Save" action is handled in handleUnknownAction.
      showSnackbarTx("Save", "fab_save");

      return rootLayout;
   }

   @Override
   public void onFilterChanged(DataConnectComponent filterWidget)
   {
      // Only the auto-code toggle is expected to report here. Any other widget is logged as
      // unrecognised.
      if (filterWidget == autoCodeField)
         runAutoCoding();
      else
         SourcePropertyBinder.logUnrecognised(filterWidget);
   }

   @Override
   public Object fetchRefreshData()
   {
      return null;
   }

   @Override
   public boolean getRefreshable()
   {
      return false;
   }

   @Override
   public void onRefreshResult(Object dataObj)
   {
   }
}
