package app.clinical;

/**
 * The consultation an entry was recorded in, as the report filters see it: where it stands in the
 * record's sequence of consultations, its date, keys and location, and whether it is shown.
 */
public interface AnnouncementSource
{
    TreeNode getCurrentItem();

    TreeNode getNextItem();

    TreeNode getPreviousItem();

    boolean hasUserInteraction();

    boolean isVisible();

    DateTime getConDateTimeUdk();

    long getKeyConsultation();

    long getKeyTable();

    /** The location the consultation took place at. */
    String getValue();

    /** The node a consultation filter is matched against. */
    default TreeNode getTreeNode()
    {
        return getCurrentItem();
    }
}
