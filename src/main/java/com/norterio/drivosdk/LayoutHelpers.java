package com.norterio.drivosdk;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.layout.LayoutKt;

import kotlin.jvm.functions.Function3;

/** Compose ui's layout steps that the compiled screens inline. */
public final class LayoutHelpers {
    private LayoutHelpers() {
    }

    /** The block that sets a layout node's modifier, materialized in the node's composition. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static SkippableContent materializer(Modifier modifier) {
        return new SkippableContent((Function3) LayoutKt.modifierMaterializerOf(modifier));
    }
}
