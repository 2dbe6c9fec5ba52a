/*
 * Lets a user choose a vaccine, dose part and batch for a pending vaccination, either by hand or
 * by scanning a DataMatrix barcode, and saves the result in the background. The current choice
 * lives in vaccNameId, part and batchNumber. Static copies of the last confirmed choice are shared
 * with later instances, and onLeave either restores them or starts a scan. Confirm validates the
 * form, copies the part and batch onto the consultation and, depending on a feature flag, saves
 * either a full patient with a new Vaccination or the consultation alone. Each save runs off the
 * UI thread, and its result handler either shows an error or opens the vaccination summary.
 */
package app.clinical;

import app.clinical.StyledText.TextStyle;
import app.clinical.LayoutContainer.Alignment;
import app.clinical.LayoutContainer.Orientation;
import java.util.ArrayList;

public class VaccineScreen extends Screen implements FilterChangeListener
{
  /**
   * Shared by every VaccineScreen instance; these are set only when Confirm passes validation, and
   * read back in onLeave.
   */
  private static VaccPartLookup savedPart = null;
  private static String savedBatchNumber = "";
  private static String savedVaccNameId = "";

  private String vaccNameId = null;
  private VaccPartLookup part = null;
  private String batchNumber = "";
  private VaccinationPending consultation = null;
  /**
   * Caption built from the last scan; hideFabButton shows it on the scan card again.
   */
  private String gtinSummary = "";

  /**
   * Set by either result handler when the save succeeded or was queued for later.
   */
  private boolean saved = false;
  private CardPanel scanButton = null;

  private FormField vaccineList = null;
  private FormField partList = null;
  private TextInputField batchField = null;

  @Override
  protected ViewItem createLayout()
  {
    LayoutContainer pw = createHorizontalPanel(Orientation.VERTICAL);

    LayoutContainer header = pw.addChild(createPanel(Orientation.VERTICAL));
    header.setTopGap(Spacing.MEDIUM);
    header.setBottomGap(Spacing.MEDIUM);
    StyledText patientName = header.addAligned(createTextLines(consultation.getName(), 0),
                                               Alignment.CENTRED);
    patientName.setStyle(TextStyle.TITLE);
    header.addAligned(createBodyLabel(consultation.getDateOfBirthText()), Alignment.CENTRED);

    scanButton = pw.addChild(new CardPanel(this,
                                           true,
                                           true,
                                           false,
                                           false));
    scanButton.setTitleText("Scan Barcode");
    scanButton.setImage("qrcode");
    scanButton.setImageTint(Colour.SLATE_BLUE);
    scanButton.setActionCommand("ScanBarcode");

    LayoutContainer panel = pw.addChild(createPanel(Orientation.VERTICAL));

    vaccineList = panel.addChild(createSwitchTx("Vaccine", true));
    // The vaccine list gets a blank first option ahead of the looked-up vaccines.
    PairList<String> allVaccines = PairList.prependBlank(VaccineLookup.buildLookupOptions(true,
                                                                                                   true,
                                                                                                   false));
    vaccineList.setListData(allVaccines);
    // The source property names match the getter and setter pairs at the end of this class, for
    // example VaccNameId and getVaccNameId/setVaccNameId.
    vaccineList.setSourceProperty("VaccNameId");
    vaccineList.setMandatory(true);

    partList = panel.addChild(createSwitchTx("Part", false));
    // Part options start empty and are rebuilt by getPartOptions once a vaccine is known.
    partList.setListData(new PairList<String>());
    partList.setSourceProperty("Part");
    partList.setMandatory(true);

    batchField = panel.addChild(createToggleWithHint(false, "Batch number"));
    batchField.setSourceProperty("BatchNumber");
    batchField.setMandatory(true);

    // The snackbar action is Confirm, which onButtonPressed handles.
    showSnackbarTx("Confirm", "fab_save");

    return pw;
  }

  public VaccineScreen(VaccinationPending newConsultation)
  {
    this.setTitleFormatted("Select Vaccine");
    consultation = newConsultation;
  }

