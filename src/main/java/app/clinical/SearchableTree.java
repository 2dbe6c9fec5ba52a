/*
 * Shows a tree of CheckableNode values as a flat list. A checked node counts as expanded, and its
 * children follow it in the list, while a node's order is its depth and doubles as its view type.
 * Selection is kept apart from expansion as a set of values, so it survives filtering and
 * rebuilding. Search text is bound to a TextInputField through the "SearchText" property, and
 * filter changes rebuild the list from rootItems with CheckableNode.filterByName.
 */
package app.clinical;

import java.util.ArrayList;

public final class SearchableTree<T> extends ListAdapter<TreeRow, CheckableNode<T>> implements FilterChangeListener, Marker {

	private String ghostText;
	private String searchText;
	private TextInputField searchField;

	private Binder<T> selectionListener;
	private boolean multiSelect;
	private boolean parentsSelectable;

	/**
	 * Top-level nodes only, copied before setItems inserts expanded children into the list it is
	 * given; filtering and getSelectedItems start here.
	 */
	private SmartList<CheckableNode<T>> rootItems;
	/**
	 * Holds node values, not nodes, so membership follows the values' equals.
	 */
	private ExtendedHashSet<T> selectedSet;

	public SearchableTree(Screen screen, SmartList<CheckableNode<T>> rootList, Binder<T> selectListener) {
		super(screen);
		parentsSelectable = true;
		ghostText = "";

		selectionListener = null;

		rootItems = null;

		searchText = "";
		searchField = null;

		multiSelect = false;
		selectedSet = new ExtendedHashSet<T>();

		selectionListener = selectListener;
		rootItems = new SmartList<CheckableNode<T>>(rootList);
		setItems(rootList);
	}

	/**
	 * Depth-first walk over every node, collapsed children included, adding selected values in
	 * tree order.
	 */
	private void collectSelected(SmartList<CheckableNode<T>> inList, SmartList<T> outList) {
		for (int j = 0; j < SmartList.sizeOf(inList); j++) {
			CheckableNode<T> node = inList.get(j);
			T selectItem = node.getValue();

			if (selectedSet.contains(selectItem)) {
				outList.add(selectItem);
			}
			collectSelected(node.getChildren(), outList);
		}
	}

	/**
	 * With a null parent, this snapshots the list and walks each top-level node at order 0. A
	 * checked node gets its children inserted right after it, then each child is handled at the
	 * next order. For example [A checked with children B and C, D] becomes [A, B, C, D] with
	 * orders 0, 1, 1, 0. Unchecked nodes still get an order, but their children stay out.
	 */
	private void insertChildren(CheckableNode<T> parentItem, SmartList<CheckableNode<T>> allItems, int order) {
		SmartList<CheckableNode<T>> items;

		if (parentItem != null) {
			parentItem.setOrder(order);
			if (!parentItem.isChecked()) {
				return;
			}
			items = parentItem.getChildren();
			int pos = allItems.indexOf(parentItem);
			allItems.addAll(pos + 1, items);
		} else {
			items = new SmartList<CheckableNode<T>>(allItems);
		}
		for (int j = 0; j < SmartList.sizeOf(items); j++) {
			insertChildren(items.get(j), allItems, order + 1);
		}
	}

	@Override
	public void onFilterChanged(DataConnectComponent comp) {
		DataConnectComponent expected = searchField;
		if (comp == expected) {
			refreshItems();
		} else {
			SourcePropertyBinder.logUnrecognised(comp);
		}
	}

	@Override
	public void setItems(SmartList<CheckableNode<T>> items) {
		insertChildren(null, items, -1);
		super.setItems(items);
	}

	/**
	 * Needs a search field to be set first.
	 */
	public void clearSearch() {
		searchText = "";
		searchField.loadChoiceFromSource();
		refreshItems();
	}
	
	@Override
	public TreeRow createLayout(Screen screen, int type) {
		return new TreeRow<>(screen, this, type);
	}

