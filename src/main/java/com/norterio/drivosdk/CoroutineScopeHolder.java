package com.norterio.drivosdk;

import kotlin.jvm.functions.Function0;

/** A step to run later, such as one queued GATT operation. */
public interface CoroutineScopeHolder extends Function0<Object> {
    default void run() {
        invoke();
    }
}
