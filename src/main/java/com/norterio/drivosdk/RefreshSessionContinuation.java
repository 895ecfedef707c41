/*
 * Continuation frame for SessionManager.refreshSession. invokeSuspend records the resumed result
 * and calls refreshSession again with null and this frame, so the suspended call picks up from the
 * state kept in label and the saved fields.
 */
package com.norterio.drivosdk;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class RefreshSessionContinuation extends ContinuationImpl
{
    public final SessionManager owner;
    public SessionManager savedManager;
    public Object result;
    public int label;
    
    public RefreshSessionContinuation(final SessionManager owner, final Continuation continuation) {
        super(continuation);
        this.owner = owner;
    }
    
    @Override
    public final Object invokeSuspend(final Object result) throws BeaconException.InvalidRequest, BeaconException.InvalidResponse, BeaconException.ServerError {
        this.result = result;
        // marks the continuation as resumed
        this.label |= Integer.MIN_VALUE;
        return this.owner.refreshSession(null, this);
    }
}
