/*
 * Holds one fixed key and value as a Map.Entry whose equality and hash follow the Map.Entry
 * contract, so it matches entries from any map.
 */
package com.norterio.drivosdk;

import java.util.Map;
import java.util.Objects;

/** An immutable map entry. */
public final class KeyValuePair extends AbstractKeyValue {
    private final Object key;
    private final Object value;

    public KeyValuePair(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Object setValue(Object value) {
        // Always throws, so a pair's value cannot change after construction.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object other) {
        // Accepts any Map.Entry type, and Objects.equals lets null keys or values compare equal.
        return other instanceof Map.Entry && Objects.equals(key, ((Map.Entry) other).getKey()) && Objects.equals(value, ((Map.Entry) other).getValue());
    }

    @Override
    public int hashCode() {
        // Key hash XOR value hash, with null counted as 0, is the Map.Entry formula, so equal
        // entries from other maps hash alike.
        return Objects.hashCode(key) ^ Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
