package com.norterio.drivosdk;

import androidx.compose.foundation.layout.WindowInsetsPaddingKt;

/** Foundation's modifier local of the window insets that outer modifiers have consumed. */
public final class WindowInsetLocals {
    public static final LocalKey consumedInsets = new LocalKey(WindowInsetsPaddingKt.getModifierLocalConsumedWindowInsets());

    private WindowInsetLocals() {
    }
}
