/*
 * Read-only List built on ReadOnlyCollection. Every mutator throws UnsupportedOperationException.
 * Search, equality and hashing walk the list through iterator() and listIterator(), which return
 * ReadOnlyIterator and ReadOnlyListIterator over this list, so subclasses only supply size and
 * element access.
 */
package com.norterio.drivosdk;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public abstract class ReadOnlyList extends ReadOnlyCollection implements List {

    public final void add(int index, Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    public final boolean addAll(int index, Collection elements) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    /**
     * Matches any List, of any implementation, with the same size and pairwise-equal elements in
     * order; null elements compare equal to null.
     */
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        } else if (!(other instanceof List)) {
            return false;
        } else {
            Collection c = (Collection) other;
            KotlinChecks.checkNotNullParameter(c, "other");
            if (this.size() != c.size()) {
                return false;
            } else {
                Iterator otherIterator = c.iterator();
                Iterator thisIterator = this.iterator();

                Object otherElement;
                Object thisElement;
                // The sizes are already equal, so otherIterator cannot run out before thisIterator
                // does.
                do {
                    if (!thisIterator.hasNext()) {
                        return true;
                    }

                    thisElement = thisIterator.next();
                    otherElement = otherIterator.next();
                } while (KotlinChecks.areEqual(thisElement, otherElement));

                return false;
            }
        }
    }

    /**
     * Follows the List hash contract; for example, [1, 2] gives (1*31 + 1)*31 + 2 = 994, and large
     * lists wrap on int overflow.
     */
    public final int hashCode() {
        Iterator iterator = this.iterator();
        int hash = 1;

        while (iterator.hasNext()) {
            Object element = iterator.next();
            hash = hash * 31 + (element != null ? element.hashCode() : 0);
        }

        return hash;
    }

    /**
     * Returns the position of the first element equal by areEqual, or -1 when there is no match or
     * the list is empty.
     */
    public int indexOf(Object element) {
        int index = 0;

        for (Iterator iterator = this.iterator(); iterator.hasNext(); ++index) {
            if (KotlinChecks.areEqual(iterator.next(), element)) {
                return index;
            }
        }

        return -1;
    }

    public Iterator iterator() {
        return new ReadOnlyIterator(0, this);
    }

    /**
     * Walks backward from the end; after previous() returns a match, nextIndex() is that element's
     * index, so lastIndexOf(a) on [a, b, a] gives 2.
     */
    public int lastIndexOf(Object element) {
        ListIterator iterator = this.listIterator(this.size());

        do {
            if (!iterator.hasPrevious()) {
                return -1;
            }
        } while (!KotlinChecks.areEqual(iterator.previous(), element));

        return iterator.nextIndex();
    }

    public ListIterator listIterator() {
        return new ReadOnlyListIterator(this, 0);
    }

    public ListIterator listIterator(int index) {
        return new ReadOnlyListIterator(this, index);
    }

    public final Object remove(int index) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    public final Object set(int index, Object element) {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    /**
     * Returns a ReadOnlySubList over this list from fromIndex up to toIndex rather than a copy.
     */
    public List subList(int fromIndex, int toIndex) {
        return new ReadOnlySubList(this, fromIndex, toIndex);
    }
}
