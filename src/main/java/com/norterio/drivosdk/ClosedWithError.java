/*
 * Failure result carrying an optional Throwable cause, with equality and hash code based on that
 * cause.
 */
package com.norterio.drivosdk;

public final class ClosedWithError extends FailedResult {
    public final Throwable cause;

    public ClosedWithError(Throwable th) {
        this.cause = th;
    }

    @Override
    public final boolean equals(Object obj) {
        return (obj instanceof ClosedWithError) && KotlinChecks.areEqual(this.cause, ((ClosedWithError) obj).cause);
    }

    @Override
    public final int hashCode() {
        // A null cause gives hash 0.
        Throwable th = this.cause;
        if (th != null) {
            return th.hashCode();
        }
        return 0;
    }

    @Override
    public final String toString() {
        // A null cause prints as Closed(null).
        return "Closed(" + this.cause + ')';
    }
}
