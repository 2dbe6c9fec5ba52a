package app.clinical;

/**
 * Returns three record sections, each typed as the subtype the caller expects.
 */
public interface RecordSectionProvider {
    public <T extends Observation> T getKgSection();
    public <T extends TaskStatusProvider> T getRqSection();
    public <T extends CodedItem> T getOqSection();
}
