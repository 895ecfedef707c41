/*
 * Two connection failure kinds with user-facing messages; toString picks each message by ordinal,
 * so reordering the constants swaps their messages.
 */
package com.norterio.drivosdk;

import kotlin.NoWhenBranchMatchedException;

public enum ConnectionFailure {
    TYPE_CLASSIC,
    UNKNOWN;

    @Override
    public final String toString() {
        // Any ordinal without a case throws NoWhenBranchMatchedException.
        switch (this.ordinal()) {
            case 0:
                return "Cannot connect to classic device";
            case 1:
                return "An unknown error occurred";

            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
