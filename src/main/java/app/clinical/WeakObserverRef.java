/*
 * Weakly holds a Selectable: setOnSelect reaches the target only while it is still reachable, and
 * isSelected returns the value read at construction rather than the target's current state.
 */
package app.clinical;

import java.lang.ref.WeakReference;

class WeakObserverRef extends WeakReference<Selectable> implements Selectable {

	private boolean cachedValue;

	public WeakObserverRef(Selectable listener) {
		super(listener);
		cachedValue = false;
		cachedValue = listener.isSelected();
	}

	@Override
	public void setOnSelect(Preference2 onSelect) {
		Selectable listener = get();
		if (listener != null) {
			listener.setOnSelect(onSelect);
		}
	}

	public boolean isCleared() {
		return get() == null;
	}

	@Override
	public boolean isSelected() {
		return cachedValue;
	}
}
