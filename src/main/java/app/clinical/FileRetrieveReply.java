/*
 * Parses a file retrieval reply. The status is always read. The file data, end index, CRC and file
 * size are read only when the status equals 101, and FileSize is optional. Otherwise those fields
 * keep their null or -1 defaults, so getStatus shows whether they hold data.
 */
package app.clinical;

public class FileRetrieveReply implements ReplyMessage {

	private String fileData = null;
	private int endIndex = -1;
	private long crc = -1;
	private int status = -1;
	private int fileSize = -1;

	public String getFileData() {
		return fileData;
	}

	public long getCrc() {
		return crc;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getStatus() {
		return status;
	}

	public void setFileData(String fileData) {
		this.fileData = fileData;
	}

	@Override
	public void readXml(XmlTag xmlTag) throws BookingException {
		status = xmlTag.getInt("Status");
		if (status == 101) {
			fileData = xmlTag.getValue();
			endIndex = xmlTag.getInt("EndIndex");
			crc = xmlTag.getLong("CRC");
			fileSize = xmlTag.getIntOr("FileSize", -1);
		}
	}

	@Override
	public String getTagName() {
		return "RetrieveFileFromWebServerReply";
	}

	@Override
	public boolean isValid(XmlTag xmlTag) {
		return true;
	}

}
