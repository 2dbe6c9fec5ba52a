package app.clinical;

/**
 * Builds the tag that a request sends.
 */
public interface RequestBuilder {

    XmlTag buildRequest();
}
