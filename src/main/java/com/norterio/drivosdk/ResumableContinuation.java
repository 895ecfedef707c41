/*
 * Continuation object for downloadToFile. resumeStep stores the result, sets the sign bit of state
 * to mark a resumed call, and re-enters downloadToFile with null arguments and this continuation,
 * which carries the saved progress.
 */
package com.norterio.drivosdk;

import java.io.IOException;

import kotlin.coroutines.Continuation;

public final class ResumableContinuation extends ContinuationBase {

    public String savedString;
    public Object result;
    public int state;
    public final DrivoPersistenceManager owner;

    public ResumableContinuation(DrivoPersistenceManager manager, Continuation continuation) {
        super(continuation);
        this.owner = manager;
    }

	@Override
	public final Object resumeStep(Object obj) throws IOException {
		this.result = obj;
		this.state |= Integer.MIN_VALUE;
		return owner.downloadToFile(null, null, this);
	}
}
