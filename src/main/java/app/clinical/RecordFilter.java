package app.clinical;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Filters a tree of records
 * 
 * This builds a list of elements that should be allowed through the filter.
 * If an element is not part of the list it will be removed
 * However, "recursive" elements should be kept alltogether with all their children if they are allowed
 *
 */
public class RecordFilter {

	/**
	 * The colour records are shown in by default.
	 */
	public static final int WHITE = ColorUtil.WHITE;

	/**
	 * List of names of elements that should be kept
	 */
	private HashSet<String> allowedNames = new HashSet<String>();
	
	/**
	 * List of names of recursive elements and all their subelements
	 */
	private HashSet<String> recursiveNames = new HashSet<String>();
	
	/**
	 * A filter with no allowed names rejects every tag.
	 */
	public RecordFilter(){
	}
	
	/**
	 * Creates a filter that allows the given element name
	 * 
	 * @param name
	 */
	public RecordFilter(String name){
		this.allowName(name);
	}
	
	private void filterChildren(XmlTag parent){
		ArrayList<XmlTag> children = parent.getChildren();
		
		// Walks backwards so that removing by index does not skip the next child.
		for (int i = children.size() - 1; i >= 0; i--) {
			XmlTag child = children.get(i);
			
			// A child that is not allowed is dropped together with its whole subtree. A recursive
			// child is kept as a whole.
			if(!isAllowed(child)){
				children.remove(i);
				continue;
			}
			
			if(isRecursive(child)){
				//if this is a recursive node keep it as-is without removing any of its children nodes
				continue;
			}

			filterChildren(child);
		}
	}
	
	public void allowName(String name){
		allowedNames.add(name);
	}
	
	/**
	 * @param r
	 * @return null if record is not allowed in the final model
	 */
	public XmlTag filter(XmlTag r) {
		// The root itself must be allowed, otherwise null is returned and nothing is filtered.
		if(this.isAllowed(r) == false){
			return null;
		}
		
		if(this.isRecursive(r)){
			return r;
		}
		
		filterChildren(r);
		
		return r;
	}

	public boolean isAllowed(XmlTag r) {
		String recordName = r.getName();
		
		return allowedNames.contains(recordName);
	}

	public boolean isRecursive(XmlTag r) {
		String recordName = r.getName();
		
		return recursiveNames.contains(recordName);
	}
}
