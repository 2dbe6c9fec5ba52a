package app.clinical;

/**
 * A handler for one kind of server reply: the reply tag it accepts, its check and its reader.
 */
public interface ResponseHandler extends ReplyMessage {
}
