package app.core;

import com.bratedex.app.ViewUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

/**
 * A read-only random-access list. The index-based add, addAll, remove and set methods always throw
 * UnsupportedOperationException.
 */
public abstract class ImmutableList extends ImmutableCollection implements List, RandomAccess {
	/**
	 * A single shared iterator that listIterator returns for every empty list.
	 */
	public static final ImmutableListIterator EMPTY_ITERATOR = new ImmutableListIterator(EmptyImmutableList.EMPTY, 0);
	public final ListIterator listIterator() {
		return listIterator(0);
	}
	public final void add(int i, Object obj) { throw new UnsupportedOperationException(); }
	public final boolean addAll(int i, Collection collection) { throw new UnsupportedOperationException(); }
	/**
	 * objArr must have room for size() elements. Returns the number written.
	 */
	public int copyIntoArray(Object[] objArr) {
		int iSize = size();
		for (int i = 0; i < iSize; i++) {
			objArr[i] = get(i);
		}
		return iSize;
	}
	public final boolean contains(Object obj) {
		return indexOf(obj) >= 0;
	}
	/**
	 * Two lists are equal when they have the same size and pairwise equal elements, with null
	 * matching null. Non-RandomAccess lists are walked by iterator instead of get(i).
	 */
	public final boolean equals(Object obj) {
		ListIterator iteratorListIterator;
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof List)) {
			return false;
		}
		List list = (List) obj;
		int i = 0;
		int size = size();
		if (size != list.size()) {
			return false;
		}
		if (list instanceof RandomAccess) {
			while (i < size) {
				Object obj2 = get(i);
				Object obj3 = list.get(i);
				if (obj2 != obj3 && (obj2 == null || !obj2.equals(obj3))) {
					return false;
				}
				i++;
			}
			return true;
		}
		iteratorListIterator = listIterator(0);
		Iterator it = list.iterator();
		Object obj5;
		Object obj6;
		do {
			if (!iteratorListIterator.hasNext()) {
				return !it.hasNext();
			}
			if (!it.hasNext()) {
				return false;
			}
			obj5 = iteratorListIterator.next();
			obj6 = it.next();
		} while (obj5 == obj6 || (obj5 != null && obj5.equals(obj6)));
		return false;
	}
	/**
	 * The full range returns this list and an empty range returns the shared EMPTY. Any other
	 * range gets a view without copying.
	 */
	public ImmutableList subList(int i, int i2) {
		ViewUtils.checkPositionIndexes(i, i2, size());
		int iSize = i2 - i;
		if (iSize == size()) {
			return this;
		}
		if (iSize != 0) {
			return new SubListView(this, i, iSize);
		}
		return EmptyImmutableList.EMPTY;
	}
	public final ImmutableListIterator listIterator(int i) {
		int iSize = size();
		// i == size is allowed and positions the iterator at the end.
		if (i >= 0 && i <= iSize) {
			if (isEmpty()) {
				return EMPTY_ITERATOR;
			}
			return new ImmutableListIterator(this, i);
		}
		throw new IndexOutOfBoundsException(ViewUtils.badPositionIndex(i, iSize, "index"));
	}
	/**
	 * Uses the List.hashCode formula, so it agrees with other lists that are equal.
	 * get(i).hashCode() is called directly, so elements must be non-null.
	 */
	public final int hashCode() {
		int iSize = size();
		int iHashCode = 1;
		for (int i = 0; i < iSize; i++) {
			iHashCode = (iHashCode * 31) + get(i).hashCode();
		}
		return iHashCode;
	}
	/**
	 * A null argument is never found, so contains(null) is false.
	 */
	public final int indexOf(Object obj) {
		if (obj == null) {
			return -1;
		}
		int iSize = size();
		for (int i = 0; i < iSize; i++) {
			if (obj.equals(get(i))) {
				return i;
			}
		}
		return -1;
	}
	public final Iterator iterator() {
		return listIterator(0);
	}
	public final int lastIndexOf(Object obj) {
		if (obj == null) {
			return -1;
		}
		for (int iSize = size() - 1; iSize >= 0; iSize--) {
			if (obj.equals(get(iSize))) {
				return iSize;
			}
		}
		return -1;
	}
	public final Object remove(int i) { throw new UnsupportedOperationException(); }
	public final Object set(int i, Object obj) { throw new UnsupportedOperationException(); }
}
