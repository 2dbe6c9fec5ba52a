package app.clinical;

public abstract class BinaryPayload {
	private byte data[] = null;
	private String name = null;

	public byte[] getData() { return(data); }

	public String getName() { return(name); }

	/**
	 * sourceKind is not stored; getKind comes from the subclass. The array is kept as passed.
	 */
	public void setPayload(byte source[], String sourceKind, String sourceName) {
		data = source;
		name = sourceName;
	}

	public abstract String getKind();
	public abstract boolean isValid();
}
