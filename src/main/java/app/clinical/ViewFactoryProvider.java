package app.clinical;

/**
 * Returns an HttpConnector through its single factory method.
 */
public interface ViewFactoryProvider {

   public HttpConnector factory  (    );
}
