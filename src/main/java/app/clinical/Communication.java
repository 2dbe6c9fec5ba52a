/*
 * Clinical note entry for a message or document linked to a patient event, read from and written
 * to an XML tag named Comm. Its contentId names a CachedData entity. getDocuments returns that
 * entity's attachments when it is found in the database service, or else downloads them through
 * CommunicationDownloader, and sendPending queues such downloads as jobs on JobQueue. create
 * builds an entry for attached bytes, and getItems turns the fields into display rows, with a
 * shorter form when the recipient is the patient-app user.
 */
package app.clinical;

import java.util.HashMap;

public class Communication extends DocumentDownloadPage implements NoteContent, ResultHandler
{
    private String typeId = null;
    private String sender = "";
    private String recipient = "";
    private String direction = "";
    private boolean important = false;
    private String contentId = "";
    private DateTime dtFinal = null;
    private String contentName = "";
    private String contentKey = "";

    /**
     * Sorts a new list built from the patient's communications by the event date key with the
     * reverse flag set. It then looks at no more than the first three and queues a
     * CommunicationDownloader job for each that has a content id; entries without one still count
     * toward the three.
     */
    public static void sendPending(Patient pp)
    {
        SmartList<Communication> comms = new SmartList<Communication>(pp.getCommunications());
        comms.sortAndMaybeReverse(AbstractEventLink.DT_EVENT_SORT_KEY, true);

        int limit = 3;
        int len = comms.size();
        for (int i=0; i<len && i<limit; i++)
        {
            Communication comm = comms.get(i);
            String hypId = comm.getContentId();
            if (!StringUtils.isNullOrEmpty(hypId))
            {
                JobQueue.getInstance().addJob(new CommunicationDownloader(comm));
            }
        }
    }

    /**
     * Returns null, adding nothing to the patient, when attachFile returns null. Otherwise the
     * attachment's data id and unique id become contentId and contentKey, and sender and recipient
     * are both "Patient App User", which makes isSentToPatientApp true. The entry is appended to
     * patient.getCommunications().
     */
    public static Communication create(Event event, Patient patient, byte[] pngBytes, String filename, String commTypeId)
    {
        Attachment attachment = FileUtils2.attachFile(event, patient, pngBytes, filename, 2);
        if (attachment==null) {
            return null;
        }
        
        Communication communication = new Communication();
        communication.markNew();
        communication.setEvent(event);
        communication.setContentId(attachment.getDataId());
        communication.setContentName("Media");
        communication.setContentKey(attachment.getUniqueId());
        communication.setRecipient("Patient App User");
        communication.setSender("Patient App User");
        communication.setTypeId(commTypeId);
        communication.setDtFinal(DateTime.now());
        patient.getCommunications().add(communication);

        return communication;

    }

    private SmartList<String> typeLabels()
    {
        SmartList<String> row1 = new SmartList<String>();
        String typeLabel = getTypeLabel();
        String typeString = Localizer.formatObjectInContext("{0} Document", "type of document", typeLabel);
        row1.add(typeString);
        return row1;
    }

    /**
     * Returns an empty string for a null choice id or for an id with no PrunitChoice, and logs the
     * second case with objectId.
     */
    public static String lookupChoiceName(String choiceId, String objectId)
    {
        String result = "";

        if (choiceId == null)
        {
            return result;
        }

        PrunitChoice chx = PrunitChoice.getChoiceByUniqueId(choiceId);
        if (chx == null)
        {
            AppLogger.logInfo("Missing prunit choice " + choiceId + " for communication " + objectId);
        }
        else
        {
            result = chx.getName();
        }

        return result;
    }

    public void setDtFinal(DateTime dtFinal0)
    {
        dtFinal = dtFinal0;
    }

    public void setRecipient(String recipient0)
    {
        recipient = recipient0;
    }

    public void setSender(String sender0)
    {

        sender = sender0;
    }

    public void setContentKey(String contentKey0)
    {
        contentKey = contentKey0;
    }

    public void setContentName(String contentName0)
    {
        contentName = contentName0;
    }

    @Override
    public void substituteIds(HashMap<String, String> map)
    {
        super.substituteIds(map);
        // contentId refers to a CachedData entity, so it is remapped through map under that entity
        // type after the superclass remaps its own ids.
        contentId = ClinicalEntity.substituteUniqueId("CachedData", contentId, map);
    }

    public void setContentId(String contentId0)
    {
        contentId = contentId0;
    }

    public void setTypeId(String typeId0)
    {
        typeId = typeId0;
    }

