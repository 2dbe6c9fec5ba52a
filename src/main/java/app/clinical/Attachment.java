/*
 * Models a note attachment that refers to binary data by its data id and keeps the file name and
 * size, which are read from and written to XML attributes. Its data comes through fetchAttachments
 * in a fixed order: GP2GP files are refused, then the local database cache is tried, then the
 * server, and if both fail a background download task is queued and null is returned.
 * retrieveAttachments queues such downloads ahead of time for up to three sorted items. Display
 * rules hide patient photos in the patient app and hide any attachment a patient communication
 * already carries.
 */
package app.clinical;

import java.util.ArrayList;
import java.util.HashMap;

public class Attachment extends DocumentDownloadPage implements NoteContent {
	public static String	dataIdKey = "DataId";
	private static String	fileSizeKey = "FileSize";
	private static String	fileNameKey = "FileName";
	private String dataId = "";
	private String fileName = "";
	/**
	 * Stays -1 until setFileSize or readFields supplies a size.
	 */
	private long fileSize = -1;

	public Attachment() {
	}

	public void setDataId(String dataId) {
		this.dataId = dataId;
	}

	public void setFileName(String name) {
		fileName = name;
	}

	public void setFileSize(long size) {
		fileSize = size;
	}

	@Override
	public void readFields(XmlTag p1) {
		dataId = p1.getAttributeValue(dataIdKey);
		fileName = p1.getAttributeValue(fileNameKey);
		fileSize = p1.getLong(fileSizeKey);
	}

	@Override
	public void substituteIds(HashMap<String, String> map) {
		super.substituteIds(map);
		// Runs after the inherited substitution so the data id is remapped, as a CachedData id,
		// with the same map.
		dataId = ClinicalEntity.substituteUniqueId("CachedData", dataId, map);
	}

	@Override
	public SmartList<String> getItems(ClinicalNode parent) {
		// Gives exactly one item, the file name without its extension, so "scan.pdf" is listed as
		// "scan".
		return SmartList.singleton(FileUtils.removeExtension(fileName));
	}

	@Override
	public void writeFields(XmlTag p1, boolean p2) {
		p1.setAttribute(dataIdKey, dataId);
		p1.setAttribute(fileNameKey, fileName);
		p1.setLong(fileSizeKey, fileSize);
	}

	@Override
	protected SmartList<? extends AbstractEventLink> getSiblingItems() {
		// Siblings are the patient's getGoalsFromCare list, the same list retrieveAttachments
		// sorts and treats as attachments.
		ClinicalNode patient = getPatient();
		return patient.getGoalsFromCare();
	}

	@Override
	public short getIcon() {
		return getIconId();
	}

