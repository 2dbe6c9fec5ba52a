package app.clinical;

/**
 * Values for the "ended" stamp of a record.
 */
public final class EndedFlag {

    private EndedFlag() {
    }

    /** No staff member and no date: the record is not ended. */
    public static ContextValue cleared() {
        return new ContextValue();
    }
}
