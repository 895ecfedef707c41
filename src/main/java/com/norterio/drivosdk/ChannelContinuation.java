package com.norterio.drivosdk;

import kotlin.coroutines.Continuation;

/**
 * Keeps the state of a channel receive across suspensions, and the fields are reused on each
 * resume.
 */
public final class ChannelContinuation extends ContinuationBase {
    public Bus sender;
    public Device iterator;
    public ChannelNode nextNode;
    public ReceiverHandle receiver;
    public Object result;
    public int label;

    public final Bus channel;

    public ChannelContinuation(Bus channel, Continuation completion) {
        super(completion);
        this.channel = channel;
    }

    /**
     * Hands on what the resumed receive returns: the element, or suspension when it must wait.
     */
    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // sign bit marks that the call is resumed from this continuation
        this.label |= Integer.MIN_VALUE;
        return Bus.awaitNext(channel, null, this);
    }
}
