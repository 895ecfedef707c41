package com.norterio.drivosdk;

import androidx.compose.runtime.ComposablesKt;

/** The runtime's failure for a node emitted under an applier of another kind. */
public final class i90 {
    private i90() {
    }

    public static void invalidApplier() {
        ComposablesKt.invalidApplier();
    }
}
