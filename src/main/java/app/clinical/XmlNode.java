package app.clinical;

import java.util.Map;

/**
Represents a hierarchical node in a tree, consisting of some information
and zero or more child nodes. Allows walking up from a child to its parent.
Abstracts the operations you can perform on a node.
*/
public interface XmlNode {
	/** 
	Returns the children of the current node.
	*/
	CapacityList<? extends XmlNode> getChildren();
	
	/**
	Returns the parent of this node.
	*/
	XmlNode getParent();
	
	void addChild( final XmlNode node );
	
	/**
	Returns the single named attribute value of this node.
	*/
	String getAttribute( final String name, final String namespace );
	Map<String, String> getAttributes();
	/**
	 * Takes a name only, while getAttribute also takes a namespace.
	 */
	void setAttribute( final String name, final String value );
	void setValueUnflagged( final String value );
	
	String getName();
	
	void setName( final String name );
	
	/**
	 * Text content of this node, separate from its attributes and children.
	 */
	String getValue();
	void setValue( final String text );
}
