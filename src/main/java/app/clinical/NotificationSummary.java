/*
 * Extends ConsultationRecord with a source node, details, actionable flag and timestamp.
 */
package app.clinical;

public interface NotificationSummary extends ConsultationRecord {
    public TreeNode getSource();
    public boolean isActionable();
    public RootNodeSource getDetails();
    public long getTimestamp();
}
