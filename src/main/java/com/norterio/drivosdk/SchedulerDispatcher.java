/*
 * Ignores the context and hands each block to the default dispatcher's scheduler as a non-blocking
 * task. dispatchYield differs only in passing true instead of false as the final argument.
 */
package com.norterio.drivosdk;

public final class SchedulerDispatcher extends DispatcherBase {
    public static final SchedulerDispatcher INSTANCE = new SchedulerDispatcher();

    @Override // com.norterio.drivosdk.DispatcherBase
    public void dispatch(ExecutionContext context, Runnable block) {
        DispatcherProvider.defaultDispatcher.scheduler.dispatchTask(block, TaskContextDefaults.nonBlocking, false);
    }

    @Override // com.norterio.drivosdk.DispatcherBase
    public void dispatchYield(ExecutionContext context, Runnable block) {
        DispatcherProvider.defaultDispatcher.scheduler.dispatchTask(block, TaskContextDefaults.nonBlocking, true);
    }
}
