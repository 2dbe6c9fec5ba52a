package app.clinical;

/**
 * A refreshable record not tied to a patient that offers itself for selection and carries its
 * server record type.
 */
public abstract class BaseRecord extends RefreshableScreen
{
    /** The record type the server knows this record by. */
    public abstract int getValue();

    public abstract boolean isSelectable();
}