	/**
	 * Showing inserts the direct children after the item one level deeper, then expands any
	 * checked child in the same way. Hiding removes the row after the item once per child, first
	 * collapsing that row if it is checked so its descendants go too. This relies on the rows
	 * after the item being exactly its visible subtree.
	 */
	public void setChildrenExpanded(CheckableNode item, boolean show) {
		int index = getItems().indexOf(item);
		ArrayList<CheckableNode> children = item.getChildren();
		for (int i = 0; i < SmartList.sizeOf(children); i++) {
			if (show) {
				int level = item.getOrder();
				CheckableNode next = children.get(i);
				next.setOrder(level + 1);
				addItemAt(index + i + 1, next);
			} else {
				CheckableNode node = getItemAt(index + 1);
				if (node.isChecked()) {
					setChildrenExpanded(node, false);
				}
				removeItemAt(index + 1);
			}
		}
		if (show) {
			for (int j = 0; j < SmartList.sizeOf(children); j++) {
				CheckableNode next = children.get(j);
				if (next.isChecked()) {
					setChildrenExpanded(next, true);
				}
			}
		}
	}

	@Override
	public int getItemViewType(CheckableNode<T> item) {
		return item.getOrder();
	}

	public boolean isSelected(CheckableNode<T> item) {
		T treeItem = item.getValue();
		return selectedSet.contains(treeItem);
	}

	public void bindSearchField(TextInputField comboBox) {
		setSearchField(comboBox, null);
	}

	/**
	 * With a null or empty hint, this tree is removed as the field's data listener;
	 * refreshSearchField adds it back.
	 */
	public void setSearchField(TextInputField comboBox, String hint) {
		searchField = comboBox;
		comboBox.setSourceObject(this);
		comboBox.setSourceProperty("SearchText");
		if (StringUtils.isNullOrEmpty(hint)) {
			comboBox.removeDataListener(this);
		}
		comboBox.setEnterKeyCommand(hint, ImeAction.SEARCH);
	}

	public void notifyListener(CheckableNode<T> item, ActionContainer event) {
		Binder<T> binder = selectionListener;
		if (binder != null) {
			T traceItem = item.getValue();
			binder.bind(traceItem, event);
		}
	}

	public void refreshItems() {
		setItems(CheckableNode.filterByName(rootItems, searchText));
	}

	@Override
	@SuppressWarnings("unchecked")
	public void bindItem(TreeRow view, CheckableNode item) {
		view.bindNode(item);
	}

	public void setItemSelected(CheckableNode<T> item, boolean flag) {
		T value = item.getValue();
		selectedSet.setMembership(value, flag);
	}

	public void toggleSelected(CheckableNode<T> item) {
		T value = item.getValue();
		if (selectedSet.contains(value)) {
			selectedSet.remove(value);
		} else {
			selectedSet.add(value);
		}
	}

	public void refreshSearchField() {
		searchField.addDataListener(this);
	}

	@Override
	public String getGhostText() {
		return ghostText;
	}

	@Override
	public int[] getItemTypes() {
		return new int[] {
						0, 1,
						2, 3,
						4, 5,
						6, 7,
						8, 9
		};
	}

	public boolean getMultiSelect() {
		return multiSelect;
	}

	public boolean getParentsSelectable() {
		return parentsSelectable;
	}

	public String getSearchText() {
		return searchText;
	}

	public SmartList<T> getSelectedItems() {
		SmartList<T> selected = new SmartList<T>();
		collectSelected(rootItems, selected);
		return selected;
	}

	public void setGhostText(String text) {
		ghostText = text;
	}

	public void setGhostTextTx(String translate) {
		setGhostText(Localizer.translateSimple(translate));
	}

	public void setMultiSelect(boolean flag) {
		multiSelect = flag;
	}

	public void setParentsSelectable(boolean mayBeSelectable) {
		parentsSelectable = mayBeSelectable;
	}

	public void setSearchText(String search) {
		searchText = search;
	}

	/**
	 * Keeps the given set itself, so later changes through either reference are shared.
	 */
	public void setSelectedItems(ExtendedHashSet<T> items) {
		selectedSet = items;
	}
}
