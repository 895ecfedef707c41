package com.norterio.drivosdk;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** A suspend function's frame: its state machine's continuation, resumed through invokeSuspend. */
public abstract class CoroutineFrame extends ContinuationImpl {
    protected CoroutineFrame(CoroutineCallback completion) {
        super(completion);
    }
}
