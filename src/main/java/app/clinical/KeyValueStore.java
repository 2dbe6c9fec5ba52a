/*
 * Abstract key-value store. Subclasses implement storage, transactions and listeners, while the
 * two concrete checks read global AppState rather than the store itself.
 */
package app.clinical;

public abstract class KeyValueStore {

    public abstract boolean contains(ConsultationLinkState key);

    public abstract long countSince(String type, DateTime since);


    /**
     * True whenever AppState does not report the Airmid environment; the store's own open state is
     * not consulted.
     */
    public boolean isNotConnected() {
        return !AppState.isAirmidEnvironment();
    }


    /**
     * True when AppState's approval state is 0; this does not count the entries in the store.
     */
    public boolean hasNoItems() {
        return AppState.getApprovalState() == 0;
    }


    public abstract Class getKeyClass();
    public abstract DateTime putDate(String key, DateTime when);
    public abstract SmartList<String> listKeysSince(DateTime since);
    public abstract void addListener(SecureTextBuffer buffer);
    public abstract void reset();
    public abstract boolean isOpen();
    public abstract boolean isReady();
    public abstract boolean hasRecentUsers();
    public abstract void open();
    public abstract void commit();
    public abstract void removeListener(SecureTextBuffer buffer);
    public abstract void remove(String key);
    public abstract void addObserver(SecureTextBuffer buffer);
    public abstract byte[] hashPassword(char[] password, byte[] data);
    public abstract void beginTransaction();
    public abstract void close();
    public abstract void rollback();
    public abstract void flush();
    public abstract void setKey(String key);
    public abstract void setPassword(char[] pass);
    public abstract void setName(String name);
    public abstract void setTimeout(long timeout);
    public abstract void clear();
}
