package app.clinical;

/**
 * The actions offered for one list item. Each posted action, when chosen, hands its action key
 * and the item back to the list's onUnexpectedAction.
 */
public class PropertyNotifier<T> extends CommandQueue2
{
    private T item = null;
    private ListAdapter<?, ? super T> owner = null;

    /**
     * Runs the chosen action on the owning list.
     */
    private class ItemAction implements Runnable
    {
        private String actionKey = null;

        public ItemAction(String actionKey)
        {
            this.actionKey = actionKey;
        }

        @Override
        public void run()
        {
            owner.onUnexpectedAction(actionKey, item);
        }
    }

    public PropertyNotifier(T item, ListAdapter<?, ? super T> owner)
    {
        this.item = item;
        this.owner = owner;
    }

    /**
     * The text is both the shown name and the action key.
     */
    public void post(String text)
    {
        postUpdate(text, text);
    }

    public void addItem(String text)
    {
        post(text);
    }

    /**
     * Shows the title and passes the action key.
     */
    public void postUpdate(String title, String actionKey)
    {
        enqueue(title, new ItemAction(actionKey));
    }

    /**
     * Shows the pattern filled with the arguments and passes the action key.
     */
    public void postFormatted(String pattern, String actionKey, Object... args)
    {
        enqueue(pattern, new ItemAction(actionKey), args);
    }

    public void postAction(String name, Runnable action)
    {
        enqueue(name, action);
    }

    public void setDefaultAction(RecordAction action)
    {
        add(action);
    }

    /**
     * Puts the posted actions in their display order.
     */
    public void finish()
    {
        clear();
    }
}
