package app.clinical;

/**
 * A template component that other components can depend on: whether it holds a valid entry, the
 * template entity behind it, and the value, comparator and read codes it was filled in with.
 */
public interface ComponentInfo
{
    boolean isValid();

    ProtocolNode getEntity();

    float getComponentValue();

    long getComparator();

    SmartList<ReadCode> getComponentReadCodes();
}
