/*
 * Stores one static ViewFactoryProvider from setFactory; createProduct calls it for each new
 * HttpConnector.
 */
package app.clinical;

public class FactoryHolder
{
	
	private static ViewFactoryProvider factory;
	
	public static HttpConnector createProduct()
	{
		return factory.factory();
	}
	
	public static void setFactory( ViewFactoryProvider hcf)
	{
		factory = hcf;
	}
	
}
