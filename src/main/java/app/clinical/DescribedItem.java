/*
 * A protocol node that has no title and always reports itself as required.
 */
package app.clinical;

public abstract class DescribedItem 
extends ProtocolNode {	
	
	@Override
	public String getTitle() { 	return null;}
	
	@Override
	public boolean isRequired() {
		return true;
	}	

}
