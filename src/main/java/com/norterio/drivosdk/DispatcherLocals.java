/*
 * Gives the composition's back-press dispatcher owner, wrapped in a DispatcherOwner.
 */
package com.norterio.drivosdk;

import androidx.activity.OnBackPressedDispatcherOwner;
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner;

/** The composition's back-press dispatcher owner. */
public final class DispatcherLocals {
    private DispatcherLocals() {
    }

    public static DispatcherOwner current(UiComposer composer) {
        OnBackPressedDispatcherOwner owner = LocalOnBackPressedDispatcherOwner.INSTANCE.getCurrent(composer.composer, 6);
        // Null when the composition provides no owner, so callers must handle it.
        return owner == null ? null : new DispatcherOwner(owner);
    }
}
