/*
 * Map view over a multimap's key-to-list map in which each value is returned as a wrapped list
 * bound to the multimap and its key. Reads pass straight to the wrapped map, and lookups with
 * incompatible or null keys answer false or null instead of throwing. Removals keep the multimap's
 * totalSize in step with the lists they empty. The entry-set and values views are created on first
 * use and cached here, while the key set is cached on the multimap itself.
 */
package com.norterio.drivosdk;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;
import java.util.Set;

public class WrappedMultimapMap extends AbstractMap {

    public final ListMultimapCore multimap;
    public transient MapEntrySetView entrySetView;
    public transient ValuesView valuesView;
    /**
     * Either the multimap's whole backing map or only part of it; clear checks which.
     */
    public final transient Map wrappedMap;

    public WrappedMultimapMap(ListMultimapCore multimap, Map map) {
        this.multimap = multimap;
        this.wrappedMap = map;
    }

    public final KeyValuePair wrapEntry(Map.Entry entry) {
        Object key = entry.getKey();
        Collection value = (Collection) entry.getValue();
        List list = (List) value;
        // RandomAccess lists get the random-access wrapper, so callers keep fast indexed access.
        WrappedList wrapped = list instanceof RandomAccess
                ? new RandomAccessWrappedList(this.multimap, key, list, null)
                : new WrappedList(this.multimap, key, list, null);
        return new KeyValuePair(key, wrapped);
    }

    @Override // java.util.AbstractMap, java.util.Map
	public final void clear() {
        // When this view covers the whole backing map, clearAll empties everything at once.
        // Otherwise entries are removed one by one through EntryIterator, which leaves keys
        // outside this view untouched.
        if (this.wrappedMap == this.multimap.backingMap) {
            this.multimap.clearAll();
            return;
        }
        EntryIterator iterator = new EntryIterator(this);
        while (iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    @Override // java.util.AbstractMap, java.util.Map
	public final boolean containsKey(Object obj) {
        Map map = this.wrappedMap;
        // getClass() throws NullPointerException if the wrapped map is null, before the guarded
        // lookup runs.
        map.getClass();
        boolean z = false;
        try {
            z = map.containsKey(obj);
        } catch (ClassCastException | NullPointerException e) {
        }
        return z;
    }

    @Override // java.util.AbstractMap, java.util.Map
	public final Set entrySet() {
        MapEntrySetView current = this.entrySetView;
        Set result = current;
        if (current == null) {
            MapEntrySetView created = new MapEntrySetView(this);
            this.entrySetView = created;
            result = created;
        }
        return result;
    }

    @Override // java.util.AbstractMap, java.util.Map
	public final boolean equals(Object obj) {
        boolean z = true;
        if (this != obj) {
            // Equality and hash defer to the wrapped map, so the comparison is made against its
            // raw lists, not the wrappers.
            z = this.wrappedMap.equals(obj);
        }
        return z;
    }

    @Override // java.util.AbstractMap, java.util.Map
	public final Object get(Object obj) {
        Map map = this.wrappedMap;
        map.getClass();
        Object found = null;
        try {
            found = map.get(obj);
        } catch (ClassCastException | NullPointerException e) {
        }
        Collection collection = (Collection) found;
        WrappedList wrapped = null;
        // A key that is absent, or rejected by the map, yields null rather than an empty list.
        if (collection != null) {
            List list = (List) collection;
            wrapped = list instanceof RandomAccess
                    ? new RandomAccessWrappedList(this.multimap, obj, list, null)
                    : new WrappedList(this.multimap, obj, list, null);
        }
        return wrapped;
    }

    @Override // java.util.AbstractMap, java.util.Map
	public final int hashCode() {
        return this.wrappedMap.hashCode();
    }

    @Override // java.util.AbstractMap, java.util.Map
    public Set keySet() {
        ListMultimapCore core = this.multimap;
        // This cache lives on the multimap, so every map view of the same multimap shares one key
        // set.
        Set cached = core.keySetCache;
        Set set = cached;
        if (cached == null) {
            Set created = core.createKeySet();
            core.keySetCache = created;
            set = created;
        }
        return set;
    }

    @Override // java.util.AbstractMap, java.util.Map
	public final Object remove(Object obj) {
        Collection collection = (Collection) this.wrappedMap.remove(obj);
        if (collection == null) {
            return null;
        }
        ListMultimapCore core = this.multimap;
        // The returned collection is a fresh copy, and totalSize drops before the original is
        // cleared. For example, removing a key with three values when totalSize is 5 returns those
        // three values and leaves totalSize at 2.
        Collection copy = core.createCollection();
        copy.addAll(collection);
        core.totalSize -= collection.size();
        collection.clear();
        return copy;
    }

    @Override // java.util.AbstractMap, java.util.Map
	public final int size() {
        return this.wrappedMap.size();
    }

    @Override // java.util.AbstractMap, java.util.Map
	public final String toString() {
        return this.wrappedMap.toString();
    }

    @Override // java.util.AbstractMap, java.util.Map
	public final Collection values() {
        // Created on first call and reused afterwards, so repeated calls return the same view
        // object.
        ValuesView current = this.valuesView;
        Collection result = current;
        if (current == null) {
            ValuesView created = new ValuesView(this);
            this.valuesView = created;
            result = created;
        }
        return result;
    }
}
