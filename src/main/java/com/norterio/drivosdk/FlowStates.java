/*
 * Exposes a state stream to Compose as snapshot State through collectAsState, so a composable that
 * reads it recomposes whenever the stream emits a new value.
 */
package com.norterio.drivosdk;

import androidx.compose.runtime.SnapshotStateKt;
import androidx.compose.runtime.State;

/** A state flow's values as composition state. */
public final class FlowStates {
    private FlowStates() {
    }

    public static State<Object> collectState(StateStream stream, UiComposer composer) {
        return SnapshotStateKt.collectAsState(stream, null, composer.composer, 8, 1);
    }
}
