/*
 * Continuation for a suspending StateSource.run, with extra slots (savedSource, temp, owner,
 * value) beside result and label. invokeSuspend records the resumed result, sets label's sign bit
 * and calls run again with null and itself.
 */
package com.norterio.drivosdk;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StateContinuation extends ContinuationImpl {
    public StateSource savedSource;
    public Object temp;
    public Object result;
    public int label;
    public StateHolder owner;
    public Object value;
    public final StateSource source;

    public StateContinuation(StateSource stateSource, Continuation<Object> callback) {
        super(callback);
        this.source = stateSource;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.source.run(null, this);
    }
}