  private void saveVaccination()
  {
    // saveVaccinationRecord runs through the provider, and handleSaveResult receives its response,
    // which is null on any failure.
    BackgroundTasks.execute(new Provider<ServerResponse>()
    {
      @Override
      public ServerResponse get()
      {
        return saveVaccinationRecord();
      }
    },
                            new Consumer<ServerResponse>()
                            {
                              @Override
                              public void accept(ServerResponse s)
                              {
                                handleSaveResult(s);
                              }
                            },
                            "Sending vacc message");
  }

  /**
   * On a background thread.
   */
  private ServerResponse saveVaccinationRecord()
  {
    // The finally block calls resume on every exit path, including the early null return and
    // caught errors.
    JobQueue jobQueue = JobQueue.getInstance();
    jobQueue.releaseIfCurrent(109);
    try
    {
      PatientRecord record = consultation.getRecord();
      String patientId = record.getUniqueId();
      boolean isNewPatient = false;

      // An empty record id skips the database lookup, so the record is turned into a new patient.
      Patient patient = StringUtils.isNullOrEmpty(patientId) ? null
                                                             : (Patient) DatabaseService.getInstance().findEntityById(0,
                                                                                                                     patientId);

      if (patient == null)
      {
        patient = Patient.fromRecord(record);
        isNewPatient = true;
      }

      // Email, phone and address are copied from the record only when they differ, and each change
      // marks the patient dirty.
      String patientEmail = record.getEmail();
      if (!StringUtils.areEqual(patientEmail, patient.getEmail()))
      {
        patient.setEmail(patientEmail);
        patient.markDirty(true);
      }

      String newPhone = record.getTelephone();
      if (!StringUtils.areEqual(newPhone, patient.getCoreValue()))
      {
        patient.setCoreValue(newPhone);
        // The telephone number is stored as both the core value and the search value.
        patient.setSearchValue(newPhone);
        patient.markDirty(true);
      }

      AddressDetails newAddr = record.getAddress();
      if (!newAddr.matchesAddress(patient.getAddressOrEmpty()))
      {
        patient.setAddress(newAddr);
        patient.markDirty(true);
      }

      Vaccination vaccination = new Vaccination();
      vaccination.markNew();
      // The vaccination is attached to the patient's current event, which is created if needed,
      // with the selected part and batch and certificate creation turned on.
      vaccination.setEvent(patient.getCurrentEventOrCreate());
      vaccination.setVaccPartUniqueId(part.getVaccPartId());
      vaccination.setBatchNumber(batchNumber);
      vaccination.setCreateCert(true);

      patient.getVaccinations().add(vaccination);

      // Identity is set only on an existing patient when the consultation is a new record; a
      // patient just built from the record skips this step.
      if (!isNewPatient && consultation.isNewRecord())
      {
        patient.setRecordIdentity(record.getNationalId(), (short) record.getIdType());
      }

      // If save returns false the method returns null, which handleSaveResult shows as an error.
      if (!SaveEntityJob.save(patient))
      {
        return null;
      }

      // The pending save job for this patient is fetched, and its response becomes the result.
      SaveEntityJob saveJob = SaveEntityJob.getPendingJob(patient);
      JobQueue.cancelAll(jobQueue, SmartList.singleton(saveJob));
      return saveJob.getResponse();
    }
    catch (Throwable e)
    {
      // Any throwable is logged and falls through to the null return.
      Logger.logError(e);
    }
    finally
    {
      jobQueue.resume();
    }

    return null;
  }

  private void showSaveConsultation()
  {
    BackgroundTasks.execute(new Provider<ServerResponse>()
    {
      @Override
      public ServerResponse get()
      {
        return saveConsultationRecord();
      }
    },
                            new Consumer<ServerResponse>()
                            {
                              @Override
                              public void accept(ServerResponse s)
                              {
                                handleConsultationSaveResult(s);
                              }
                            },
                            "Sending vacc message");
  }

