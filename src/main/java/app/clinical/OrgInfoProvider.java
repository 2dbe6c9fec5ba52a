/*
 * Contract for an organisation's session and primary tree handles, access status, activity and
 * timeout.
 */
package app.clinical;

public interface OrgInfoProvider {
	TreeNode getSessionHandle();

	TreeNode getPrimaryHandle();

	boolean hasOnlineAccess();

	RootNodeSource getStatus();

	boolean isActive();

	long getTimeoutMillis();

}