	/**
	 * True as soon as one of the patient's communications has a content id equal to this data id;
	 * getShouldBeDisplayed uses it to hide the attachment.
	 */
	private boolean isAttachedToPatient() {
		ClinicalNode patient = getPatient();
		ArrayList communications = patient.getCommunications();
		for (int i = 0; i < communications.size(); i++) {
			Communication communication = (Communication) communications.get(i);
			String contentId = communication.getContentId();
			if (contentId.equals(getDataId())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Hidden in the patient app when the file is one of the two photo names, compared
	 * case-insensitively. Always hidden when a communication already carries it.
	 */
	@Override
	public boolean getShouldBeDisplayed() {
		boolean shouldBeDisplayed = true;

		boolean patientApp = AppState.isPatientApp();
		boolean isPhotoPic = fileName.equalsIgnoreCase("Photo.PNG")
							 || fileName.equalsIgnoreCase("Photo_OldPatientPicture.PNG");
		if (patientApp && isPhotoPic) {
			shouldBeDisplayed = false;
		}

		if (shouldBeDisplayed) {
			// The communications scan runs only when the photo rule has not already hidden the
			// item.
			shouldBeDisplayed = !isAttachedToPatient();
		}

		return shouldBeDisplayed;
	}

	@Override
	public ClinicalEntity newEmptyInstance() {
		return new Attachment();
	}

	@Override
	protected SmartList<AttachmentData> fetchDocuments() {
		return 	Attachment.getAttachmentsFor(this);
	}

	public String getDataId() {
		return dataId;
	}

	/**
	 * A null node is logged and ignored; otherwise items are sorted with DT_EVENT_SORT_KEY into a
	 * new list and only the first three are considered.
	 */
	public static void retrieveAttachments(ClinicalNode node) {
		if (node == null) {
			AppLogger.reportMessage("Null patient");
			return;
		}

		String patientUniqueId = node.getUniqueId();
		SmartList goals = new SmartList(node.getGoalsFromCare());
		goals.sortAndMaybeReverse(DT_EVENT_SORT_KEY, true);
		int size = goals.size();
		// With five items, indices 0 to 2 are queued or skipped; with two items, both are.
		for (int i = 0; i < size && i < 3; i++) {
			Attachment attachment = (Attachment)goals.get(i);
			// GP2GP attachments are logged and never queued, matching the check in
			// fetchAttachments.
			if (!attachment.isGp2Gp()) {
				AttachmentDownloadTask task = new AttachmentDownloadTask(attachment, patientUniqueId);

				JobQueue queue = JobQueue.getInstance();
				queue.addJob(task);
			} else {
				AppLogger.logInfo("Not retrieving attachment as it's GP2GP");
			}
		}
	}

	/**
	 * Returns the downloaded data of the attachment. If it has not been
	 * downloaded yet, a download task is queued and null is returned.
	 *
	 * @param attachment A reference to the attachment which is to be downloaded
	 * @return A list of attachmentData elements, or null.
	 */
	public static SmartList<AttachmentData> getAttachmentsFor(Attachment attachment) {
		ClinicalNode node = attachment.getPatient();
		return fetchAttachments(attachment, node);
	}

	/**
	 * Returns the attachment data or null; null means either a GP2GP file, which is never fetched,
	 * or data that is not available yet and has now been queued for download.
	 */
	public static SmartList<AttachmentData> fetchAttachments(Attachment attachment, ClinicalNode node) {
		String attachmentId = attachment.getDataId();
		String patientUniqueId = node.getUniqueId();
		String uniqueId = attachment.getUniqueId();

		if (attachment.isGp2Gp()) {
			AppLogger.logInfo("Not retrieving attachment as it's GP2GP");
			return null;
		}

		CachedData cachedAttachment = attachment.findCached();
		if (cachedAttachment == null) {
			// Reached only on a cache miss; the third-party organisation uid is passed along to
			// the server request.
			cachedAttachment = fetchFromServer(attachmentId, patientUniqueId, uniqueId, attachment.getThirdPartyOrganisationUid());
		}
		if (cachedAttachment != null) {
			return cachedAttachment.getAttachmentData();
		}

		// Both the cache and the server failed, so a background task is queued and the caller gets
		// null for now.
		AttachmentDownloadTask task = new AttachmentDownloadTask(attachment, patientUniqueId);
		JobQueue queue = JobQueue.getInstance();
		queue.addJob(task);

		return null;
	}

	/**
	 * Returns null without a request for ids starting with "UNSAVED_", and returns null when the
	 * reply status is not 0 or the payload status is not 101; only a fully successful reply is
	 * turned into cached data.
	 */
	private static CachedData fetchFromServer(String attachmentId, String patientUniqueId, String uniqueId, String thirdPartyOrgUid) {
		if (attachmentId.startsWith("UNSAVED_")) {
			AppLogger.logInfo("Not trying to hit the server for dataUniqueId " +
							  attachmentId + " because it is not valid for the server.");
			return null;
		}
		ServerResponse reply = ApiClient.sendByUniqueId(attachmentId, patientUniqueId, thirdPartyOrgUid);
		if (reply.getStatus() != 0) {
			return null;
		}
		GetBinaryDataReply binaryDataReply = (GetBinaryDataReply) reply.getPayload();
		if (binaryDataReply.getStatus() != 101) {
			return null;
		}

		return createAttachment(binaryDataReply, attachmentId, patientUniqueId);
	}

	/**
	 * Wraps the reply's attachments in a type 3 CachedData keyed by the attachment id, records the
	 * patient uid as a parameter and saves it to the database before returning it.
	 */
	public static CachedData createAttachment(GetBinaryDataReply binaryDataReply, String attachmentId, String patientUniqueId) {
		SmartList<AttachmentData> attachments =  binaryDataReply.getAttachments();
		CachedData attachmentDataContainer = new CachedData();
		attachmentDataContainer.setUniqueId(attachmentId);
		attachmentDataContainer.setData(attachments);
		attachmentDataContainer.setType(3);
		attachmentDataContainer.setParam("PatientUniqueId", patientUniqueId);
		DatabaseService.getInstance().saveStorable(attachmentDataContainer);

		return attachmentDataContainer;
	}
	
	public boolean isGp2Gp() {
		// Exact, case-sensitive comparison; a null file name counts as not GP2GP.
		return fileName != null && fileName.equals("Gp2Gp Record Attachment.xml");
	}
	
	public CachedData findCached() {
		// Looks the data id up as record type 50; null means nothing is cached yet.
		return (CachedData) DatabaseService.getInstance().findById(50, dataId);
	}

	private short getIconId() {
		return 37;
	}


	@Override
	public SmartList<SmartList<String>> getNestedItems(
			ClinicalNode parent) {
		// No nested items; the result is null, not an empty list.
		return null;
	}

	@Override
	public String getTagName() {
		return "Attachment";
	}
	
	@Override
	public boolean isNoteOnly() {
		return true;
	}
}
