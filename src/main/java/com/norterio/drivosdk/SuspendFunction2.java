package com.norterio.drivosdk;

/** A two-argument function: a composable entry point's content, or a context's fold operation. */
public interface SuspendFunction2 extends ComposableContent {
}
