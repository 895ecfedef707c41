/*
 * Continuation frame for SuspendingWorker.run. invokeSuspend stores the resumed result and calls
 * run again with null and this frame, so run continues from the state in label and its saved
 * fields, one of which holds a RefreshPresignedUrlsCoroutine.
 */
package com.norterio.drivosdk;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class WorkerRunContinuation extends ContinuationImpl
{
    public final SuspendingWorker owner;
    public Object savedObject;
    public Object result;
    public RefreshPresignedUrlsCoroutine savedState;
    public int label;
    
    public WorkerRunContinuation(final SuspendingWorker owner, final Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }
    
    @Override
    public final Object invokeSuspend(final Object result) {
        this.result = result;
        // marks the continuation as resumed
        this.label |= Integer.MIN_VALUE;
        return this.owner.run(null, this);
    }
}
