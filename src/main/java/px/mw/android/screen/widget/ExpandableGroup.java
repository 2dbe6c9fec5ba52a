/*
 * Holds one key item and an ordered list of child items of the same type, which
 * GroupedExpandableAdapter reads by position.
 */
package px.mw.android.screen.widget;

import app.clinical.SmartList;

public final class ExpandableGroup<T> {
    private T key = null;
    private SmartList<T> children = new SmartList<>();

    public ExpandableGroup(T key) {
        this.key = key;
    }

    public void addChild(T item) {
        this.children.add(item);
    }


    public int childCount() {
        return this.children.size();
    }

    public T getChild(int index) {
        return this.children.get(index);
    }

    public T getKey() {
        return this.key;
    }
}
