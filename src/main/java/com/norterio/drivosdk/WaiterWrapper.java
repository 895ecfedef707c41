/*
 * Wraps a ResultCallback so that its string form reads WaiterEB with the callback inside.
 */
package com.norterio.drivosdk;

public final class WaiterWrapper {
    public final ResultCallback waiter;

    public WaiterWrapper(ResultCallback resultCallback) {
        this.waiter = resultCallback;
    }

    @Override
    public final String toString() {
        return "WaiterEB(" + this.waiter + ")";
    }
}
