package app.clinical;

/**
 * A blood pressure reading: the systolic and diastolic observations and values, the kind of
 * reading, and the consultation it was taken in.
 */
public interface BloodPressureRecord
{
    int getSystolicValue();

    int getDiastolicValue();

    Timestamped getSystolicObservation();

    Timestamped getDiastolicObservation();

    BloodPressureType getReadingType();

    AnnouncementSource getConsultationI();

    BloodPressureRecord copy();

    /** A copy that keeps only the diastolic part of the reading. */
    BloodPressureRecord copyWithDiastolic();
}
