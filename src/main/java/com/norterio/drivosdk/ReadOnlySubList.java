/*
 * Exposes a range of a backing list without copying it: the constructor checks the bounds once and
 * keeps the start and length, and get shifts each index by the start.
 */
package com.norterio.drivosdk;

import java.util.List;

/** The part of a list from fromIndex to toIndex, read through to it. */
public final class ReadOnlySubList extends ReadOnlyList {
    private final List list;
    private final int fromIndex;
    private final int length;

    public ReadOnlySubList(List list, int fromIndex, int toIndex) {
        // Equal bounds are allowed and give an empty view.
        if (fromIndex < 0 || toIndex > list.size() || fromIndex > toIndex) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + list.size());
        }
        this.list = list;
        this.fromIndex = fromIndex;
        this.length = toIndex - fromIndex;
    }

    @Override
    public int size() {
        return length;
    }

    @Override
    public Object get(int index) {
        if (index < 0 || index >= length) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + length);
        }
        // With fromIndex 2, get(1) reads list.get(3).
        return list.get(fromIndex + index);
    }
}
