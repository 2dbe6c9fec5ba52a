package app.clinical;

/**
 * What a ServerResponse carries once its reply has been read: the handler that read it.
 */
public interface ResponsePayload {
}
