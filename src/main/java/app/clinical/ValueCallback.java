package app.clinical;

/**
 * Called back with a chosen value, such as the index picked in a list dialog.
 */
public interface ValueCallback<T> extends Consumer<T> {
}
