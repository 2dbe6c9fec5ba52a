/*
 * Server request that fetches a file by name, path and version, with the answer handled by a
 * FileRetrieveReply. The setters fill the fields, which writeContent sends as attributes and
 * getValue joins into a backslash path.
 */
package app.clinical;

public class RetrieveFileRequest extends ApiMessage
{
	private String fileName = null, filePath = null;
	/**
	 * Both stay -1 unless their setters are called.
	 */
	private int version = -1, referenceType = -1;

	@Override public ReplyMessage getViewModel()
	{
		return new FileRetrieveReply();
	}

	@Override public void writeContent(XmlTag node)
	{
		node.setAttribute("FileName", this.fileName);
		node.setAttribute("FilePath", this.filePath);
		node.setAttribute("Version", "" + this.version);
		node.setInt("ReferenceType", this.referenceType);
	}

	@Override public String getValue()
	{
		// For example, path "docs", version 3 and name "a.pdf" give "\docs\3\a.pdf".
		return "\\" + this.filePath + "\\" + this.version + "\\" + this.fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public void setReferenceType(int referenceType)
	{
		this.referenceType = referenceType;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}

	@Override public boolean isDirty()
	{
		return MobileTimedCache.isEnabled();
	}

	@Override public boolean isActive()
	{
		return true;
	}

	@Override public boolean isLocked()
	{
		return true;
	}

	@Override public String getTagName()
	{
		return "RetrieveFileFromWebServer";
	}

	@Override public boolean isSaved()
	{
		return true;
	}

}
