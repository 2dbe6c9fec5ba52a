/*
 * A mutable, serialisable two-value holder whose equality and hash treat a null component as equal
 * only to null. Typed getters cast a component to one boxed type and fail with a
 * ClassCastException when it holds another. The int setters box into Integer without checking the
 * declared types. Static helpers extract first values from a list or look up a second value by its
 * first.
 */
package app.clinical;

import java.io.Serializable;

public class Pair<F, S> implements Serializable {

	private F first = null;
	private S second = null;

	public Pair(F segmentNum, S key) {
		this.first = segmentNum;
		this.second = key;
	}

	public static Pair<Float, Float> ofFloats(float elementId, float bfId) {
		return new Pair<Float, Float>(new Float(elementId), new Float(bfId));
	}

	public static Pair<Integer, Integer> ofInts(int x, int y) {
		return new Pair<Integer, Integer>(x, y);
	}

	/**
	 * Two nulls count as equal; one null against a non-null value does not.
	 */
	private boolean valuesEqual(Object first, Object second) {
		if (first != null && second != null) {
			return first.equals(second);
		} else {
			return first == second;
		}
	}

	/**
	 * A null or empty list gives a new empty list rather than null.
	 */
	public static <F, S> SmartList<F> firstsOf(SmartList<? extends Pair<F, S>> elementPanels) {
		SmartList<F> result = new SmartList<F>();
		if (SmartList.isNullOrEmptyList(elementPanels)) {
			return result;
		}
		for (int i = 0; i < elementPanels.size(); i++) {
			result.add(elementPanels.get(i).getFirst());
		}
		return result;
	}

	/**
	 * Scans in order and returns the second value of the first pair whose non-null first equals
	 * the key; a null result means either no match or a matched null second.
	 */
	public static <F, S> S findSecond(SmartList<? extends Pair<F, S>> arrays, F key) {
		int n = arrays.size();
		for (int i = 0; i < n; i++) {
			Pair<F, S> current = arrays.get(i);
			F first = current.getFirst();
			if (first != null && first.equals(key)) {
				return current.getSecond();
			}
		}
		return null;
	}

	public F getFirst() {
		return first;
	}

	public float getFirstFloat() {
		return ((Float) this.first).floatValue();
	}

	@Override
	public boolean equals(Object otherRaw) {
		if (this == otherRaw) {
			return true;
		}
		if (otherRaw == null) {
			return false;
		}
		if (!(otherRaw instanceof Pair)) {
			return false;
		}
		final Pair other = (Pair) otherRaw;
		if (!valuesEqual(this.first, other.first)) {
			return false;
		}
		if (!valuesEqual(this.second, other.second)) {
			return false;
		}
		return true;
	}

	public int getFirstInt() {
		return ((Integer) this.first).intValue();
	}

	public long getFirstLong() {
		return ((Long) this.first).longValue();
	}

	public short getFirstShort() {
		return ((Short) this.first).shortValue();
	}

	/**
	 * Combines both component hashes so equal pairs hash alike: ofInts(1, 2) gives 31 * (31 + 1) +
	 * 2 = 994.
	 */
	public int hashCode() {
		int result = 1;
		result = 31 * result + ((first == null) ? 0 : first.hashCode());
		result = 31 * result + ((second == null) ? 0 : second.hashCode());
		return result;
	}

	public S getSecond() {
		return second;
	}

	public float getSecondFloat() {
		return ((Float) this.second).floatValue();
	}

	public int getSecondInt() {
		return ((Integer) this.second).intValue();
	}

	public F getFirstValue() {
		return first;
	}

	public S getSecondValue() {
		return second;
	}

	public void setFirst(F val) {
		this.first = val;
	}

	public void setFirstInt(int lastResult) {
		setFirst((F) Integer.valueOf(lastResult));
	}

	public void setBothInts(int first, int second) {
		setFirstInt(first);
		setSecondInt(second);
	}

	public void setSecond(S second) {
		this.second = second;
	}

	public void setSecondInt(int secondIndex) {
		setSecond((S) Integer.valueOf(secondIndex));
	}

	public String toString() {
		return "First: " + first + " - Second: " + second;
	}
}
