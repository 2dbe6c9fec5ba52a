/*
 * Base for items identified by an integer id: equals and hashCode use only itemId and ignore the
 * name, so items with the same id are equal even if their names differ.
 */
package app.clinical;

public abstract class KeyedItem {

	private String name;
	private int itemId;

	public KeyedItem(String name, int itemId) {
		this.name = null;
		this.itemId = -1;
		this.name = name;
		this.itemId = itemId;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * The hash code is the id, so changing it while the item sits in a hash-based set or map
	 * leaves it filed under the old hash.
	 */
	public void setItemId(int value) {
		this.itemId = value;
	}

	@Override
	public boolean equals(Object other) {
		if (other instanceof KeyedItem) {
			KeyedItem item = (KeyedItem) other;
			return item.itemId == this.itemId;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return this.itemId;
	}
}
