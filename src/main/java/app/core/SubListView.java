package app.core;

import com.bratedex.app.ViewUtils;

/**
 * A window of length elements starting at offset within parent. It shares the parent's backing
 * array and copies nothing.
 */
public final class SubListView extends ImmutableList {
	public final ImmutableList parent;
	public final transient int offset;
	public final transient int length;
	/**
	 * This is the absolute end in the shared array. For example, parent start 2, offset 3 and
	 * length 4 give 9.
	 */
	public final int computeEnd() {
		return parent.computeStart() + offset + length;
	}
	public final int computeStart() {
		return parent.computeStart() + offset;
	}
	public final Object[] getArray() {
		return parent.getArray();
	}
	/**
	 * Bounds are checked against this view's length, then shifted by offset so the new range is
	 * taken directly from parent.
	 */
	public final ImmutableList subList(int i, int i2) {
		ViewUtils.checkPositionIndexes(i, i2, length);
		int i3 = offset;
		return parent.subList(i + i3, i2 + i3);
	}
	public final Object get(int i) {
		ViewUtils.checkElementIndex(i, length);
		int position = i + offset;
		return parent.get(position);
	}
	public final int size() { return length; }
	public SubListView(ImmutableList parent, int offset, int length) {
		super();
		this.parent = parent;
		this.offset = offset;
		this.length = length;
	}
}
