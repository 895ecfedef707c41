package com.norterio.drivosdk;

import androidx.compose.foundation.gestures.DraggableKt;
import androidx.compose.foundation.gestures.DraggableState;

import kotlin.jvm.functions.Function1;

/** Foundation's draggable state and the default that lets every pointer drag. */
public final class DragHelpers {
    public static final Function1<Object, Boolean> canDrag = change -> true;

    private DragHelpers() {
    }

    public static DraggableState rememberDragState(DragLambda onDelta, UiComposer composer) {
        return DraggableKt.rememberDraggableState(onDelta, composer.composer, 0);
    }
}