  /**
   * Follows the same pattern as saveVaccinationRecord but saves only the consultation; every
   * failure path returns null.
   */
  private ServerResponse saveConsultationRecord()
  {
    JobQueue jobQueue = JobQueue.getInstance();
    jobQueue.signalAll();
    try
    {
      if (!SaveEntityJob.save(consultation))
      {
        return null;
      }

      SaveEntityJob saveJob = SaveEntityJob.getPendingJob(consultation);
      JobQueue.cancelAll(jobQueue, SmartList.singleton(saveJob));
      return saveJob.getResponse();
    }
    catch (Throwable e)
    {
      Logger.logError(e);
    }
    finally
    {
      jobQueue.resume();
    }

    return null;
  }

  private void scanBarcode()
  {
    // The callback receives the scanned text, or null when scanning failed.
    AppFacade.getController().sendSingle(BarcodeFormat2.DATAMATRIX,
                                         new Consumer<String>()
                                         {
                                           @Override
                                           public void accept(String barcode)
                                           {

                                             // Only in the bespoke environment is a failed scan
                                             // replaced with a fixed sample value.
                                             if (barcode == null
                                                 && AppState.isEnvironment("bespoke"))
                                             {
                                               Logger.log("Faking barcode - it failed, probably running in emulator");
                                               barcode = "01100000012260621721053110XT10557\u001d21QNS5XR3B6YM9";
                                             }

                                             Gs1Barcode parsedId = null;
                                             if (barcode != null)
                                             {
                                               // The scan is split on the GS1 group separator
                                               // (0x1D) before parsing; a null parse result is
                                               // treated as no barcode.
                                               parsedId = Gs1Barcode.parse(StringUtils.split(barcode, "\u001d"));
                                             }

                                             if (parsedId != null)
                                             {
                                               applyScannedBarcode(parsedId);
                                             }
                                             else
                                             {
                                               scanButton.setCaptionText("No barcode scanned");
                                             }
                                           }
                                         });
  }

  /**
   * Picks the part one above the dose on the consultation's existing certificate. For example, a
   * certificate for dose 1 selects part 2 if the current vaccine has one. Without a certificate or
   * a matching part, part is left unchanged.
   */
  private void autoSelectExistingPart()
  {
    VaccinationCertificate cert = consultation.getCertificate();
    if (cert == null)
    {
      return;
    }
    long existingVaccPart = cert.getVaccDose();
    long newVaccDose = 1 + existingVaccPart;
    Logger.log("Will try to select part " + newVaccDose
               + " as existing certificate was for part " + existingVaccPart);

    SmartList<VaccPartLookup> parts = VaccPartLookup.getPartsForVaccName(vaccNameId);
    for (int j = 0; j < parts.size(); ++j)
    {
      VaccPartLookup part = parts.get(j);
      // The loop stops at the first part with the matching number.
      if (part.getPart() == newVaccDose)
      {
        Logger.log("Have automatically selected part " + newVaccDose
                   + " as existing certificate was for part " + existingVaccPart);
        this.part = part;
        break;
      }
    }
  }

  private void confirmVaccination()
  {
    // The current record is cleared before the administered date and unique key are set and the
    // save starts.
    consultation.clearCurrentRecord();
    DateTime many_years_ago = DateTime.create();

    consultation.setDateAdministered(many_years_ago);
    consultation.ensureUniqueKey();

    // The feature flag selects the full patient save; without it, only the consultation is saved.
    if (ClientProperties.isFlagSet(FeatureFlag.BRIGID_SAVE_FULL_PATIENT_NOT_PENDING_VACC))
    {
      saveVaccination();
    }
    else
    {
      showSaveConsultation();
    }

  }

