/*
 * Static helpers for building, attaching, validating and saving medications. createMedication
 * gives a medication type 4, the only type validateMedicationEvent accepts. attachEvent links it
 * to the current patient's event, and createMedications submits one reminder per chosen time.
 * Validators return a pair of the failing field and a translated message; a null field with an
 * empty message means valid, so callers test the message for blank. addDrug and removeDrug keep a
 * list of drug limits as strings in preference 27.
 */
package app.clinical;

/** Helper methods for medications */
public class MedicationHelper
{
  /** Add a drug to the saved drug list preference */
  public static void addDrug(MultiLexDrug drug)
  {
    if (drug == null)
    {
      Logger.logWarning("Null drug passed in. This should not happen.");
      return;
    }

    // Starts from the existing list of preference 27, or creates that preference with an empty
    // list. The limit is added as text only if it is not already there, then the preference is
    // saved.
    SmartList<String> strings = new SmartList<>();
    Preference2 pref = AppState.findItemByType(27L);
    if (pref != null)
    {
      strings = pref.getStringListValues();
    }
    else
    {
      pref = Preference2.createPreference(27L);
    }

    strings.addIfAbsent("" + drug.getLimit());
    pref.setStringList(strings);
    AppState.saveItem(pref);
  }

  /** Create and initialise a medication */
  public static Drug createMedication(MultiLexDrug drug, DateTime startDate, DateTime endDate, String doseDetails)
  {
    String code = drug.getLookupKey();
    Drug medication = new Drug(drug);

    // The type set here must stay 4, because validateMedicationEvent rejects every other type.
    medication.markNew();
    medication.setPxKey(code);
    medication.setType(4L);
    medication.setStartDate(startDate);
    medication.setEndDate(endDate);
    medication.setScheduledEnd(endDate);
    medication.setDose(doseDetails);

    return medication;
  }

  private static PairList<String> defaultUnits()
  {
    SmartList<String> units = new SmartList<>();
    units.addLabel("actuation(s)");
    units.addLabel("ampoule(s)");
    units.addLabel("application(s)");
    units.addLabel("applicator");
    units.addLabel("capsule(s)");
    units.addLabel("drop(s)");
    units.addLabel("enema(s)");
    units.addLabel("FTU");
    units.addLabel("gram(s)");
    units.addLabel("litre(s)");
    units.addLabel("litres/minute");
    units.addLabel("microgram(s)");
    units.addLabel("milligram(s)");
    units.addLabel("millilitre(s)");
    units.addLabel("pessary(ies)");
    units.addLabel("sachet(s)");
    units.addLabel("suppository(ies)");
    units.addLabel("tablet(s)");
    units.addLabel("unit(s)");
    units.addLabel("use(s)");
    return PairList.fromStrings(units);
  }

  /** Get the list of dose units associated with the specified drug */
  public static PairList<String> getUnits(MultiLexDrug drug)
  {
    // Units come from the drug's semicolon-separated dose units, or from the built-in list when
    // that is empty. A blank entry is then put first if none exists, so "tablet(s);capsule(s)"
    // yields a blank entry followed by those two units.
    if (drug == null) return PairList.ofBlank();

    SmartList<String> units = StringUtils.split(drug.getDoseUnits(), ";");
    PairList<String> formatted;
    if (SmartList.isEmpty(units))
    {
      formatted = defaultUnits();
    }
    else
    {
      formatted = PairList.fromStrings(units);
    }

    if (!formatted.containsKey(""))
    {
      formatted.insert(0, "", "");
    }

    return formatted;
  }

  private static Pair<MedicationField, String> noValidationError()
  {
    return new Pair<>(null, "");
  }

  private static Pair<MedicationField, String> validationError(MedicationField field, String message)
  {
    return new Pair<>(field, Localizer.translate(message));
  }

  /** Remove a drug from the saved drug list preference */
  public static void removeDrug(MultiLexDrug drug)
  {
    if (drug == null)
    {
      Logger.logWarning("Null drug passed in. This should not happen.");
      return;
    }

    Preference2 pref = AppState.findItemByType(27L);
    // Without the preference there is nothing to remove, so nothing is saved.
    if (pref == null) return;

    SmartList strings = pref.getStringListValues();
    strings.remove("" + drug.getLimit());

    pref.setStringList(strings);
    AppState.saveItem(pref);
  }

  /** Attach a medication to the current event, along with any relevant notes */
  public static void attachEvent(Drug medication, String notes)
  {
    Patient patient = Session.getCurrentPatient();
    // Uses the current event, or creates one, and adds the medication to the patient's drug list.
    // A consultation note is made only when the notes are neither blank nor null.
    Event event = patient.getCurrentEventOrCreate();
    medication.setEvent(event);
    patient.getDrugsList().add(medication);

    if (!StringUtils.isBlankOrNull(notes))
    {
      ConsultationNote.create(notes, medication, event);
    }
  }

