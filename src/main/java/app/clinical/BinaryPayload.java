package app.clinical;

public abstract class BinaryPayload {
	private byte data[] = null;
	private String extension = null;

	public byte[] getData() { return(data); }

	public String getExtension() { return(extension); }

	/**
	 * The file name is not stored; getKind comes from the subclass. The array is kept as passed.
	 */
	public void setPayload(byte source[], String fileName, String extension) {
		data = source;
		this.extension = extension;
	}

	public abstract String getKind();
	public abstract boolean isValid();
}
