package app.clinical;

/**
 * The patient's consent to one kind of sharing (its type, such as 11, 12, 15 or 16) and the
 * setting chosen; setting 5 turns that sharing off. A consent may be about one care episode.
 */
public class SharingConsent extends AbstractEventLink
{
  private long type = -1;
  private long setting = -1;
  private long session = -1;
  private String careEpisodeUniqueId = "";
  private String comment = "";

  public static boolean isSharingEnabled(long setting)
  {
    return setting != 5L;
  }

  /**
   * The patient's consent of the given type, null when none is recorded. With forEpisode set,
   * only a consent about that care episode counts.
   */
  public static SharingConsent findConsent(Patient patient, CareEpisode episode, long type, boolean forEpisode)
  {
    SmartList<SharingConsent> consents = patient.getEntitiesOfType(SharingConsent.class);
    for (int i = 0; i < consents.size(); i++)
    {
      SharingConsent consent = consents.get(i);
      if (consent.type == type && (!forEpisode || episode.getUniqueId().equals(consent.careEpisodeUniqueId)))
      {
        return consent;
      }
    }
    return null;
  }

  /**
   * Records the setting on the patient's consent of that type, adding the consent to the current
   * event when the patient has none. The caller saves the patient.
   */
  public static void saveConsent(Patient patient, long type, long setting, long session, String comment)
  {
    SharingConsent consent = patient.getEntryByType(type);
    if (consent == null)
    {
      consent = new SharingConsent();
      consent.markNew();
      consent.setEvent(patient.getCurrentEventOrCreate());
      consent.type = type;
      patient.getEntitiesOfType(SharingConsent.class).add(consent);
    }
    consent.setting = setting;
    consent.session = session;
    consent.comment = comment;
    consent.markDirtyForSave();
  }

  public long getType()
  {
    return type;
  }

  public long getSetting()
  {
    return setting;
  }

  @Override
  public void readFields(XmlTag tag)
  {
    type = tag.getLongOr("Type", -1);
    setting = tag.getLongOr("Setting", -1);
    session = tag.getLongOr("Session", -1);
    careEpisodeUniqueId = tag.getAttribute("CareEpisodeUniqueId", "");
    comment = tag.getAttribute("Comment", "");
  }

  @Override
  public void writeFields(XmlTag tag, boolean persisting)
  {
    tag.setLong("Type", type);
    tag.setLong("Setting", setting);
    tag.setLong("Session", session);
    tag.setStringIfNotEmpty("CareEpisodeUniqueId", careEpisodeUniqueId);
    tag.setStringIfNotEmpty("Comment", comment);
  }

  @Override
  public <T extends ClinicalEntity> T newEmptyInstance()
  {
    return (T) new SharingConsent();
  }

  @Override
  public String getTagName()
  {
    return "SharingConsent";
  }
}
