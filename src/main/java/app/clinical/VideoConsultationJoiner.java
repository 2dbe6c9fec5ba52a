/*
 * Joins a video consultation for an appointment. A background task sends a start request to the
 * server, and the consumer then builds an authenticate URL from the ids on that request and
 * launches it. If a verification code came back, a dialog shows it first, and the launch happens
 * only in the dialog's onStart callback. Any failure ends in one try-again message.
 */
package app.clinical;

/**
 * Generates a URL to launch a video consultation from an appointment.
 *
 */
public class VideoConsultationJoiner
{
	public static void joinVideoConsultation(final AppointmentEvent appointment)
	{
		BackgroundTasks.execute(new Provider<StartVideoConsultationRequest>()
		{
			@Override
			public StartVideoConsultationRequest get()
			{
				StartVideoConsultationRequest request = new StartVideoConsultationRequest(appointment);
				ServerResponse serverResponse = ApiClient.send(request);
				// Only a non-null response with status 0 counts as success. The request itself is
				// returned so the consumer can read values from it.
				if (serverResponse != null && serverResponse.getStatus() == 0) {
					return request;
				}
				return null; // Failed to get the data.
			}
		},
		new Consumer<StartVideoConsultationRequest>()
		{
			@Override
			public void accept(StartVideoConsultationRequest request)
			{
				if (request != null)
				{
					String contextUuid = request.getContextUuid();
					String videoUuid = request.getVideoConsultationUuid();
					// Both ids are required. If either is empty, control falls through to the
					// error dialog.
					if (!StringUtils.isNullOrEmpty(contextUuid) && !StringUtils.isNullOrEmpty(videoUuid))
					{
						final String url = buildConsultationUrl(videoUuid, contextUuid);
						final String verificationCode = request.getVerificationCode();
						if (!StringUtils.isNullOrEmpty(verificationCode))
						{
							Dialogs.showLegacyFormattedAction(
							new Startable()
							{
								@Override
								public void onStart()
								{
									FileStore2.getInstance().setServerUrl(verificationCode);
									Logger.log("Launching Video Consultation URL: " + url);
									AppFacade.getController().launchAppOrFallback(url, null, true, true);
								}

								@Override
								public void onStop() { }
							}, "Pass Code",
							"Your pass code for the video consultation is {0}. You will need this code to start the consultation.",
							SmartList.<Object>singleton(verificationCode), "Copy and Start", "Cancel",
								-1L);
						}
						else
						{
							Logger.log("Launching Video Consultation URL: " + url);
							AppFacade.getController().launchAppOrFallback(url, null, true, true);
						}
						
						// Returning here skips the failure dialog.
						return;
					}
				}

				Dialogs.showLegacyLocalizedKeyed("Could not join the video consultation. Please try again later.");
			}
		},
		"Joining Video Consultation");
	}

	public static String getBaseUrl()
	{
		return AppState.getHostUrl() + "/VideoConsultation/Authenticate?";
	}

	public static String buildConsultationUrl(String videoConsultationId, String videoConsultationPersonId)
	{
		// The context id is passed in as videoConsultationPersonId. With ids V and C, the URL is
		// host +
		// "/VideoConsultation/Authenticate?videoConsultationId=V&videoConsultationPersonId=C".
		return getBaseUrl() + "videoConsultationId=" + videoConsultationId
				+ "&videoConsultationPersonId=" + videoConsultationPersonId;
	}
}
