/*
 * Contract for an HTTP link: readiness, timeout, request building and progress.
 */
package app.clinical;

public interface HttpConnector
{
    boolean isReady();

    void setConnectTimeout(int timeout);

    XmlTag buildRequest(RequestParamsProvider params);

    void notifyProgress(int type);
}
