/*
 * Read-only ListIterator over a BeaconList that walks indices with a cursor ranging from 0 to a
 * size captured at construction. next returns the element at the cursor and then advances it,
 * while previous steps back first and returns that element, so calling next followed by previous
 * yields the same element twice. add and set always throw UnsupportedOperationException.
 */
package com.norterio.drivosdk;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class BeaconListIterator extends IteratorBase implements ListIterator {

    /**
     * The size is fixed at creation, so elements added to or removed from the list later do not
     * change hasNext.
     */
    public final int size;
    public int cursor;
    public final BeaconList list;

    public BeaconListIterator(BeaconList kTypedList, int index) {
        super(0);
        this.list = kTypedList;
        int size = kTypedList.size();
        // A start index equal to size puts the cursor after the last element. For 3 elements,
        // index 3 makes hasNext false, and previous returns the element at index 2.
        RangeFactory.checkPosition(index, size);
        this.size = size;
        this.cursor = index;
    }

    public final Object elementAt(int index) {
        return this.list.get(index);
    }

    @Override
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasNext() {
        return this.cursor < this.size;
    }

    @Override
    public final boolean hasPrevious() {
        return this.cursor > 0;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int index = this.cursor;
        this.cursor = index + 1;
        return elementAt(index);
    }

    @Override
    public final int nextIndex() {
        return this.cursor;
    }

    @Override
    public final Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        int index = this.cursor - 1;
        this.cursor = index;
        return elementAt(index);
    }

    @Override
    public final int previousIndex() {
        return this.cursor - 1;
    }

    @Override
    public final void set(Object obj) {
        throw new UnsupportedOperationException();
    }
}
