/*
 * Marker object for which every SingletonMarker compares equal and shares the class's hash code,
 * so equality never depends on identity.
 */
package com.norterio.drivosdk;

public final class SingletonMarker extends MarkerBase {

    public static final SingletonMarker INSTANCE = new SingletonMarker();

    @Override
    public final boolean equals(Object obj) {
        return obj instanceof SingletonMarker;
    }

    @Override
    public final int hashCode() {
        return SingletonMarker.class.hashCode();
    }
}
