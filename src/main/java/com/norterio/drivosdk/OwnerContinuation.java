package com.norterio.drivosdk;

public final class OwnerContinuation extends CoroutineFrame {
    public Owner owner;
    public Object result;
    public int label;
    public final OwnerSource source;

    public OwnerContinuation(OwnerSource ownerSource, CoroutineCallback callback) {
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
