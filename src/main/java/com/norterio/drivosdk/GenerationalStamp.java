/*
 * Immutable pair holding a long timestamp and an int attempt value.
 */
package com.norterio.drivosdk;

public final class GenerationalStamp {
    public final long timestamp;
    public final int attempt;

    public GenerationalStamp(long timestamp, int attempt) {
        this.timestamp = timestamp;
        this.attempt = attempt;
    }
}
