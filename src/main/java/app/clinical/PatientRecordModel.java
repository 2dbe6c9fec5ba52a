package app.clinical;

/**
 * State queries and a name setter for a patient record model.
 */
public interface PatientRecordModel extends LookupConstants {

	boolean isActive();

	boolean isLocked();

	/**
	 * The handler for the reply. Models name it in several ways; each name passes on to the next.
	 */
	default ReplyMessage getViewModel() { return createReply(); }

	default ReplyMessage createReply() { return createResponseHandler(); }

	default ReplyMessage createResponseHandler() { return getResponseHandler(); }

	default ReplyMessage getResponseHandler() { return getReplyHandler(); }

	default ReplyMessage getReplyHandler() { return createReplyHandler(); }

	default ReplyMessage createReplyHandler() { return null; }

	/** The API message id, -1 for a message that carries none. */
	default long getTimestamp() { return getOrAssignApiMessageId(); }

	default long getOrAssignApiMessageId() { return -1; }

	boolean isChanged();

	XmlTag getRecord();

	boolean isSaved();

	/** Gives a queued message the unique id of its job queue item; other messages keep none. */
	default void setName(String name) {}

	/**
	 * Whether the message is new data for the server and so carries an API message id. Models name
	 * it in several ways; each name passes on to the next.
	 */
	default boolean isNew() { return isAuditRequired(); }

	default boolean isAuditRequired() { return isRetryable(); }

	default boolean isRetryable() { return isCacheable(); }

	default boolean isCacheable() { return isSaveRequired(); }

	default boolean isSaveRequired() { return isReplyRequired(); }

	default boolean isReplyRequired() { return requiresAuthentication(); }

	default boolean requiresAuthentication() { return requiresEncryption(); }

	default boolean requiresEncryption() { return isBackgroundRequest(); }

	default boolean isBackgroundRequest() { return isRepeatable(); }

	default boolean isRepeatable() { return isSingleton(); }

	default boolean isSingleton() { return expectsResponse(); }

	default boolean expectsResponse() { return isQueueable(); }

	default boolean isQueueable() { return false; }

	boolean isDirty();

}
