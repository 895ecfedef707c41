/*
 * Callback that is given a StateSnapshot through onStateChanged.
 */
package com.norterio.drivosdk;

public interface StateCallback {
    void onStateChanged(StateSnapshot state);
}
