package app.clinical;

/**
 * Request to enable or disable an online service for a patient. The reply only says whether the
 * task was sent, plus a message when it was not.
 */
public class ServiceAccessRequest extends MessageRequestBase {
	private String patientId = "", patientRepresentingId = "", organisationId = "";
	private long serviceRequested = -1;
	private boolean enableService = true;
	private boolean taskSentSuccessfully = false;
	private String userFriendlyMessage = null;

	public ServiceAccessRequest(OnlinePatientAccess access, long serviceRequested, boolean enableService) {
		this.patientId = access.getPatientUniqueId();
		this.patientRepresentingId = access.getPatientRepresentingId();
		this.organisationId = access.getOrganisationUid();
		this.serviceRequested = serviceRequested;
		this.enableService = enableService;
	}

	/**
	 * Writes the request fields into the root tag.
	 *
	 * @param root The root tag to write data into.
	 */
	@Override
	protected void writeFields(XmlTag root) {
		root.setAttribute("patientId", this.patientId);
		root.setAttribute("PatientRepresentingId", this.patientRepresentingId);
		root.setAttribute("organisationId", this.organisationId);
		root.setLong("ServiceRequested", this.serviceRequested);
		root.setYesNo("RequestEnableService", this.enableService);
	}

	public String getUserFriendlyMessage() {
		return this.userFriendlyMessage;
	}

	public boolean isTaskSentSuccessfully() {
		return this.taskSentSuccessfully;
	}

	/**
	 * Process the reply to the request.
	 *
	 * @param root The reply message
	 */
	@Override
	public void readXml(XmlTag root) {
		// The success flag is stored first. The message is read only when sending failed,
		// defaulting to empty; on success it keeps its earlier value, which is null for a new
		// request.
		if (!(this.taskSentSuccessfully = root.getBooleanAttr("TaskSentSuccessfully"))) {
			this.userFriendlyMessage = root.getAttribute("userFriendlyMessage", "");
		}
	}

	@Override
	public String getTagName() {
		return "RequestAccessToService";
	}

	/**
	 * True if the reply is valid and usable.
	 *
	 * @param reply The response from the server
	 */
	@Override
	public boolean isValid(XmlTag reply) {
		return true;
	}

	@Override
	public boolean isQueueable() {
		return false;
	}
}