    @Override
    public SmartList<String> getItems(Patient p)
    {
        if (isSentToPatientApp())
        {
            return typeLabels();
        }

        SmartList<String> row1 = new SmartList<String>();
        
        String label = Localizer.translate(direction) + " " + getTypeLabel();
        if (dtFinal.isNull() == true)
        {
            label = label + " " + Localizer.translateSimple("(Not final)");
        }
        row1.add(label);

        if (!StringUtils.isNullOrEmpty(sender) && !StringUtils.isNullOrEmpty(recipient))
        {
            String msg = Localizer.formatTwoObjects("Sent by {0} to {1}", sender, recipient);
            row1.add(msg);
        }
        else if (!StringUtils.isNullOrEmpty(sender))
        {
            String msg = Localizer.formatObject("Sent by {0}", sender);
            row1.add(msg);
        }
        else if (!StringUtils.isNullOrEmpty(recipient))
        {
            String msg = Localizer.formatObject("To {0}", recipient);
            row1.add(msg);
        }
        else
        {
            row1.add("");
        }

        return row1;
    }

    @Override
    public void readFields(XmlTag tag)
    {
        typeId = tag.getAttributeValue("TypeId");
        sender = tag.getAttributeOrEmpty("Send");
        recipient = tag.getAttributeOrEmpty("Recip");
        direction = tag.getAttributeValue("Dir");
        important = tag.getBooleanAttr("Important");
        contentId = tag.getAttributeOrEmpty("ContentId");
        dtFinal = tag.getDateTimeAttrLegacy("DtFinal");
        contentName = tag.getAttributeOrEmpty("ContentNameEntity");
        contentKey = tag.getAttributeOrEmpty("ContentKeyEntity");
    }

    @Override
    public void writeFields(XmlTag tag, boolean noIndent)
    {
        // setStringIfNotNull leaves out null fields, while direction is always passed to
        // setAttribute.
        tag.setStringIfNotNull("TypeId", typeId);
        tag.setStringIfNotNull("Send", sender);
        tag.setStringIfNotNull("Recip", recipient);
        tag.setAttribute("Dir", direction);
        tag.setYesFlag("Important", important);
        tag.setStringIfNotNull("ContentId", contentId);
        tag.setDateTimeAttr("DtFinal", dtFinal);
        tag.setStringIfNotNull("ContentNameEntity", contentName);
        tag.setStringIfNotNull("ContentKeyEntity", contentKey);
    }

    @Override
    public SmartList<SmartList<String>> getNestedItems(Patient p)
    {
        SmartList<SmartList<String>> result = new SmartList<SmartList<String>>();

        return result;
    }

    public Communication()
    {
    }

    @Override
    protected SmartList<? extends AbstractEventLink> getSiblingItems() {
        return getPatient().getCommunications();
    }

    @Override
    public ClinicalEntity newEmptyInstance()
    {
        return new Communication();
    }

    public String getContentId()
    {
        return contentId;
    }

    @Override
    protected SmartList<AttachmentData> fetchDocuments()
    {
        return getDocuments();
    }

    /**
     * Returns null when there is no content id. A CachedData found by getDocumentSet supplies the
     * attachments directly; otherwise they are fetched by patient and content id.
     */
    public SmartList<AttachmentData> getDocuments()
    {
        String uniqueId = getContentId();
        if (StringUtils.isNullOrEmpty(uniqueId))
        {
            return null;
        }

        CachedData cachedData = getDocumentSet();
        if (cachedData != null)
        {
            return cachedData.getAttachmentData();
        }

        return CommunicationDownloader.downloadCommunications(getPatientUniqueId(), uniqueId);
    }

    @Override
    public void handleResult(EntityReferenceScanner scanner)
    {
        // The type id names a PrunitChoice, as lookupChoiceName uses it, and is passed to the
        // scanner as an ignored key.
        String choiceId = typeId;
        scanner.addIgnoredKey(choiceId);
    }

    public String getTypeLabel()
    {
        return lookupChoiceName(typeId, getUniqueId());
    }

    public String getTypeId()
    {
        return typeId;
    }

    public boolean isSentToPatientApp()
    {
        return recipient.equals("Patient App User");
    }

    public CachedData getDocumentSet()
    {
        String uniqueId = getContentId();

        if (StringUtils.isNullOrEmpty(uniqueId))
        {
            return null;
        }

        // Looks the content id up in the database service and casts the result to CachedData.
        return (CachedData) DatabaseService.getInstance().findEntity(50, uniqueId);
    }

    @Override
    public boolean isNoteOnly()
    {
        return true;
    }

    @Override
    public short getIcon()
    {
        return 13;
    }

    @Override
    public boolean getShouldBeDisplayed()
    {
        return true;
    }

    @Override
    public String getTagName()
    {
        return "Comm";
    }
}
