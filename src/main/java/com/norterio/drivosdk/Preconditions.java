package com.norterio.drivosdk;

/** The changed flags of a restart block, as {@link RecomposeFlags} gives them. */
public final class Preconditions {
    private Preconditions() {
    }

    public static int changedFlags(int flags) {
        return RecomposeFlags.updateChangedFlags(flags);
    }
}
