/*
 * Request model for a patient merge that carries a merge task uid and an email verification code
 * and serialises them as a PatientAppSchedulePatientMerge tag. mergePatients drives the flow by
 * showing a verification screen seeded with the task's email and mobile number. Each submission
 * builds a fresh request from the entered code and sends it, and the reply sets the option's text
 * and enabled state.
 */
package app.clinical;

public class PatientMergeRequest implements PatientRecordModel {

	private String mergeTaskUid = null;
	private String verificationCode = null;

	@Override
	public ReplyMessage getViewModel()
	{
		return new PatientMergeReply();
	}

	@Override
	public long getTimestamp() {
		// There is no meaningful timestamp for this model; every call is logged as invalid and
		// gets -1.
		Logger.logInvalidMethod();
		return -1;
	}

	public void setMergeTaskUid(String mergeTaskUid) {
		this.mergeTaskUid = mergeTaskUid;
	}

	public void setVerificationCode(String verificationCode) {
		this.verificationCode = verificationCode;
	}

	/**
	 * Both setters need to be called first, because the attributes are taken straight from fields
	 * that start out null.
	 */
	@Override
	public XmlTag getRecord()
	{
		XmlTag body = new XmlTag("PatientAppSchedulePatientMerge");
		body.setAttribute("PatientMergeTaskUid", mergeTaskUid);
		body.setAttribute("EmailVerificationCode", verificationCode);
		return body;
	}

	public static void mergePatients(final ClinicalTask task) {
		XmlTag details = task.getExtraDetails();
		String email = details.getAttributeValue("Email");
		String mobTel = details.getAttributeValue("MobileTelephone");

        TextInputState textInputState = new TextInputState();
        textInputState.setText(email);
        textInputState.setNotes(mobTel);

		VerificationScreen.show(textInputState,
				new ValueHolder<ServerResponse>() {
					@Override
					public ServerResponse get() {
						PatientMergeRequest request = new PatientMergeRequest();
						request.setVerificationCode(getValue());
						request.setMergeTaskUid(task.getUniqueId());
						return ApiClient.send(request);
					}
				},
				new LabelledOption<ServerResponse>()
		{
			@Override
			public void accept(ServerResponse response)
			{
				PatientMergeReply reply = (PatientMergeReply) response.getPayload();
				// A missing payload shows the failure message and disables the option; otherwise
				// enabled follows notifyIfComplete(task) and the text becomes the reply's merge
				// message.
				if (reply == null)
				{
					Dialogs.showLegacyLocalizedKeyed("Failed to merge records. Please try again later.");
					setEnabled(false);
				}
				else
				{
					String message = reply.getMergeMessage();
					boolean success = reply.notifyIfComplete(task);
					setEnabled(success);
					setText(message);
				}
			}
		});
	}

	@Override
	public boolean isDirty() {
		return MobileTimedCache.isEnabled();
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public boolean isLocked() {
		return true;
	}

	@Override
	public boolean isNew() {
		return false;
	}

	@Override
	public boolean isChanged() {
		return false;
	}

	@Override
	public boolean isSaved() {
		return true;
	}

}
