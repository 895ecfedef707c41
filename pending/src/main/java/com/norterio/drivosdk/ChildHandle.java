package com.norterio.drivosdk;

/**
 * Disposable link between a child and its parent Job, reachable through getParent.
 */
public interface ChildHandle extends DisposableHandle
{
    boolean childCancelled(final Throwable cause);

    Job getParent();
}
