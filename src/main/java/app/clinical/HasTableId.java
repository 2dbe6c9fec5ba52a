/*
 * Contract for items that expose a numeric table id and the unique id of a key table.
 */
package app.clinical;

public interface HasTableId {
	public long getTableId();
	
	public String getKeyTableUniqueId();
}
