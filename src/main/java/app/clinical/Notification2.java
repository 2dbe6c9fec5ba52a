package app.clinical;

import java.util.ArrayList;

/**
 * A message for the user of the app.
 */
public class Notification2 extends ContentBase implements Dated
{
  public static final KeyExtractor<String, Notification2> notificationIdKey = new KeyExtractor<String, Notification2>()
  {
    @Override
    public String keyOf(final Notification2 underTest)
    {
      return underTest.getNotificationId();
    }
  };

  private String message = null;
  private DateTime created = null;
  private int type = 0;
  private String oohCaseUniqueId = null;

  private String notificationId = "";

  private String senderName = "";

  private String patientUid = "";
  private boolean read = false;

  /**
   * Removes all stored notifications.
   */
  public static void clearNotifications()
  {
    // Uses the same record type, 37, as loadAll and getRevision, so this removes every stored
    // notification.
    RecordService.getInstance().deleteStrings(37);
  }

  /**
   * Factory a new notification and initialize it with unique id and other defaults.
   *
   * @return The new notification.
   */
  public static Notification2 createNew()
  {
    return createNewChecked(false);
  }

  /**
   * Factory a new notification and initialize it with unique id and other defaults.
   *
   * @param trustedCall If true, no message is reported when called in the patient app.
   *
   * @return The new notification.
   */
  public static Notification2 createNewChecked(final boolean trustedCall)
  {
    // Creation still goes ahead; the message is only reported. Pass true where the caller expects
    // this path in the patient app.
    if(AppState.isPatientApp() && !trustedCall)
    {
      AppLogger.reportMessage("Trying to factory a notification in the patient app. The user won't see this message (which is probably an error message) and we should figure out how they are getting to this point.");
    }

    Notification2 notification = new Notification2();
    // Every new notification gets a unique id and the current time before it is returned.
    notification.generateUniqueId();
    notification.setCreated(DateTime.now());

    return notification;
  }

  /**
   * Creates and saves a user error notification.
   *
   * @param message The text of the notification.
   */
  public static void saveUserError(final String message)
  {
    Notification2 notification = createNew();
    notification.setMessage(message);
    // Type 0 carries no patient; saveUserErrorWithDetail uses type 3 with a patient uid.
    notification.setType(0);

    // A failed save is only logged. The caller is not told.
    if(!RecordService.getInstance().saveStorable(notification))
    {
      Logger.logWarning("Failed to save user error notification: " + message);
    }
  }

  /**
   * Creates and saves a notification that is linked to a patient record.
   *
   * @see Patient#writeValidTaskRecipients(StringBuilder)
   *
   * @param message The text of the notification.
   * @param patientUid The unique id of the patient.
   */
  public static void saveUserErrorWithDetail(final String message, final String patientUid)
  {
    Notification2 notification = createNew();
    notification.setMessage(message);
    notification.setType(3);
    notification.setPatientUid(patientUid);

    if(!RecordService.getInstance().saveStorable(notification))
    {
      Logger.logWarning("Failed to save user error notification: " + message);
    }
  }

  public static int[] getTypeValues()
  {
    return new int[]{0, 1, 2, 3};
  }

  /**
   * Notification shown when we tried to save a patient but it failed.
   *
   * @param patient The patient that failed to save.
   * @param message Additional detail to include; may be empty.
   */
  public static void notifyPatientSaveFailed(final Patient patient, final String message)
  {
    // The dialog is shown immediately and the notification is also saved. The patient name is
    // HTML-encoded, but the extra message is appended raw, so it must already be valid HTML.
    Dialogs.showLegacyFormattedKeyed("There was a problem saving the patient {0} to SystmOne.\n\nPlease manually add the information you recorded on this device into SystmOne, and then delete the patient from this device.\n\nSee the notification for more details.", new Object[]{HtmlEntities.encodeHtml(patient.getCorrespondenceName())});

    StringBuilder text = new StringBuilder();
    text.append("<HTML>");
    text.append("<B>").append(HtmlRenderer.encodeText("Patient save failed.")).append("</B>");
    text.append("<BR>");
    text.append(HtmlRenderer.encodeText("Please manually add the information you recorded on this device into SystmOne, and then delete the patient from this device."));

    if(!StringUtils.isNullOrEmpty(message))
    {
      text.append("<BR>");
      text.append("<BR>");
      text.append(message);
    }

    // Recipients are written before the closing tag is appended, so they stay inside the HTML
    // body.
    patient.writeValidTaskRecipients(text);
    saveUserErrorWithDetail(text.append("</HTML>").toString(), patient.getUniqueId());
  }

