package app.clinical;

/**
 * Read-only accessors for one consultation, including links to other consultation details.
 */
public interface ConsultationDetails extends EntityNameProvider {
    ConsultationDetails getRelatedDetails();

    int getNumber();

    Timestamped getStartTime();

    int getKind();

    Timestamped getEndTime();

    AnnouncementSource getConsultationI();

    BloodPressureType getBloodPressureType();

    ConsultationDetails getLinkedDetails();

    /** The same details with only the start time kept. */
    ConsultationDetails startOnly();

    /** The same details with only the end time kept. */
    ConsultationDetails endOnly();

    /** The blood pressure reading, in mmHg. */
    int getSystolic();

    int getDiastolic();
}
