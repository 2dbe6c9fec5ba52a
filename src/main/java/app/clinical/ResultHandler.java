package app.clinical;

/**
 * An entity that reports the reference data it points at to an EntityReferenceScanner.
 */
public interface ResultHandler {

    void handleResult(EntityReferenceScanner scanner);
}
