package com.norterio.drivosdk;

import androidx.compose.runtime.RecomposeScopeImplKt;

/** The runtime's changed flags for a recomposition that a restart block starts. */
public final class RecomposeFlags {
    private RecomposeFlags() {
    }

    public static int updateChangedFlags(int flags) {
        return RecomposeScopeImplKt.updateChangedFlags(flags);
    }
}
