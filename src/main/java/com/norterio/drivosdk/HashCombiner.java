package com.norterio.drivosdk;

import java.util.Objects;

/**
 * Adds a string's hash to a running hash and multiplies by the factor, as the compiled data
 * classes' hashCode does.
 */
public final class HashCombiner {
    private HashCombiner() {
    }

    public static int combine(int hash, int factor, String value) {
        return (hash + Objects.hashCode(value)) * factor;
    }

    public static int addStringHash(int hash, int factor, String value) {
        return combine(hash, factor, value);
    }

    /** Adds value's hash to the running hash and multiplies by the factor. */
    public static int longHash(long value, int hash, int factor) {
        return (hash + Long.hashCode(value)) * factor;
    }
}
