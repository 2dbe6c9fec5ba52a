package app.clinical;

/** Implemented by objects that can supply a consultation.
*/
public interface ConsultationHolder extends EntityNameProvider {
	/**
	 * Returns the consultation as an announcement source.
	 */
	public AnnouncementSource getConsultationI();
}
