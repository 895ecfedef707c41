package com.norterio.drivosdk;

import java.io.IOException;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * A suspend function's continuation whose resumption step may throw an IOException, which
 * reaches the caller unchanged.
 */
public abstract class ContinuationBase extends ContinuationImpl {
    protected ContinuationBase(Continuation completion) {
        super(completion);
    }

    /** The resumption step; frames that override invokeSuspend instead have none. */
    public Object resumeStep(Object result) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Object invokeSuspend(Object result) {
        try {
            return resumeStep(result);
        } catch (IOException e) {
            throw ContinuationBase.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
