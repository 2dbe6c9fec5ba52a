package app.clinical;

/**
 * The outcome of sending one message through ApiClient. Status 0 means the reply was processed,
 * 1 no reply (offline), 2 unprocessed, 3 a re-logon is needed, 4 the patient was merged, 5 the
 * reply was invalid and 6 the function is not permitted. The payload is the reply handler that
 * read the reply.
 */
public class ServerResponse {

    private int status = 2;

    /** The Error code of an error reply, 0 when the reply was not an error. */
    private int httpStatus = 0;

    private String message = null;

    private ReplyMessage payload = null;

    /**
     * True only for a response that is not null and whose reply was processed.
     */
    public static boolean isSuccessful(ServerResponse response) {
        return response != null && response.isOk();
    }

    public static boolean isSuccess(ServerResponse response) {
        return isSuccessful(response);
    }

    public int getStatus() {
        return status;
    }

    public int getResultCode() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public ReplyMessage getPayload() {
        return payload;
    }

    public void setPayload(ReplyMessage payload) {
        this.payload = payload;
    }

    /**
     * Attaches the version reply of a SoftwareOutOfDate answer, which then stands as the payload.
     */
    public void setVersionReply(ReplyMessage versionReply) {
        this.payload = versionReply;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(int httpStatus) {
        this.httpStatus = httpStatus;
    }

    /**
     * The server's message; for a merged patient (status 4) this is the new patient id.
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isOk() {
        return status == 0;
    }

    public boolean isSuccess() {
        return isOk();
    }

    /**
     * The message was not delivered: there was no reply, or the app is offline.
     */
    public boolean isPending() {
        return status == 1;
    }
}
