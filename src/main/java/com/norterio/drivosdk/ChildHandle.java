/*
 * Disposable handle that exposes a parent Job and reports a child's cancellation cause through
 * childCancelled.
 */
package com.norterio.drivosdk;

import kotlinx.coroutines.DisposableHandle;
import kotlinx.coroutines.Job;

public interface ChildHandle extends DisposableHandle
{
    boolean childCancelled(final Throwable cause);

    Job getParent();
}
