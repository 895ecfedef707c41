package com.norterio.drivosdk;

/**
 * Coroutine context element that receives an error together with the context it came from.
 */
public interface ErrorCallback extends CoroutineContextElement
{
    void onError(final CoroutineContext context, final Throwable cause);
}
