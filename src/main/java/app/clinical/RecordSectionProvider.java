package app.clinical;

/**
 * Each method's return type is chosen by the caller, so a wrong type shows up only where the value
 * is used.
 */
public interface RecordSectionProvider {
    public <T extends Observation> T getObservationSection();
    public <T extends TaskStatusProvider> T getTaskStatusSection();
    public <T extends CodedItem> T getCodedItemSection();
}
