/*
 * Continuation state for a suspending OwnerSource.run. invokeSuspend stores the resumed result,
 * sets label's sign bit, then calls run again with null and itself.
 */
package com.norterio.drivosdk;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class OwnerContinuation extends ContinuationImpl {
    public Owner owner;
    public Object result;
    public int label;
    public final OwnerSource source;

    public OwnerContinuation(OwnerSource ownerSource, Continuation<Object> callback) {
        super(callback);
        this.source = ownerSource;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.source.run(null, this);
    }
}
