/*
 * Marker interface with no members; implementing it only adds the type.
 */
package com.norterio.drivosdk;

public interface EmptyMarker {
}
