/*
 * Walks every value of the owner's multimap as one flat sequence. An outer iterator runs over the
 * backing map's key-to-collection entries, and an inner iterator runs over the current entry's
 * collection. remove keeps the owner consistent by dropping emptied entries and decrementing
 * totalSize.
 */
package com.norterio.drivosdk;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public final class MultiValueMapIterator implements Iterator {
    public final ListMultimapCore owner;
    public final Iterator outerIterator;
    public Object currentKey;
    public Collection currentValues;
    public Iterator innerIterator;

    public MultiValueMapIterator(ListMultimapCore owner) {
        this.owner = owner;
        this.outerIterator = owner.backingMap.entrySet().iterator();
        this.currentKey = null;
        this.currentValues = null;
        // Starting with an empty inner iterator makes the first next pull the first map entry.
        this.innerIterator = EmptyIterator.INSTANCE;
    }

    public final Object output(Object key, Object value) {
        return value;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.outerIterator.hasNext() || this.innerIterator.hasNext();
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (!this.innerIterator.hasNext()) {
            Map.Entry entry = (Map.Entry) this.outerIterator.next();
            this.currentKey = entry.getKey();
            Collection collection = (Collection) entry.getValue();
            this.currentValues = collection;
            this.innerIterator = collection.iterator();
        }
        return this.innerIterator.next();
    }

    @Override // java.util.Iterator
    public final void remove() {
        this.innerIterator.remove();
        Collection currentValues = this.currentValues;
        Objects.requireNonNull(currentValues);
        // Removing a key's last value also removes its map entry, so the map never keeps an empty
        // collection for that key.
        if (currentValues.isEmpty()) {
            this.outerIterator.remove();
        }
        this.owner.totalSize--;
    }
}
