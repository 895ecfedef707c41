package com.norterio.drivosdk;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

/** The runtime's updater step: sets a value on the current node when it is new or changed. */
public final class NodeUpdater {
    private NodeUpdater() {
    }

    public static <N, T> void set(UiComposer composer, Function2<N, T, Unit> setter, T value) {
        if (composer.inserting || !Intrinsics.areEqual(composer.composer.rememberedValue(), value)) {
            composer.composer.updateRememberedValue(value);
            composer.composer.apply(value, setter);
        }
    }
}
