/*
 * Recognises the message types that belong to software and reference-data updates.
 */
package app.clinical;

public final class UpdateMessageTypes implements MessageConstants {

	public static boolean isUpdateMessageType(String messageType) {
		// Matching is exact and case-sensitive, and messageType must not be null; for example
		// "checkversion" gives false.
		return messageType.equals("RetrieveFileFromWebServer")
		       || messageType.equals("RetrieveReferenceVersions")
		       || messageType.equals("SoftwareUpdateFileRequest")
		       || messageType.equals("SoftwareUpdateApkRequest")
		       || messageType.equals("UpdateSoftware")
		       || messageType.equals("UpdateReferenceFiles")
		       || messageType.equals("UpdateSqlCipherDb")
		       || messageType.equals("CheckVersion");
	}
}
