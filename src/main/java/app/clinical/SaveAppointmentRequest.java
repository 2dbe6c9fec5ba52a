/*
 * Wraps an appointment in a request tagged SaveAppointment. Its reply model is an
 * AppointmentSaveReply built from the appointment, cast back from the base class's cached item.
 * The request reports itself as new.
 */
package app.clinical;

/**
 * Sends a message to the server to create an appointment.
 */
public class SaveAppointmentRequest extends RequestMessageBase {

	public SaveAppointmentRequest(AppointmentEvent appointment) {
		super(appointment);
	}

	@Override
	public ReplyMessage getViewModel() {
		AppointmentEvent appointment = (AppointmentEvent) getCachedItem();
		return new AppointmentSaveReply(appointment);
	}

	@Override
	public String getPatientId() {
		return "Appointment";
	}

	@Override
	public String getTagName() {
		return "SaveAppointment";
	}

	@Override
	public boolean isNew() {
		return true;
	}

}
