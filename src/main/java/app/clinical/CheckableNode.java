package app.clinical;

import java.util.ArrayList;

/**
 * Node within a tree (a full tree is constructed by attaching lower-level nodes to higher ones). A node holds a value
 * and a label to display. The checked flag allows lists of trees to be used as checkbox selectors.
 */
public final class CheckableNode<T> {
	// Initialised with some default values.
	private T value = null;
	private String name = "";
	private String code = "";
	private String description = "";
	private int order = 0;

	// Is this node checked?
	private boolean checked = false;

	// Children beneath this node.
	private SmartList<CheckableNode<T>> children = new SmartList<CheckableNode<T>>();

	public CheckableNode(T value, String name) {
		this.value = value;
		this.name = name;
	}

	public CheckableNode(T value, String name, String code, String description) {
		this.value = value;
		this.name = name;
		this.code = code;
		this.description = description;
	}

	/**
	 * The value reference is shared with the copy, but every child node is copied recursively.
	 */
	private CheckableNode<T> copy() {
		CheckableNode<T> copy = new CheckableNode<T>(value, name);
		copy.setDescription(description);
		copy.setOrder(order);
		copy.setChecked(checked);
		copy.setCode(code);

		// With no children, the copy keeps its own new empty list, so a copy never shares a
		// children list with the original.
		if (!SmartList.isNullOrEmpty(children)) {
			copy.setChildren(copyAll(children));
		}
		return copy;
	}

	private static <T> SmartList<CheckableNode<T>> copyAll(SmartList<CheckableNode<T>> tns) {
		SmartList<CheckableNode<T>> result = new SmartList<CheckableNode<T>>();
		for (int i = 0; i < tns.size(); i++) {
			result.add(tns.get(i).copy());
		}
		return result;
	}

	/**
	 * Returns a flat list of unchecked copies of all nodes (searching the children too) whose name contains the
	 * submitted string. No cycling is prevented.
	 */
	public static <T> SmartList<CheckableNode<T>> filterByName(SmartList<CheckableNode<T>> base, String name) {
		// An empty filter returns a shallow copy of the top-level list. The nodes are the
		// originals, not flattened and not unchecked.
		if (StringUtils.isEmpty(name)) {
			return new SmartList<CheckableNode<T>>(base);
		}
		SmartList<CheckableNode<T>> result = new SmartList<CheckableNode<T>>();
		SmartList<CheckableNode<T>> children = new SmartList<CheckableNode<T>>(base);
		for (int i = 0; i < children.size(); i++) {
			CheckableNode<T> node = children.get(i);
			// A matching node is copied together with its whole subtree, and its descendants are
			// searched as well. For example, parent "ab" with child "abc" filtered by "ab" gives
			// two results: the parent's copy, which contains a copy of the child, and a separate
			// copy of the child.
			if (StringUtils.contains(node.getName(), name)) {
				CheckableNode<T> copy = node.copy();
				// Only the top copy is unchecked. Descendants inside it keep their checked flags.
				copy.setChecked(false);
				result.add(copy);
			}
			result.addAll(filterByName(node.getChildren(), name));
		}
		return result;
	}

	public SmartList<CheckableNode<T>> getChildren() {
		return children;
	}

	public T getValue() {
		return value;
	}

	public boolean isChecked() {
		return checked;
	}

	public String getDescription() {
		return description;
	}

	public int getOrder() {
		return order;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	/**
	 * The given list is stored as is, not copied.
	 */
	public void setChildren(SmartList<CheckableNode<T>> children) {
		this.children = children;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setCode(String code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return name;
	}

}
