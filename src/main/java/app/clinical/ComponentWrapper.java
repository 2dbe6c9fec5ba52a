package app.clinical;

/**
 * Abstract class for a component that wraps another component.
 * 
 * @param <T> the type of protocol node wrapped.
 */
public abstract class ComponentWrapper<T extends ProtocolNode> extends EntityWidget<T> {

	public ComponentWrapper(T node) {
		super(node);
	}

	/**
	 * @return false.
	 */
	@Override
	public final boolean isEditable() {
		// Wrappers cannot be edited, and applyTo writes nothing to the clinical node.
		return false;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public final void applyTo(Patient clinicalNode) {
	}
	
}
