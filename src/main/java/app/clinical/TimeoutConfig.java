/*
 * Base HTTP connector holding connect and read timeouts, both 5000 by default, plus one shared
 * default TLS settings object. notifyProgress stores its value as the read timeout.
 */
package app.clinical;

public abstract class TimeoutConfig
  implements HttpConnector
{
  private static TlsSettings defaultConfig = new TlsSettings(false);
  private int connectTimeout = 5000;
  private int readTimeout = 5000;
  
  public static TlsSettings getDefaultConfig()
  {
    return defaultConfig;
  }
  
  @Override
  public void notifyProgress(int val)
  {
    this.readTimeout = val;
  }
  
  public int getConnectTimeout()
  {
    return this.connectTimeout;
  }
  
  public int getReadTimeout()
  {
    return this.readTimeout;
  }
  
  @Override
  public void setConnectTimeout(int value)
  {
    this.connectTimeout = value;
  }
}
