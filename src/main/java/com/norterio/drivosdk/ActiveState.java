/*
 * Stateless IncompleteState singleton shown as "Active"; share INSTANCE rather than constructing
 * more.
 */
package com.norterio.drivosdk;

public final class ActiveState implements IncompleteState {

    public static final ActiveState INSTANCE = new ActiveState();

    @Override
    public final String toString() {
        return "Active";
    }
}
