/*
 * Abstract protocol node whose items have no title and are always required.
 */
package app.clinical;

public abstract class BaseFormItem extends ProtocolNode {

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public boolean isRequired() {
		return true;
	}
	
}
