package com.norterio.drivosdk;

import java.io.IOException;

public final class ResumableContinuation extends ContinuationBase {

    public String savedString;
    public Object result;
    public int state;
    public final PersistenceManager owner;

    public ResumableContinuation(PersistenceManager manager, en continuation) {
        super(continuation);
        this.owner = manager;
    }

	@Override
	public final Object resumeStep(Object obj) throws IOException {
		this.result = obj;
		this.state |= Integer.MIN_VALUE;
		Object obj2 = owner.downloadToFile(null, null, this);
		return obj2;
	}
}