  public static SmartList<Notification2> loadAll()
  {
    return RecordService.getInstance().loadAllByType(37);
  }

  /**
   * Deletes the logon, system-wide banner and prunit notifications.
   */
  public static void deletePermanentNotifications()
  {
    // Does nothing unless database id 2 is present.
    if(!RecordService.getInstance().hasDatabaseId(2))
    {
      return;
    }

    ArrayList<Notification2> allNotifications = loadAll();
    SmartList<Notification2> toDelete = new SmartList<>();

    for(int i = 0; i < allNotifications.size(); i++)
    {
      Notification2 notification = allNotifications.get(i);
      String id = notification.getNotificationId();

      // Matches the two ids exactly and any id starting with the prefix. Ids default to "" on
      // read, so this never sees null.
      if(id.equals("LogonMessage")
        || id.equals("SystemWideBanner")
        || id.startsWith("PrunitMessage_"))
      {
        toDelete.add(notification);
      }
    }

    // All matches are deleted in one call. On failure only the ids are logged.
    if(!RecordService.getInstance().deleteAll(toDelete))
    {
      Logger.logWarning("Couldn't delete permanent notifications: " + SmartList.mapSized(toDelete, notificationIdKey));
    }
  }

  @Override
  public void readFields(final XmlTag from)
  {
    message = from.getAttributeValue("Message");
    created = from.getDateTimeAttrLegacy("Created");
    type = from.getIntOr("Type", 0);
    // Read as empty when absent, and written only when not empty, so an empty value round-trips as
    // absent.
    oohCaseUniqueId = from.getAttributeOrEmpty("OohCaseUniqueId");
    notificationId = from.getAttribute("NotificationId", "");
    senderName = from.getAttribute("SenderName", "");
    patientUid = from.getAttribute("PatientUid", "");
  }

  @Override
  public DateTime getDate()
  {
    return created;
  }

  @Override
  public void writeFields(final XmlTag to, final boolean system)
  {
    to.setAttribute("Message", message);
    to.setDateTimeAttr("Created", created);
    to.setInt("Type", type);
    to.setStringIfNotEmpty("OohCaseUniqueId", oohCaseUniqueId);
    // Written only when different from "", matching the "" default used when reading.
    to.setAttributeIfChanged("NotificationId", notificationId, "");
    to.setAttributeIfChanged("SenderName", senderName, "");
    to.setAttributeIfChanged("PatientUid", patientUid, "");
  }

  @Override
  public SmartList<String> getSearchFields()
  {
    return new SmartList<>(0);
  }

  @Override
  public String getDisplayName()
  {
    return message;
  }

  @Override
  public void finish()
  {
    // Finishing a notification deletes its stored record.
    RecordService.getInstance().deleteStorable(this);
  }

  @Override
  public void applyData(final XmlTag data)
  {
    processXml(data);
  }

  @Override
  public XmlTag getData()
  {
    return toRecord(false);
  }

  @Override
  public CachedDataSummary getQuery()
  {
    return null;
  }

  @Override
  public String getSummary()
  {
    return senderName;
  }

  /**
   * @return The type of this notification, one of {@link #getTypeValues()}.
   */
  public int getType()
  {
    return type;
  }


  /**
   * @return The id which identifies this notification.
   */
  public String getNotificationId()
  {
    return notificationId;
  }

  public String getPatientUid()
  {
    return patientUid;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ClinicalEntity newEmptyInstance()
  {
    return new Notification2();
  }

  public void setCreated(final DateTime created)
  {
    this.created = created;
  }

  public void setMessage(final String message)
  {
    this.message = message;
  }

  public void setOohCaseUniqueId(final String oohCaseUniqueId)
  {
    this.oohCaseUniqueId = oohCaseUniqueId;
  }

  public void setPatientUid(final String patientUid)
  {
    this.patientUid = patientUid;
  }

  public void setType(final int type)
  {
    this.type = type;
  }

  public void setRead(final boolean read)
  {
    this.read = read;
  }

  @Override
  public void reset()
  {
  }

  @SuppressWarnings("nls")
  @Override
  public String getLinkText()
  {
    return "";
  }

  @Override
  public boolean isSeen()
  {
    return false;
  }

  @Override
  @SuppressWarnings("nls")
  public String getTagName()
  {
    return "Notification";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getRevision()
  {
    return 37;
  }


}
