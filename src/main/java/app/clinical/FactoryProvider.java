package app.clinical;

public class FactoryProvider
{
    private static FactoryProvider2 factory = null;


    /**
     * setFactory must be called first. Until then factory is null and this call throws
     * NullPointerException.
     */
    public static RecordConverter getFactory()
    {
        return factory.factory();
    }


    public static void setFactory(FactoryProvider2 provider)
    {
        factory = provider;
    }


}
