/*
 * Abstract platform facade reached through one static instance; getInstance returns null until
 * setInstance is called. Subclasses supply the abstract queries, while the optional ones default
 * to false and getErrors defaults to a new empty list.
 */
package app.clinical;

public abstract class PlatformHelper
    {
    private static PlatformHelper instance = null;

    public static PlatformHelper getInstance() { return instance; }

    public static void setInstance(PlatformHelper instance) { PlatformHelper.instance = instance; }

    public SmartList<String> getErrors() { return new SmartList<>(); }

    public abstract boolean isLocalizationEnabled();
    public abstract SmartList<Class> getClasses();
    public abstract String getName();
    public abstract boolean isAvailable();
    public abstract boolean isConnected();
    public boolean isReady() { return false; }
    public abstract boolean isEnabled();
    public boolean hasFeature(String feature) { return false; }
    public boolean isSupported() { return false; }
    public boolean isBusy() { return false; }

    }
