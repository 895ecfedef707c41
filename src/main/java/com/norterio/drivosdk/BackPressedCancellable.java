/*
 * Removes a back callback's registration from a dispatcher. It drops the callback from the
 * dispatcher's deque and clears it if it is the in-progress callback. It then detaches this handle
 * from the callback's cancellables and fires, then clears, the callback's enabled-changed hook.
 */
package com.norterio.drivosdk;

import kotlin.Unit;
import kotlin.collections.ArrayDeque;
import kotlin.jvm.functions.Function0;

public final class BackPressedCancellable implements Cancellable {

    public final BackCallback callback;
    public final BackDispatcher dispatcher;

    public BackPressedCancellable(BackDispatcher dispatcher, BackCallback onBackPressedCallback) {
        KotlinChecks.checkNotNullParameter(onBackPressedCallback, "onBackPressedCallback");

        this.dispatcher = dispatcher;
        callback = onBackPressedCallback;
    }

    @Override
    public final void cancel() {
        ArrayDeque<BackCallback> callbacks = dispatcher.callbacks;
        BackCallback current = callback;
        callbacks.remove(current);
        // Without this reset, a callback removed in the middle of a gesture would remain the
        // dispatcher's in-progress callback.
        if (KotlinChecks.areEqual(dispatcher.inProgressCallback, current)) {
            current.getClass();
            dispatcher.inProgressCallback = null;
        }

        current.getClass();
        current.cancellables.remove(this);
        // The hook runs once so listeners can react to the removal, and is then nulled so it
        // cannot fire again.
        Function0<Unit> enabledChangedCallback = current.enabledChangedCallback;
        if (enabledChangedCallback != null) {
            enabledChangedCallback.invoke();
        }

        current.enabledChangedCallback = null;
    }
}