  /**
   * Get the possible Vaccine Part options based on the selected vaccine.
   */
  private PairList getPartOptions()
  {
    // With no vaccine the list is empty. A single part is listed alone with no blank choice, while
    // several parts get a blank first entry.
    PairList ret = new PairList();
    if (vaccNameId != null)
    {
      SmartList<VaccPartLookup> temp = VaccPartLookup.getPartsForVaccName(vaccNameId);
      if (temp.size() == 1)
      {
        ret = PairList.fromItems(temp);
      }
      else
      {
        ret = PairList.withBlankFirst(temp);
      }
    }
    return ret;
  }

  /**
   * Apply the response after saving Vaccination messages.
   */
  private void handleSaveResult(ServerResponse s)
  {
    SavePatientReply confirmedMessage = null;
    // Null means the save threw or returned false. Pending means the save is queued for later,
    // which also counts as saved.
    if (s == null)
    {
      Dialogs.showLegacyShort("There was an error saving this vaccination. Please try again later. Contact Example Health Systems if this problem persists.");
    }
    else if (s.isPending())
    {
      Dialogs.showLegacyShort("This vaccination will be saved later once you are online.");
      saved = true;
    }
    else if (s.isOk())
    {
      saved = true;
      // Only an OK response passes a SavePatientReply to the summary; a pending save passes null.
      confirmedMessage = (SavePatientReply) s.getPayload();
    }
    else
    {
      Dialogs.showLegacyShort("There was an error saving this vaccination. Please try again later. Contact Example Health Systems if this problem persists.");
    }

    if (saved)
    {
      VaccinationSummaryPage.showVaccinationSummary(consultation, "", confirmedMessage);
    }
  }

  /**
   * Apply the response after saving Vaccination with consultations.
   */
  private void handleConsultationSaveResult(ServerResponse s)
  {
    String lotNumber = "";
    if (s == null)
    {
      Dialogs.showLegacyShort("There was an error saving this vaccination. Please try again later. Contact Example Health Systems if this problem persists.");
    }
    else if (s.isPending())
    {
      Dialogs.showLegacyShort("This vaccination will be saved later once you are online.");
      saved = true;
    }
    else if (s.isOk())
    {
      // An OK response still fails if the returned lot number is empty; otherwise that value is
      // shown on the summary.
      SaveMassVaccRequest batchMessage = (SaveMassVaccRequest) s.getPayload();
      lotNumber = batchMessage.getResponse();
      if (StringUtils.isNullOrEmpty(lotNumber))
      {
        Dialogs.showLegacyShort("There was an error saving this vaccination. Please try again later. Contact Example Health Systems if this problem persists.");
      }
      else
      {
        saved = true;
      }
    }
    else
    {
      Dialogs.showLegacyShort("There was an error saving this vaccination. Please try again later. Contact Example Health Systems if this problem persists.");
    }

    if (saved)
    {
      // A pending save reaches the summary with an empty lot number.
      VaccinationSummaryPage.showVaccinationSummary(consultation, lotNumber, null);
    }
  }

  public static void open(VaccinationPending consultation)
  {
    VaccineScreen vs = new VaccineScreen(consultation);
    ScreenRouter.openScreen(vs);
  }

  /**
   * Associates the Barcode variables with their respective items.
   */
  private void applyScannedBarcode(Gs1Barcode parsedId)
  {
    String scannedGtin = parsedId.getGtin();
    String batch = parsedId.getBatch();
    DateTime expiryDate = parsedId.getExpiryDate();

    String id = parsedId.getSerial();

    // Builds a four-line caption of GTIN, batch, expiry and serial, with each line formatted
    // through the localizer.
    gtinSummary = Localizer.formatObject("GTIN: {0}", scannedGtin) + "\n"
                  + Localizer.formatObject("Batch: {0}", batch)
                  + "\n" + Localizer.formatObject("Expiry: {0}", expiryDate)
                  + "\n" + Localizer.formatObject("Serial: {0}", id);

    scanButton.setCaptionText(gtinSummary);

    // The GTIN maps to a lookup key and then to a part. A known part sets the vaccine, part and
    // batch from the scan, while an unknown one clears all three and tells the user.
    String lookupKey = VaccPartLookup.getGtinPart(scannedGtin);

    VaccPartLookup fhs = VaccPartLookup.findPartByKey(lookupKey);
    if (fhs != null)
    {
      vaccNameId = fhs.getVaccNameId();
      part = fhs;
      batchNumber = parsedId.getBatch();
      partList.setListData(getPartOptions());
      // Runs after part is set from the scan, so a next-dose match from an existing certificate
      // replaces the scanned part.
      autoSelectExistingPart();
    }
    else
    {
      vaccNameId = null;
      part = null;
      batchNumber = "";
      partList.setListData(getPartOptions());
      Dialogs.showLegacyShort("Vaccine not recognised");
    }
    refreshPlatform();
  }

