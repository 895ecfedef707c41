/*
 * Entry-set view of a WrappedMultimapMap. Membership and size checks read the owner's wrappedMap,
 * while removals go to the multimap's backingMap and lower the multimap's totalSize by the count
 * of values dropped. Bulk removals try the inherited implementation first and fall back to
 * element-by-element work when that throws UnsupportedOperationException.
 */
package com.norterio.drivosdk;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public final class MapEntrySetView extends ImprovedSet {
    public final WrappedMultimapMap owner;

    public MapEntrySetView(WrappedMultimapMap wrappedMultimapMap) {
        this.owner = wrappedMultimapMap;
    }

    @Override
    public final boolean contains(Object obj) {
        Collection entries = this.owner.wrappedMap.entrySet();
        boolean found = false;
        // The backing map may reject foreign or null entries; treat them as absent
        try {
            found = entries.contains(obj);
        } catch (ClassCastException | NullPointerException e) {
        }
        return found;
    }

    @Override
    public final boolean isEmpty() {
        return this.owner.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        return new EntryIterator(this.owner);
    }

    @Override
    public final boolean remove(Object obj) {
        // Only entries that contains confirms are removed, and then the whole key goes along with
        // all of its values.
        if (!contains(obj)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) obj;
        ListMultimapCore multimap = this.owner.multimap;
        Object key = entry.getKey();
        Map backingMap = multimap.backingMap;
        Object removed = null;
        try {
            removed = backingMap.remove(key);
        } catch (ClassCastException | NullPointerException e) {
        }
        Collection values = (Collection) removed;
        // Clearing the removed collection and subtracting its size keeps totalSize equal to the
        // value count; a key holding 3 of 10 values leaves 7.
        if (values != null) {
            int size = values.size();
            values.clear();
            multimap.totalSize -= size;
        }
        return true;
    }

    @Override
    public final boolean removeAll(Collection collection) {
        try {
            // Dereferencing the argument makes a null collection fail with NullPointerException
            // before any fallback runs.
            collection.getClass();
            return super.removeAll(collection);
        } catch (UnsupportedOperationException e) {
            Iterator iterator = collection.iterator();
            boolean changed = false;
            while (iterator.hasNext()) {
                changed |= remove(iterator.next());
            }
            return changed;
        }
    }

    @Override
    public final boolean retainAll(Collection collection) {
        try {
            collection.getClass();
            return super.retainAll(collection);
        } catch (UnsupportedOperationException e) {
            WrappedMultimapMap wrappedMultimapMap = this.owner;
            int size = collection.size();
            // Maps the given entries to their keys, keeping only entries present here, then
            // retains those keys through the owner's key set.
            HashSet keys = new HashSet(CoroutineLauncher.capacity(size));
            Iterator iterator = collection.iterator();
            while (iterator.hasNext()) {
                Object next = iterator.next();
                if (contains(next) && (next instanceof Map.Entry)) {
                    keys.add(((Map.Entry) next).getKey());
                }
            }
            return wrappedMultimapMap.keySet().retainAll(keys);
        }
    }

    @Override
    public final int size() {
        // Counts entries in the owner's wrappedMap, the same map that contains checks.
        return this.owner.wrappedMap.size();
    }

    @Override
    public final void clear() {
        this.owner.clear();
    }
}
