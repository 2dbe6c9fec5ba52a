/*
 * Record type reporting revision 117, built empty or from a table id and creation time.
 */
package app.clinical;

public class DetailItem extends RefreshableRecord {

	public DetailItem() {
	}

	public DetailItem(int tableId, DateTime created) {
		super(tableId, created);
	}

	@Override
	public int getRevision() {
		return 117;
	}

	
}