  @Override
  public void onFilterChanged(DataConnectComponent filterTriggerer)
  {
    // Only changes to the vaccine list rebuild the part options; other fields are ignored here.
    if (filterTriggerer == vaccineList)
    {
      // With no vaccine chosen, the part is cleared before the options are rebuilt.
      if (vaccNameId == null)
      {
        part = null;
      }
      partList.setListData(getPartOptions());
      partList.loadChoiceFromSource();
    }
  }

  @Override
  public void hideFabButton()
  {
    super.hideFabButton();
    // The listener is added here and removed in showFabButton, and the caption from the last scan
    // is shown again.
    vaccineList.addDataListener(this);
    scanButton.setCaptionText(gtinSummary);
  }

  @Override
  public boolean onButtonPressed(String actionCommand)
  {
    if (actionCommand.equals("ScanBarcode"))
    {
      scanBarcode();
    }
    else if (actionCommand.equals("Confirm"))
    {
      // isValid must ensure a part is chosen, since part.getVaccPartId is called right after.
      if (isValid())
      {
        // The confirmed choice is copied into the static fields before saving, so onLeave can
        // restore it on the next screen.
        savedVaccNameId = vaccNameId;
        savedPart = part;
        savedBatchNumber = batchNumber;
        String vaccPartId = part.getVaccPartId();
        consultation.setPartId(vaccPartId);
        consultation.setBatchNumber(batchNumber);
        confirmVaccination();
      }
    }
    else
    {
      // Other commands go to the parent, whose result is returned; ScanBarcode and Confirm always
      // return true.
      return super.onButtonPressed(actionCommand);
    }

    return true;
  }

  @Override
  public void showFabButton()
  {
    vaccineList.removeDataListener(this);
    super.showFabButton();
  }

  public String getBatchNumber()
  {
    return batchNumber;
  }

  public VaccPartLookup getPart()
  {
    return part;
  }

  public String getVaccNameId()
  {
    return vaccNameId;
  }

  public void setBatchNumber(String batchNumber)
  {
    this.batchNumber = batchNumber;
  }

  public void setPart(VaccPartLookup part)
  {
    this.part = part;
  }

  public void setVaccNameId(String vaccNameId)
  {
    this.vaccNameId = vaccNameId;
  }

  @Override
  public void onLeave()
  {
    super.onLeave();

    // Without remembered vaccination info, scan straight away if the setting allows it
    if (StringUtils.isNullOrEmpty(savedVaccNameId))
    {
      boolean remember = AppState.findOrCreateInfo(19L).getBoolean(true);
      if (remember)
      {
        ThreadUtils.executeInBackground(new Runnable()
        {
          @Override
          public void run()
          {
            scanBarcode();
          }
        });
      }
      else
      {
        // When the setting is off, the empty saved values are still copied in, which clears any
        // current choice.
        vaccNameId = savedVaccNameId;
        part = savedPart;
        batchNumber = savedBatchNumber;

        partList.setListData(getPartOptions());
      }
    }
    else
    {
      // With a remembered choice, the last confirmed vaccine, part and batch are restored and the
      // part options are rebuilt.
      vaccNameId = savedVaccNameId;
      part = savedPart;
      batchNumber = savedBatchNumber;

      partList.setListData(getPartOptions());
    }

    // if existing certificate then workout what the part should be
    autoSelectExistingPart();
  }
}
