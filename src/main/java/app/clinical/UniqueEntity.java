/*
 * Read accessors for an entity's id, owner, place, kind, count, times and version.
 */
package app.clinical;

public interface UniqueEntity {

	long getUpdatedAt();

	int getCount();

	int getKind();

	long getEndTime();

	long getStartTime();

	UniqueIdentified getOwner();

	String getUniqueId();

	UniqueIdentified getPlace();

	long getVersion();

	long getCreatedAt();
}
