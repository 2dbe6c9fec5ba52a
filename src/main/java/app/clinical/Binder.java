package app.clinical;

/**
 * Binds a source object to a container
 */
public interface Binder<T> {

	/**
	 * Implementations put the source's data into the given container.
	 */
	void bind(T source, ActionContainer container);

}
