package com.norterio.drivosdk;

import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.platform.InspectableValueKt;

/** Compose ui's composed modifiers. */
public final class ElementChains {
    private ElementChains() {
    }

    /** The chain, then the modifier that factory makes in the composition that uses it. */
    public static Modifier composedWith(Modifier chain, ChainFactory factory) {
        return ComposedModifierKt.composed(chain, InspectableValueKt.getNoInspectorInfo(), factory);
    }
}
