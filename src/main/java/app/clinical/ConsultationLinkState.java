/*
 * Holds a patient together with warning and error messages gathered for it, and turns those
 * messages into dialogs when the caller asks for the patient. Any warning makes
 * showWarningsAndGetPatient and showErrorsAndGetPatient return null, while errors alone do not.
 * finishAndGetPatient returns the patient whatever the messages say and, when it is non-null,
 * stores its unique id in preference item 21.
 */
package app.clinical;

public class ConsultationLinkState
{
  private Patient patient = null;
  private SmartList<String> errors = new SmartList<String>();
  private SmartList<String> warnings = new SmartList<String>();

  public void addWarning(String warning)
  {
    warnings.add(warning);
  }

  public void addError(String error)
  {
    errors.add(error);
  }

  public boolean hasIssues()
  {
    return CollectionUtils.isNullOrEmpty(warnings) == false || CollectionUtils.isNullOrEmpty(errors) == false;
  }

  public Patient getPatient()
  {
    return patient;
  }

  public Patient showWarningsAndGetPatient()
  {
    Patient p = patient;

    if (CollectionUtils.isNullOrEmpty(warnings) == false)
    {
      p = null;
      int size = warnings.size();
      for (int i = 0; i < size; i++)
        Dialogs.showLegacyDefault(warnings.get(i));
    }
    return p;
  }

  public Patient showErrorsAndGetPatient()
  {
    Patient p = showWarningsAndGetPatient();
    if (SmartList.isEmpty(errors) == false)
    {
      // All errors go into a single dialog, separated by two SEPARATOR strings, so three errors
      // still give one dialog.
      String text = SmartList.join(errors, StringUtils.SEPARATOR + StringUtils.SEPARATOR);
      Dialogs.showShortOrLong(text);
    }
    return p;
  }

  public Patient finishAndGetPatient()
  {
    // The patient is read before any dialog is shown. For errors, showAllMessages uses
    // showLongMessage where showErrorsAndGetPatient uses showShortOrLong.
    Patient returnPatient = getPatient();
    showAllMessages();
    if (returnPatient != null)
    {
      Preference2  pref = AppState.findOrCreateItem(21L);
      pref.setString(returnPatient.getUniqueId());
      AppState.saveItem(pref);
    }
    return returnPatient;
  }

  public void setPatient(Patient patient)
  {
    this.patient = patient;
  }

  public void showWarnings()
  {
    if (CollectionUtils.isNullOrEmpty(warnings) == false)
    {
      int size = warnings.size();
      for (int i = 0; i < size; i++)
        Dialogs.showLegacyDefault(warnings.get(i));
    }
  }

  public void showAllMessages()
  {
    showWarnings();
    if (SmartList.isEmpty(errors) == false)
    {
      String text = SmartList.join(errors, StringUtils.SEPARATOR + StringUtils.SEPARATOR);
      Dialogs.showLongMessage(text);
    }
  }
}
