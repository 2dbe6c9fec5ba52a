/*
 * Holds one static RecordConverterFactory; setFactory must run before getFactory, which returns
 * that factory's factory() result.
 */
package app.clinical;

public class FactoryProvider
{
    private static RecordConverterFactory factory = null;


    public static RecordConverter getFactory()
    {
        return factory.factory();
    }


    public static void setFactory(RecordConverterFactory provider)
    {
        factory = provider;
    }


}