  /** Create a medication reminder for each reminder time, and submit them */
  public static void createMedications(DateTime startDate, DateTime endDate, String itemUniqueId,
   int patientId, SmartList<DateTime> reminderTimes, Consumer<Boolean> callback)
  {
    SmartList<EntryDetails> reminders = new SmartList<>();
    // Each reminder joins the start date with the reminder time. The end date is joined with the
    // same time, unless it is empty, in which case the default DateTime is used. All reminders go
    // out in one submit call with the callback, so an empty time list submits an empty list.
    for (int a = 0; a < reminderTimes.size(); a++)
    {
      DateTime reminderTime = reminderTimes.get(a);
      DateTime startDateTime = DateTime.combine(startDate, reminderTime);
      DateTime endDateTime;
      if (endDate.isEmpty())
      {
        endDateTime = DateTime.defaultValue();
      }
      else
      {
        endDateTime = DateTime.combine(endDate, reminderTime);
      }

      EntryDetails reminder = new EntryDetails(ReminderManager.ReminderType.MEDICATION, startDateTime, endDateTime,
       itemUniqueId, patientId, "");

      reminders.add(reminder);
    }

    ReminderManager.getInstance().submitReminders(reminders, callback);
  }

  /** Validate that the two dose-related fields are consistent */
  public static Pair<MedicationField, String> validateDose(Double dose, String units)
  {
    // Double.MAX_VALUE counts as no dose, the same as null. A dose with blank units fails on
    // units, units with no dose fail on quantity, and both present or both absent pass.
    boolean nullDose = dose == null || dose == Double.MAX_VALUE;
    if (nullDose && !StringUtils.isBlank(units))
    {
      return validationError(MedicationField.DOSE_QUANTITY, "Dose quantity cannot be left " +
       "blank if dose units have been selected");
    }
    else if (!nullDose && StringUtils.isBlank(units))
    {
      return validationError(MedicationField.DOSE_UNITS, "Dose units cannot be left " +
       "blank if you have entered a dose quantity");
    }

    return noValidationError();
  }

  /** Return the validation error, or blank if there isn't one */
  public static String getValidationMessage(DateTime startDate, DateTime endDate,
   String lookupKey, boolean log)
  {
    return validateMedication(startDate, endDate, lookupKey, log).getSecond();
  }

  /** Validate the medication details, returning the validation error (if there was one) */
  public static Pair<MedicationField, String> validateMedication(DateTime startDate,
   DateTime endDate, String lookupKey, boolean log)
  {
    if (StringUtils.isBlank(lookupKey))
    {
      if (log) Logger.logWarning("Creating a medication with no drug id");
      return validationError(MedicationField.DRUG, "Missing drug details");
    }

    // A blank lookup key has already failed above. The end-before-start check runs only when both
    // dates are set, and equal dates pass because isOnOrBefore is used.
    boolean startDateNull = startDate == null || startDate.isNull();
    boolean endDateNull = endDate == null || endDate.isUnset();
    if (!(startDateNull || endDateNull) && !startDate.isOnOrBefore(endDate))
    {
      return validationError(MedicationField.END_DATE,
       "You cannot enter an end date that is before the start date.");
    }

    return noValidationError();
  }

  private static Pair<MedicationField, String> validateStartDate(DateTime startDate, boolean log)
  {
    if (startDate.isNull())
    {
      if (log)
      {
        Logger.logWarning("Creating an historical medication with no start date " + startDate);
      }

      return validationError(MedicationField.START_DATE, "You must enter a first day.");
    }

    return noValidationError();
  }

  /** Validate the specified reminder details */
  public static Pair<MedicationField, String> validateReminder(boolean showReminders,
   SmartList<DateTime> reminderTimes, Long repeatInterval)
  {
    // Nothing is checked when reminders are off. Otherwise the repeat interval must be at least 1
    // before the reminder times are checked for emptiness.
    if (showReminders)
    {
      if (repeatInterval == null || repeatInterval.intValue() < 1)
      {
        return validationError(MedicationField.REMINDER_REPEAT,
         "You must select how often you want the reminder to repeat.");
      }
      else if (SmartList.isEmpty(reminderTimes))
      {
        return validationError(MedicationField.REMINDER_TIME,
         "You must select a time to be reminded.");
      }
    }

    return noValidationError();
  }

  /** Validate the medication, returning the validation error (if there was one) */
  public static Pair<MedicationField, String> validateMedicationEvent(Drug medication, boolean log)
  {
    // The packed string is used as the lookup key. A failure here is returned before the type is
    // checked, and the start date check applies only to type 4.
    Pair<MedicationField, String> validation = MedicationHelper.validateMedication(
     medication.getStartDate(), medication.getEndDate(), medication.getPackedString(), log);

    if (!StringUtils.isBlank(validation.getSecond()))
    {
      return validation;
    }

    long type = medication.getType();
    if (type == 4L)
    {
      return validateStartDate(medication.getStartDate(), log);
    }
    else
    {
      Logger.logWarning("Unsupported medication type: " + type);
      return validationError(MedicationField.DRUG, "Unsupported medication type");
    }
  }

  public enum MedicationField
  {
    DRUG,
    START_DATE,
    END_DATE,
    REMINDER_REPEAT,
    REMINDER_TIME,
    DOSE_QUANTITY,
    DOSE_UNITS
  }
}
