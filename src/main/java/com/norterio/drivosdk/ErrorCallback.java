/*
 * Context element that receives an error together with the ExecutionContext it arose in.
 */
package com.norterio.drivosdk;

public interface ErrorCallback extends ContextElement
{
    void onError(final ExecutionContext context, final Throwable cause);
}
